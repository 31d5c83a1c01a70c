/*
 * Exception for cloud-storage failures; it can wrap nested causes and carries a numeric error code
 * that stays 0 unless set through the int constructor.
 */
package com.wm.app.tn.payload.exception;

import com.wm.app.tn.db.SQLExceptionEnumeration;
import com.wm.app.tn.err.WrappedException;

import java.sql.SQLException;

/**
 *
 * StorageException class extends WrappedException, primarily used for services logic in the Cloud Storage related handling
 *
 **/
public class StorageException extends WrappedException {

    private int errorCode;

    public StorageException(String msg) {
        super(msg);
        this.errorCode = 0;
    }

    public StorageException(String msg, Exception e) {
        this(msg);
        addException(e);
    }


    /**
     * Chosen over the Exception constructor when the argument is statically an SQLException; the
     * exception is added through an SQLExceptionEnumeration.
     */
    public StorageException(String msg, SQLException e) {
        this(msg);
        addExceptions(new SQLExceptionEnumeration(e));
    }

    public StorageException(String msg, int code) {
        this(msg);
        this.errorCode=code;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
