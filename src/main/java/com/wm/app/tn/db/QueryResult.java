package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Runs queries and gives their rows as IData.
 */
public class QueryResult
{
	private QueryResult()
	{
	}

	/**
	 * Runs query and returns one page of its rows, with the given visible columns.
	 */
	public static IData RunQuery(SQLQuery query, String[] visibleColumns, int pageSize, int maxRows,
			int queryTimeout, int threshold, String queryId) throws SQLException, IOException, ServiceException
	{
		throw new UnsupportedOperationException("gap: 3");
	}

	/**
	 * Runs sql and returns one page of its rows, keyed by keys in column order.
	 */
	public static IData RunQuery(String sql, String[] keys, int pageSize, int maxRows,
			int queryTimeout, int threshold, String queryId) throws SQLException, IOException, ServiceException
	{
		throw new UnsupportedOperationException("gap: 3");
	}

	/**
	 * Runs sql and returns <code>resultCount</code> (int) and <code>results</code>
	 * (Vector of IData, one a row, keyed by fieldNames in column order); maxRows
	 * -1 for all rows.
	 */
	public static IData RunQuery(String sql, String[] fieldNames, int maxRows) throws SQLException, IOException, ServiceException
	{
		throw new UnsupportedOperationException("gap: 3");
	}
}
