package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Runs queries and gives their rows as IData.
 *
 * <p>A result holds <code>resultCount</code> (int, the rows found) and
 * <code>results</code> (Vector of IData, one a row, keyed by the given names in
 * column order). The paged forms give only the first page in
 * <code>results</code> and add <code>queryId</code>, <code>pageSize</code>,
 * <code>pageCount</code> (int) and <code>thresholdExceeded</code> (Boolean,
 * true when more rows than a positive threshold were found).</p>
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
		return RunQuery(query.toSql(), visibleColumns, pageSize, maxRows, queryTimeout, threshold, queryId);
	}

	/**
	 * Runs sql and returns one page of its rows, keyed by keys in column order.
	 *
	 * @param pageSize the rows of a page; 0 or less for all rows on one page
	 * @param maxRows the rows read at most; 0 or less for all
	 * @param queryTimeout seconds the query may run; 0 or less for no limit
	 */
	public static IData RunQuery(String sql, String[] keys, int pageSize, int maxRows,
			int queryTimeout, int threshold, String queryId) throws SQLException, IOException, ServiceException
	{
		Vector<IData> rows = select(sql, keys, maxRows, queryTimeout);
		int count = rows.size();
		Vector<IData> page = rows;
		int pageCount = (count == 0) ? 0 : 1;
		if (pageSize > 0 && count > 0) {
			pageCount = (count + pageSize - 1) / pageSize;
			page = new Vector<IData>(rows.subList(0, Math.min(pageSize, count)));
		}
		IData result = IDataFactory.create();
		IDataCursor cur = result.getCursor();
		cur.insertAfter("queryId", queryId);
		cur.insertAfter("resultCount", Integer.valueOf(count));
		cur.insertAfter("pageSize", Integer.valueOf(pageSize));
		cur.insertAfter("pageCount", Integer.valueOf(pageCount));
		cur.insertAfter("thresholdExceeded", Boolean.valueOf(threshold > 0 && count > threshold));
		cur.insertAfter("results", page);
		cur.destroy();
		return result;
	}

	/**
	 * Runs sql and returns <code>resultCount</code> (int) and <code>results</code>
	 * (Vector of IData, one a row, keyed by fieldNames in column order); maxRows
	 * -1 for all rows.
	 */
	public static IData RunQuery(String sql, String[] fieldNames, int maxRows) throws SQLException, IOException, ServiceException
	{
		Vector<IData> rows = select(sql, fieldNames, maxRows, 0);
		IData result = IDataFactory.create();
		IDataCursor cur = result.getCursor();
		cur.insertAfter("resultCount", Integer.valueOf(rows.size()));
		cur.insertAfter("results", rows);
		cur.destroy();
		return result;
	}

	/**
	 * The rows of sql, column i under keys[i]; columns past the keys are left out.
	 */
	private static Vector<IData> select(String sql, String[] keys, int maxRows, int queryTimeout) throws SQLException
	{
		Vector<IData> rows = new Vector<IData>();
		Connection conn = null;
		Statement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			stmt = conn.createStatement();
			if (maxRows > 0) {
				stmt.setMaxRows(maxRows);
			}
			if (queryTimeout > 0) {
				stmt.setQueryTimeout(queryTimeout);
			}
			set = stmt.executeQuery(sql);
			int columns = Math.min(keys.length, set.getMetaData().getColumnCount());
			while (set.next()) {
				IData row = IDataFactory.create();
				IDataCursor cur = row.getCursor();
				for (int i = 0; i < columns; i++) {
					cur.insertAfter(keys[i], set.getObject(i + 1));
				}
				cur.destroy();
				rows.addElement(row);
			}
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLWrappers.close(stmt);
			Datastore.releaseConnection(conn);
		}
		return rows;
	}
}
