package com.wm.app.tn.db;

/**
 * A query on the activity log.
 */
public class EventQuery implements SQLQuery
{
	public String toSql()
	{
		throw new UnsupportedOperationException("gap: 3");
	}

	/**
	 * @return the columns shown in the result
	 */
	public String[] getVisibleColumns()
	{
		throw new UnsupportedOperationException("gap: 3");
	}

	/**
	 * @return the DELETE statement removing the entries this query finds
	 */
	public String toDeletingSql()
	{
		throw new UnsupportedOperationException("gap: 3");
	}
}
