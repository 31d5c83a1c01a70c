package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The named SQL statements of the datastore. They are read from
 * &lt;server home&gt;/packages/WmTN/config/dbops.sql, a file in the
 * java.util.Properties format: one <code>key = SQL</code> entry a line, a line
 * ending in a backslash goes on on the next line, lines starting with # are
 * comments. Where a statement has database variants, each variant has its own
 * key (for example <code>rr.select.lockfordelete.mssql</code>); the callers
 * pick the key.
 *
 * <p>A statement may carry named placeholders <code>?&lt;#Name#&gt;</code> or
 * <code>?&lt;#Name[i]#&gt;</code>: see getPureSQLString and
 * getPreparedStatementBindings.</p>
 */
public class SQLStatements
{
	/** A named placeholder: group 1 is the name, group 2 the optional list index. */
	private static final Pattern NAMED = Pattern.compile("\\?<#([^#\\[\\]]+)(?:\\[(\\d+)\\])?#>");

	private static volatile Properties statements = null;

	private SQLStatements()
	{
	}

	/**
	 * Loads the statements of the server home srv_dir. Called by DatastoreManager
	 * before the datastore starts.
	 */
	static synchronized void init(File srv_dir) throws DatastoreException
	{
		File cfg_dir = new File(new File(new File(srv_dir, "packages"), "WmTN"), "config");
		File f = new File(cfg_dir, Embedded.SQL_FILE);
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			throw new DatastoreException(SystemLog2.clientFormat(2, 1082, f + ": " + e.getMessage()), e);
		}
		statements = p;
	}

	/**
	 * @return the SQL text of the statement named key
	 * @throws IllegalStateException if no statement has that name
	 */
	public static String getSql(String key)
	{
		Properties p = statements;
		String sql = (p == null) ? null : p.getProperty(key);
		if (sql == null) {
			throw new IllegalStateException(SystemLog2.clientFormat(2, 1082, "No SQL statement " + key + " in " + Embedded.SQL_FILE));
		}
		return sql.trim();
	}

	/**
	 * Prepares the statement named key on conn. Release it with releaseStatement.
	 */
	public static PreparedStatement prepareStatement(Connection conn, String key) throws SQLException
	{
		String sql;
		try {
			sql = getSql(key);
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
		return conn.prepareStatement(sql);
	}

	/**
	 * Closes the statement. A null statement, a statement already released and
	 * errors on closing are ignored.
	 */
	public static void releaseStatement(PreparedStatement stmt)
	{
		if (stmt == null) {
			return;
		}
		try {
			stmt.close();
		} catch (SQLException e) {
		}
	}

	/**
	 * @return sql with every named placeholder replaced by a plain <code>?</code>
	 */
	public static String getPureSQLString(String sql)
	{
		return NAMED.matcher(sql).replaceAll("?");
	}

	/**
	 * Gives the value bound at each parameter position of sql. Positions count
	 * every <code>?</code> of the text, named or not, from 1. A named placeholder
	 * <code>?&lt;#Name#&gt;</code> takes values.get("Name");
	 * <code>?&lt;#Name[i]#&gt;</code> takes element i of the List values.get("Name").
	 * Plain <code>?</code> get no entry.
	 *
	 * @return position to value, in the order of the positions
	 */
	public static Map<Integer, Object> getPreparedStatementBindings(String sql, Map<String, Object> values)
	{
		Map<Integer, Object> bindings = new TreeMap<Integer, Object>();
		int position = 0;
		int i = 0;
		while (i < sql.length()) {
			if (sql.charAt(i) != '?') {
				i++;
				continue;
			}
			position++;
			Matcher m = NAMED.matcher(sql);
			m.region(i, sql.length());
			if (m.lookingAt()) {
				Object value = values.get(m.group(1));
				if (m.group(2) != null && value instanceof List) {
					List<?> list = (List<?>) value;
					int index = Integer.parseInt(m.group(2));
					value = (index < list.size()) ? list.get(index) : null;
				}
				bindings.put(Integer.valueOf(position), value);
				i = m.end();
			} else {
				i++;
			}
		}
		return bindings;
	}
}
