package com.wm.app.tn.db;

import java.util.Arrays;
import java.util.List;

/**
 *
 * The <code>DatastoreConstants</code> class defines constants that are used
 * throughout the Datastore.
 *
 */
public final class DatastoreConstants {

	//
	// Property Keys
	//

	/** Debug switch */
	public static final String PROP_DBG       = "tn.store.debug";
	/** Datastore trace level for development debugging. */
	public static final String PROP_TRC       = "tn.store.trace";
	/** Datastore statement pool; essentially a cache of prepared statements. */
	public static final String PROP_POOLSTMT  = "tn.store.pool.stmt";
	/** Datastore logsql, when on this will trace database sql statements to
	 *  server log */
	public static final String PROP_LOGSQL    = "tn.store.logsql";

	/** system property to indicate db is in read only mode */
	public static final String PROP_DBREADONLY = "tn.db.readonly";

    /**
     * Constants only, so no instances.
     */
    private DatastoreConstants() {
    }

    /**
     * Upper case because Datastore upper-cases the product name before the substring match.
     */
    public static final String DB_NAME_ORACLE = "ORACLE";

	public static final String DB_NAME_MSSQLSERVER = "MICROSOFT SQL SERVER";

	public static final String DB_NAME_DB2 = "DB2";

	public static final String DB_NAME_MYSQL = "MYSQL";

	public static final String DB_NAME_POSTGRESQL = "POSTGRESQL";

	public static final String DB_NAME_TIBERO = "TIBERO";

	/**
	 * A Tibero database is classified as Oracle.
	 */
	public static final List<String> ORACLE_DB_NAMES = Arrays.asList(DB_NAME_ORACLE, DB_NAME_TIBERO);

	public static final List<String> MSSQLSERVER_DB_NAMES = Arrays.asList(DB_NAME_MSSQLSERVER, "MICROSOFT AZURE SQL DATABASE");

	public static final List<String> DB2_DB_NAMES = Arrays.asList(DB_NAME_DB2);

	public static final List<String> MYSQL_DB_NAMES = Arrays.asList(DB_NAME_MYSQL);

	public static final List<String> POSTGRESQL_DB_NAMES = Arrays.asList(DB_NAME_POSTGRESQL);

	/**
	 * "SQL SERVER" also occurs in the Microsoft product name. Datastore tries the SQL Server list
	 * first, so this list only catches names without that prefix.
	 */
	public static final List<String> SYBASE_DB_NAMES = Arrays.asList("SQL SERVER", "ADAPTIVE SERVER");

	static final String TN_SERVER_PROD_CD    = "TNS";
    static final String TN_ARCHIVE_PROD_CD   = "TNA";
    /**
     * Compared with String.equals against the value stored for each product code, so the text must
     * match exactly.
     */
    static final String TNS_SERVER_DB_VERSION = "v10.15";
    static final String TNS_ARCHIVE_DB_VERSION = "v10.15";

}
