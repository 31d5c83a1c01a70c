// Stand-in for the integration server's client-side ServiceException: a failed call through a client Context.
package com.wm.app.b2b.client;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }
}
