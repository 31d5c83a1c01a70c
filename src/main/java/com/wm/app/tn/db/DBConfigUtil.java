package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the datastore's connection pool. They are read from
 * &lt;server home&gt;/config/tnpool.cnf, a java.util.Properties file with the keys
 * <ul>
 * <li><code>url</code>: the JDBC URL of the database (required),</li>
 * <li><code>user</code>, <code>password</code>: the database login,</li>
 * <li><code>minConnections</code>: connections opened at start (default 1),</li>
 * <li><code>maxConnections</code>: connections open at most (default 10),</li>
 * <li><code>timeout</code>: milliseconds a caller waits for a free connection
 * (default 30000).</li>
 * </ul>
 */
public class DBConfigUtil
{
	static final String POOL_FILE = "tnpool.cnf";

	static final String URL = "url";
	static final String USER = "user";
	static final String PASSWORD = "password";
	static final String MIN_CONNECTIONS = "minConnections";
	static final String MAX_CONNECTIONS = "maxConnections";
	static final String TIMEOUT = "timeout";

	private static File srv_dir = null;
	private static Properties poolConfig = null;

	private DBConfigUtil()
	{
	}

	/**
	 * Sets the server home whose settings are read.
	 *
	 * @param srv the server home
	 * @param offLine true when called by a command-line tool outside a running server; the
	 *        settings are read the same way either way
	 */
	public static synchronized void init(File srv, boolean offLine)
	{
		srv_dir = srv;
		poolConfig = null;
	}

	/**
	 * Reads the pool settings of the server home given to init.
	 */
	public static synchronized void loadConfigsFromDisk() throws DatastoreException
	{
		File f = new File(new File(srv_dir, "config"), POOL_FILE);
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			throw new DatastoreException(SystemLog2.clientFormat(2, 1082, f + ": " + e.getMessage()), e);
		}
		if (p.getProperty(URL) == null) {
			throw new DatastoreException(SystemLog2.clientFormat(2, 1082, f + ": no " + URL));
		}
		poolConfig = p;
	}

	/**
	 * The pool settings of the server home srv, read from disk if they were not
	 * read for it yet.
	 */
	static synchronized Properties getPoolConfig(File srv) throws DatastoreException
	{
		if (poolConfig == null || srv_dir == null || !srv_dir.equals(srv)) {
			init(srv, false);
			loadConfigsFromDisk();
		}
		return poolConfig;
	}
}
