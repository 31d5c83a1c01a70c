package com.wm.app.tn.db;

/**
 * Thrown when the datastore cannot do what was asked of it:
 * the pool or the schema can't be set up, a stored value can't be read back,
 * or a store operation fails.
 */
public class DatastoreException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DatastoreException(String msg)
	{
		super(msg);
	}

	public DatastoreException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * The message is the one of the cause.
	 */
	public DatastoreException(Throwable cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
