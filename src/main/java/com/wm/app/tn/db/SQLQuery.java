package com.wm.app.tn.db;

/**
 * A query that QueryResult runs: it gives its SQL text.
 */
public interface SQLQuery
{
	/**
	 * @return the SELECT statement of this query
	 */
	String toSql();
}
