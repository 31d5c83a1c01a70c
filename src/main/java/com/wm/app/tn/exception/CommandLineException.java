package com.wm.app.tn.exception;

import com.wm.app.tn.db.SQLExceptionEnumeration;
import com.wm.app.tn.err.WrappedException;

import java.sql.SQLException;

/**
 * command line utility
 * 
 *
 */
public class CommandLineException extends WrappedException {
    private static final long serialVersionUID = 7444481065773702302L;

    /**
     * error code.
     */
    private int errorCode = 0;

    /**
     * Command line exception.
     */
    public CommandLineException(String msg) {
	super(msg);
    }

    /**
     * Command line exception.
     */
    public CommandLineException(String msg, Exception e) {
	this(msg);
	addException(e);
    }

    /**
     * Command line exception wrapping the SQL exception chain.
     */
    public CommandLineException(String msg, SQLException e) {
	this(msg);
	addExceptions(new SQLExceptionEnumeration(e));
    }

    /**
     * Command lineexception.
     * 
     * @param msg
     * @param errorCode
     */
    public CommandLineException(String msg, int errorCode) {
	this(msg);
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
