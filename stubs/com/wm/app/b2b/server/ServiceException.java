// Stand-in for the integration server's ServiceException: the failure of a service invocation.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    /** Wraps a failure that is not a ServiceException; the message is the cause's. */
    public ServiceException(Throwable cause) {
        super(cause == null ? null : (cause.getMessage() != null ? cause.getMessage() : cause.toString()), cause);
    }
}
