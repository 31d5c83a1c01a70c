package com.wm.app.tn.profile;

import com.wm.app.tn.db.SQLExceptionEnumeration;
import com.wm.app.tn.err.WrappedException;

import java.sql.SQLException;

/**
 * Thrown when partner profile data cannot be read from or written to the profile store.
 */
public class ProfileStoreException extends WrappedException {

	public ProfileStoreException(String msg) {
		super(msg);
	}

	public ProfileStoreException(String msg, Exception e) {
		this(msg);
		addException(e);
	}

	/**
	 * An SQLException argument picks this overload, so the whole SQL exception chain is kept.
	 */
	public ProfileStoreException(String msg, SQLException e) {
		this(msg);
		addExceptions(new SQLExceptionEnumeration(e));
	}
}
