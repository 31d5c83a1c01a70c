package com.wm.app.tn.tpa;

/**
 * Thrown when a TPA template cannot be read, stored or cached.
 */
public class TPATemplateException extends TPAException {
    private static final long serialVersionUID = 1L;

    public TPATemplateException(String msg, String location, String detail) {
        super(msg, location, detail);
    }
}
