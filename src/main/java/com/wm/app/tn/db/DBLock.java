package com.wm.app.tn.db;

import java.sql.SQLException;

/**
 * A lock on a record, held in the datastore so that it holds across the nodes
 * of a cluster. A lock not released expires after its expiry time.
 */
public class DBLock
{
	private final String id;
	private final long expireMillis;
	private final String name;

	/**
	 * @param id the id of the locked record
	 * @param expireMillis milliseconds after which the lock expires
	 * @param name the kind of lock; locks of the same id and name exclude each other
	 */
	public DBLock(String id, long expireMillis, String name)
	{
		this.id = id;
		this.expireMillis = expireMillis;
		this.name = name;
	}

	/**
	 * Waits until this lock is held.
	 */
	public void aquire() throws SQLException
	{
		throw new UnsupportedOperationException("gap: 7");
	}

	/**
	 * Gives the lock up.
	 */
	public void release() throws SQLException
	{
		throw new UnsupportedOperationException("gap: 7");
	}
}
