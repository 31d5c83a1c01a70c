package com.wm.app.tn.exception;

import com.wm.app.tn.err.WrappedException;

/**
 * A delivery task cannot be restarted.
 */
public class RestartDeliveryException extends WrappedException {
    private static final long serialVersionUID = 1L;

    /**
     * Why the restart was refused: 1 the task is in a wrong state, 2 the task was not found, 3 its
     * queue is gone.
     */
    private int errorCode = 0;

    public RestartDeliveryException(String msg, int errorCode) {
	super(msg);
	this.errorCode = errorCode;
    }

    /**
     * Get the error code.
     * 
     * @return the error code
     */
    public int getErrorCode() {
	return errorCode;
    }
}
