package com.wm.app.tn.profile;

import com.wm.app.tn.db.SQLExceptionEnumeration;
import com.wm.app.tn.err.WrappedException;

import java.sql.SQLException;

/**
 * Thrown when the profile lookup tables (ID types, contact types, binary types, field groups,
 * profile groups) cannot be read or changed.
 */
public class LookupStoreException extends WrappedException {

	public LookupStoreException(String msg) {
		super(msg);
	}

	public LookupStoreException(String msg, Exception e) {
		this(msg);
		addException(e);
	}

	public LookupStoreException(String msg, SQLException e) {
		this(msg);
		addExceptions(new SQLExceptionEnumeration(e));
	}
}
