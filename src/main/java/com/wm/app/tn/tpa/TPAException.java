package com.wm.app.tn.tpa;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * Thrown when a trading partner agreement cannot be read, stored or validated. Besides its
 * message it names the part of the TPA at fault (e.g. "TPA/dataSchema") and what is wrong.
 */
public class TPAException extends Exception {
    private static final long serialVersionUID = 1L;

    private String location;
    private String detail;

    /**
     * @param msg       the message, also the severity of the error entry
     * @param location  the part of the TPA at fault
     * @param detail    what is wrong with it
     */
    public TPAException(String msg, String location, String detail) {
        super(msg);
        this.location = location;
        this.detail = detail;
    }

    /**
     * The error as a validation error entry: "severity" (the message), "location" and "errMsg"
     * (the detail), the form TPAValidator returns.
     */
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter("severity", getMessage());
        c.insertAfter("location", location);
        c.insertAfter("errMsg", detail);
        c.destroy();
        return data;
    }
}
