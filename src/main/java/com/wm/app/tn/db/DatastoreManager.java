package com.wm.app.tn.db;

import java.io.File;
import java.util.Locale;

/**
 * Starts and stops the datastore: the named SQL statements,
 * the column lengths, the connection pool, and then Datastore itself.
 */
public class DatastoreManager
{
	private DatastoreManager()
	{
	}

	/**
	 * Starts the datastore of the server home srv_dir; the pool of an earlier
	 * start is closed first.
	 *
	 * @param loc the locale of messages; null for the default locale
	 */
	public static synchronized void initDatastore(File srv_dir, Locale loc) throws DatastoreException
	{
		shutdown();
		SQLStatements.init(srv_dir);
		SQLWrappers.init(srv_dir);
		Datastore.setJdbcPoolManager(new JdbcPoolManager());
		Datastore.init(srv_dir, loc);
	}

	/**
	 * Stops the datastore; does nothing when it was not started. Connections
	 * asked for afterwards fail with an SQLException.
	 */
	public static synchronized void shutdown()
	{
		if (Datastore.getJdbcPoolManager() != null) {
			Datastore.shutdown();
		}
	}
}
