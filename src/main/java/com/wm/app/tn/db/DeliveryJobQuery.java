package com.wm.app.tn.db;

/**
 * A query on the delivery jobs (tasks).
 */
public class DeliveryJobQuery implements SQLQuery
{
	public String toSql()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the columns shown in the result
	 */
	public String[] getVisibleColumns()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return a SELECT whose first column counts the active tasks that the
	 *         delete would remove
	 */
	public String toPreDeleteSql()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the DELETE statement removing the tasks this query finds
	 */
	public String toDeletingSql()
	{
		throw new UnsupportedOperationException("gap: 8");
	}
}
