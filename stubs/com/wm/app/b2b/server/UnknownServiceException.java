// Stand-in for the integration server's UnknownServiceException: no service is registered under the invoked name.
package com.wm.app.b2b.server;

public class UnknownServiceException extends ServiceException {
    public UnknownServiceException(String message) {
        super(message);
    }
}
