/*
 * Exception for payload-manager failures that can wrap nested causes and carry a numeric error
 * code. The code stays 0 unless the int constructor is used.
 */
package com.wm.app.tn.payload.exception;

import com.wm.app.tn.db.SQLExceptionEnumeration;
import com.wm.app.tn.err.WrappedException;

import java.sql.SQLException;

/**
 *  used for wrapping business exceptions of the PayloadManager
 **/
public class PayloadManagerException extends WrappedException {

    private int errorCode;

    public PayloadManagerException(String msg) {
        super(msg);
        this.errorCode = 0;
    }

    public PayloadManagerException(String msg, Exception e) {
        this(msg);
        addException(e);
    }


    /**
     * Overload resolution picks this constructor over the Exception one whenever the argument's
     * static type is SQLException, so the SQL exception is added as an enumeration instead of a
     * single exception.
     */
    public PayloadManagerException(String msg, SQLException e) {
        this(msg);
        addExceptions(new SQLExceptionEnumeration(e));
    }

    public PayloadManagerException(String msg, int code) {
        this(msg);
        this.errorCode=code;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
