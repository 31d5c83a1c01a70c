package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Holds the datastore's connection pool, a pool of the host
 * (IJDBCConnPool) built from the settings that DBConfigUtil reads.
 */
public class JdbcPoolManager
{
	private volatile IJDBCConnPool pool = null;

	/**
	 * Opens the pool with the settings of the server home srv_dir.
	 */
	public synchronized void init(File srv_dir) throws DatastoreException
	{
		Properties cfg = DBConfigUtil.getPoolConfig(srv_dir);
		try {
			pool = new IJDBCConnPool(cfg.getProperty(DBConfigUtil.URL),
					cfg.getProperty(DBConfigUtil.USER),
					cfg.getProperty(DBConfigUtil.PASSWORD),
					Integer.parseInt(cfg.getProperty(DBConfigUtil.MIN_CONNECTIONS, "1").trim()),
					Integer.parseInt(cfg.getProperty(DBConfigUtil.MAX_CONNECTIONS, "10").trim()),
					Long.parseLong(cfg.getProperty(DBConfigUtil.TIMEOUT, "30000").trim()));
		} catch (SQLException | NumberFormatException e) {
			throw new DatastoreException(SystemLog2.clientFormat(2, 4019), e);
		}
	}

	/**
	 * Closes the pool; does nothing when it is not open.
	 */
	public synchronized void shutdown()
	{
		if (pool != null) {
			pool.shutdown();
			pool = null;
		}
	}

	public Connection getConnection() throws SQLException
	{
		IJDBCConnPool p = pool;
		if (p == null) {
			throw new SQLException(SystemLog2.clientFormat(2, 4019));
		}
		return p.getConnection();
	}

	/**
	 * Gives a connection back to the pool; null is ignored.
	 */
	public void releaseConnection(Connection conn)
	{
		IJDBCConnPool p = pool;
		if (conn != null && p != null) {
			p.releaseConnection(conn);
		}
	}

	public IJDBCConnPool getTNPool()
	{
		return pool;
	}

	/**
	 * @return the pool metrics; null when the pool is not open
	 */
	public IData getPoolInfo()
	{
		IJDBCConnPool p = pool;
		return (p == null) ? null : p.getPoolInfo();
	}

	/**
	 * After a failure on conn: the connection to go on with, as the pool decides
	 * (conn itself when it still works, else a new one or null). A null conn
	 * gives null.
	 */
	public Connection handleSQLException(Connection conn, Throwable t)
	{
		IJDBCConnPool p = pool;
		if (conn == null || p == null) {
			return conn;
		}
		return p.handleSQLException(conn, t);
	}
}
