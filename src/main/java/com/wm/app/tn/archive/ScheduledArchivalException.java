package com.wm.app.tn.archive;

import com.wm.app.tn.err.WrappedException;

/**
 * Thrown when an archival service's schedule is not valid.
 */
public class ScheduledArchivalException extends WrappedException {

    public ScheduledArchivalException(String msg) {
        super(msg);
    }
}
