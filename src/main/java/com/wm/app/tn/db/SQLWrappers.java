package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

/**
 * JDBC helpers used by all the datastore operations: binding values that may
 * be null, cutting strings to their column length, and closing or rolling back
 * quietly.
 *
 * <p>The column lengths come from
 * &lt;server home&gt;/packages/WmTN/config/dblimits.cnf, a java.util.Properties
 * file of <code>Table.Column = maximum length</code> entries (for example
 * <code>BizDoc.NativeID = 256</code>). A column without an entry is not cut.</p>
 */
public class SQLWrappers
{
	private static volatile Properties limits = new Properties();

	private SQLWrappers()
	{
	}

	/**
	 * Loads the column lengths of the server home srv_dir. Called by
	 * DatastoreManager before the datastore starts.
	 */
	static synchronized void init(File srv_dir) throws DatastoreException
	{
		File cfg_dir = new File(new File(new File(srv_dir, "packages"), "WmTN"), "config");
		File f = new File(cfg_dir, Embedded.LIM_FILE);
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			throw new DatastoreException(SystemLog2.clientFormat(2, 1082, f + ": " + e.getMessage()), e);
		}
		limits = p;
	}

	/**
	 * Binds a fixed-width id; null binds SQL NULL.
	 */
	public static void setCharString(PreparedStatement stmt, int idx, String value) throws SQLException
	{
		if (value == null) {
			stmt.setNull(idx, Types.CHAR);
		} else {
			stmt.setString(idx, value);
		}
	}

	/**
	 * Binds a string; null binds SQL NULL.
	 */
	public static void setString(PreparedStatement stmt, int idx, String value) throws SQLException
	{
		if (value == null) {
			stmt.setNull(idx, Types.VARCHAR);
		} else {
			stmt.setString(idx, value);
		}
	}

	/**
	 * Binds a string cut to the length that dblimits.cnf gives for limitKey
	 * ("Table.Column"); null binds SQL NULL.
	 */
	public static void setChoppedString(PreparedStatement stmt, int idx, String value, String limitKey) throws SQLException
	{
		setString(stmt, idx, chop(value, limitKey));
	}

	/**
	 * As the four-argument form; the short is accepted and does not change the
	 * cutting.
	 */
	public static void setChoppedString(PreparedStatement stmt, int idx, String value, String limitKey, short kind) throws SQLException
	{
		setChoppedString(stmt, idx, value, limitKey);
	}

	private static String chop(String value, String limitKey)
	{
		if (value == null) {
			return null;
		}
		String limit = limits.getProperty(limitKey);
		if (limit == null) {
			return value;
		}
		int max = Integer.parseInt(limit.trim());
		return (value.length() > max) ? value.substring(0, max) : value;
	}

	/**
	 * Binds an Integer; null binds SQL NULL.
	 */
	public static void setInteger(PreparedStatement stmt, int idx, Integer value) throws SQLException
	{
		if (value == null) {
			stmt.setNull(idx, Types.INTEGER);
		} else {
			stmt.setInt(idx, value.intValue());
		}
	}

	public static void setBoolean(PreparedStatement stmt, int idx, boolean value) throws SQLException
	{
		stmt.setBoolean(idx, value);
	}

	public static boolean getBoolean(ResultSet set, int idx) throws SQLException
	{
		return set.getBoolean(idx);
	}

	/**
	 * Binds a timestamp; null binds SQL NULL.
	 */
	public static void setTimestamp(PreparedStatement stmt, int idx, Timestamp value) throws SQLException
	{
		if (value == null) {
			stmt.setNull(idx, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(idx, value);
		}
	}

	/**
	 * Binds the current time.
	 */
	public static void setNow(PreparedStatement stmt, int idx) throws SQLException
	{
		stmt.setTimestamp(idx, new Timestamp(System.currentTimeMillis()));
	}

	public static Timestamp getTimestamp(ResultSet set, int idx) throws SQLException
	{
		return set.getTimestamp(idx);
	}

	/**
	 * Binds bytes; null binds SQL NULL.
	 */
	public static void setBinaryStream(PreparedStatement stmt, int idx, byte[] value) throws SQLException
	{
		if (value == null) {
			stmt.setNull(idx, Types.VARBINARY);
		} else {
			stmt.setBytes(idx, value);
		}
	}

	/**
	 * Binds length bytes read from in.
	 */
	public static void setBinaryStream(PreparedStatement stmt, int idx, InputStream in, int length) throws SQLException
	{
		stmt.setBinaryStream(idx, in, length);
	}

	/**
	 * Binds the binary encoding of an IData (IDataCodingUtil.binEncode); null binds
	 * SQL NULL.
	 */
	public static void setBinaryStream(PreparedStatement stmt, int idx, IData value) throws SQLException, IOException
	{
		byte[] bytes = (value == null) ? null : IDataCodingUtil.binEncode(value);
		setBinaryStream(stmt, idx, bytes);
	}

	/**
	 * Binds an empty byte array.
	 */
	public static void setBinaryEmpty(PreparedStatement stmt, int idx) throws SQLException
	{
		stmt.setBytes(idx, new byte[0]);
	}

	/**
	 * @return today's date in UTC as the number yyyymmdd
	 */
	public static int getUTCDateAsNumber()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @return ts in UTC as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; null gives null
	 */
	public static String getTimestampAsUTCString(Timestamp ts)
	{
		if (ts == null) {
			return null;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(ts);
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void close(ResultSet set)
	{
		if (set == null) {
			return;
		}
		try {
			set.close();
		} catch (SQLException e) {
		}
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void close(Statement stmt)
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
	 * Rolls back quietly; null is ignored.
	 */
	public static void rollback(Connection conn)
	{
		if (conn == null) {
			return;
		}
		try {
			conn.rollback();
		} catch (SQLException e) {
		}
	}

	/**
	 * Sets the auto-commit mode quietly; null is ignored.
	 */
	public static void setAutoCommit(Connection conn, boolean autoCommit)
	{
		if (conn == null) {
			return;
		}
		try {
			conn.setAutoCommit(autoCommit);
		} catch (SQLException e) {
		}
	}
}
