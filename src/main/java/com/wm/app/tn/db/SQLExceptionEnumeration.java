package com.wm.app.tn.db;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates a chain of SQLExceptions: the given one first, then each one
 * reached through getNextException().
 */
public class SQLExceptionEnumeration implements Enumeration<SQLException>
{
	private SQLException next;

	public SQLExceptionEnumeration(SQLException first)
	{
		next = first;
	}

	public boolean hasMoreElements()
	{
		return next != null;
	}

	public SQLException nextElement()
	{
		if (next == null) {
			throw new NoSuchElementException();
		}
		SQLException current = next;
		next = current.getNextException();
		return current;
	}
}
