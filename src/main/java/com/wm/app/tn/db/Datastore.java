package com.wm.app.tn.db;

import com.wm.app.b2b.server.Server;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.onboarding.TemplateUtils;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

/**
 * Access to the Trading Networks database: connections from the pool,
 * detection of the database type, verification of the schema version and
 * loading of the initial data.
 */
public class Datastore 
{

	/** Oracle RDBMS */
	public static final int DBTYPE_ORA = 1;
	/** Microsoft SQL Server RDBMS which includes Microsoft Azure SQL Database RDBMS */
	public static final int DBTYPE_SQLS = 2;
	/** Sybase RDBMS */
	public static final int DBTYPE_SYBASE = 3;
	/** DB2 RDBMS */
	public static final int DBTYPE_DB2 = 4;
	/** MySQL RDBMS */
	public static final int DBTYPE_MYSQL = 5;
	/** PostgreSQL RDBMS */
	public static final int DBTYPE_POSTGRESQL = 6;

	/** Initialized to be Oracle database type. This is re-initialized in getDBMetaData to one of the above. */
	public static int DBTYPE = Datastore.DBTYPE_ORA;

	// locale for message
	private static Locale locale = null;

	/**
	 * Both flags stay false until init reads them from system properties, so anything checking
	 * them earlier sees them off.
	 */
	static boolean DEBUG = false;
	static boolean LOG_SQL = false;

	/**
	 * V_MAJOR and V_MINOR stay -1 until getDBMetaData finds a row in the version table, and remain
	 * -1 if that table is empty.
	 */
	static String CS_SYS_HOME = null;
	static int V_MAJOR = -1;
	static int V_MINOR = -1;

	// Whether the archive tables are present
	private static boolean archivingEnabled = false;

	static boolean offline = false;

	private static JdbcPoolManager jdbcPoolManager = null;

	public static JdbcPoolManager getJdbcPoolManager() {
		return jdbcPoolManager;
	}

	/**
	 * Must be called before init, or init fails with a NullPointerException at
	 * jdbcPoolManager.init.
	 */
	static void setJdbcPoolManager(JdbcPoolManager poolManager) {
		Datastore.jdbcPoolManager = poolManager;
	}

	/**
	 * Initializes the pool, detects the database type and verifies the schema version.
	 */
	static void init( File srv_dir, Locale loc ) throws DatastoreException
	{
		File pkg_dir = new File(srv_dir, "packages");
		File tn_dir = new File(pkg_dir, "WmTN");
		File data_dir = new File(tn_dir, "data");
		CS_SYS_HOME = data_dir.getAbsolutePath();

		DEBUG = Boolean.getBoolean( DatastoreConstants.PROP_DBG );
		LOG_SQL = Boolean.getBoolean( DatastoreConstants.PROP_LOGSQL );

		// The pool must be up before getDBMetaData, which borrows a connection from it.
		jdbcPoolManager.init( srv_dir );

		locale  = (loc == null) ? Locale.getDefault(): loc;
		// Order matters: DBTYPE and the version are set first. If verifyDatabaseVersion fails it
		// shuts the pool down and throws, so setArchivingEnabled never runs.
		getDBMetaData();
		verifyDatabaseVersion();
		setArchivingEnabled();
	}

	/**
	 * Shutdown the TN datastore.
	 */
	static void shutdown()
	{
		jdbcPoolManager.shutdown();
	}

	/**
	 * Returns the major and minor database version.
	 */
	public static int[] getVersion()
	{
		return new int[]{ V_MAJOR, V_MINOR };
	}

	/**
	 * Sets the Transactions database version
	 * @param major
	 * @param minor
	 * @return boolean result
	 */

	public static boolean setVersion( int major, int minor ) throws SQLException
	{
		Connection conn = null;
		PreparedStatement stmt = null;

		try 
		{
			conn = getConnection();
			// All version rows are deleted first so the insert leaves a single row. The method
			// returns true only when the insert reports exactly one row.
			stmt = SQLStatements.prepareStatement( conn, "version.delete" );
			stmt.executeUpdate();
			// The first statement is released before stmt is reassigned, because the finally block
			// only releases the one stmt points to last.
			SQLStatements.releaseStatement( stmt );

			stmt = SQLStatements.prepareStatement( conn, "version.insert");

			stmt.setInt( 1, major);
			stmt.setInt( 2, minor);

			return ( stmt.executeUpdate() == 1);
		} 
		catch ( SQLException sqlex ) 
		{
			// The pool manager decides which connection comes back, and that is the one the
			// finally block releases.
			conn = handleSQLException( conn, sqlex );
			throw sqlex;
		} 
		finally
		{
			SQLStatements.releaseStatement( stmt );
			releaseConnection( conn );
		}
	}

	/**
	 * Sets off-line mode.
	 * @param mode
	 */
	public static void setOffLine(boolean mode)
	{
		offline = mode;
	}

	/**
	 * @return <code>true</code> if this is off-line mode.
	 */
	public static boolean isOffLine()
	{
		return( offline );
	}

	public static final Connection getConnection() throws SQLException
	{
		return ( jdbcPoolManager.getConnection() );
	}

	public static void releaseConnection(Connection conn)
	{
		jdbcPoolManager.releaseConnection( conn );
	}

	public static Locale getLocale()
	{
		return ( locale );
	}

	public static IJDBCConnPool getTNPool()
	{
		return jdbcPoolManager.getTNPool();
	}

	/**
	 * Returns the pool metric information for the TN connection pool.
	 */
	public static IData getPoolInfo()
	{
		return jdbcPoolManager.getPoolInfo();
	}

	/** Lets the pool manager process the exception; returns the connection
	 *  to continue using, as decided by the pool manager.
	 */
	public static Connection handleSQLException(Connection conn, Throwable t) {
		return jdbcPoolManager.handleSQLException( conn, t );
	}

	/**
	 * Get meta data related to the database.
	 *
	 * @exception DatastoreException Unable to gather meta data for the database.
	 */
	private static void getDBMetaData() throws DatastoreException 
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;

		try 
		{
			conn = getConnection();

			//Get the database type
			DatabaseMetaData dbMeta = conn.getMetaData();
			// Upper-cased so it can be compared with the upper-case names in DatastoreConstants.
			String dbName = dbMeta.getDatabaseProductName().toUpperCase();

			// Order matters: the SQL Server list is tried before the Sybase list. The Sybase entry
			// "SQL SERVER" is a substring of "MICROSOFT SQL SERVER" and would otherwise claim it.
			if (isMatchingDatabase(dbName, DatastoreConstants.ORACLE_DB_NAMES)) 
			{
				DBTYPE = DBTYPE_ORA;
			} 
			else if (isMatchingDatabase(dbName, DatastoreConstants.MSSQLSERVER_DB_NAMES)) 
			{
				DBTYPE = DBTYPE_SQLS;
			} 
			else if (isMatchingDatabase(dbName, DatastoreConstants.SYBASE_DB_NAMES)) 
			{
				DBTYPE = DBTYPE_SYBASE;
			} 
			else if (isMatchingDatabase(dbName, DatastoreConstants.DB2_DB_NAMES)) 
			{
				DBTYPE = DBTYPE_DB2;
			} 
			else if (isMatchingDatabase(dbName, DatastoreConstants.MYSQL_DB_NAMES)) 
			{
				DBTYPE = DBTYPE_MYSQL;
			} 
			else if (isMatchingDatabase(dbName, DatastoreConstants.POSTGRESQL_DB_NAMES)) 
			{
				DBTYPE = DBTYPE_POSTGRESQL;
			} 
			else SystemLog2.logCritical(0, 2062, dbName);

			if ( DEBUG ) {
				System.err.println("Database type is "+dbName );
				String resolvedDB = DBTYPE + "-";
				switch(DBTYPE)
				{
				case DBTYPE_ORA : resolvedDB += "Oracle"; break;
				case DBTYPE_SQLS : resolvedDB += "SQL Server"; break;
				case DBTYPE_SYBASE : resolvedDB += "Sybase"; break;
				case DBTYPE_DB2 : resolvedDB += "DB2"; break;
				case DBTYPE_MYSQL : resolvedDB += "MySQL"; break;
				case DBTYPE_POSTGRESQL : resolvedDB += "PostgreSQL"; break;
				default : resolvedDB += "Unable to resolve dbtype to perdefined constants"; break;
				}
				System.err.println("Resolved database type constant is : " + resolvedDB);
			}


			SystemLog2.log( 6, 0, 2070);

			//Get the current version of Transaction tables in the database.

			V_MAJOR = -1;
			V_MINOR = -1;
			stmt = SQLStatements.prepareStatement( conn, "version.select" );
			set = stmt.executeQuery();
			if (set.next()) {
				V_MAJOR = set.getInt(1);
				V_MINOR = set.getInt(2);

				String[] args = new String[]{ Integer.toString(V_MAJOR), Integer.toString(V_MINOR) };
				SystemLog2.log( 6, 0, 2052, args);
			}
			else SystemLog2.logCritical(0, 2031);
		} catch( Exception e ) 
		{
			// Every failure, runtime exceptions included, reaches the caller as a
			// DatastoreException.
			String msg = SystemLog2.clientFormat( 0, 2089);
			throw new DatastoreException(msg, e);
		} 
		finally 
		{
			SQLWrappers.close( set );
			SQLStatements.releaseStatement( stmt );
			releaseConnection( conn );
		}
	}

    /**
     * Utility method to compare a given database DBMS string
     * with a list of predefined constants
     * 
     * @param dbName The actual DBMS string
     * @param dbNamesList A list of predefined DBMS strings to compare against
     * @return true if any of the predefined DBMS strings is contained within
     * the actual DBMS string, false otherwise
     */
    private static boolean isMatchingDatabase(final String dbName, final List<String> dbNamesList) {
        // Substring match. For example, "MICROSOFT SQL SERVER" matches both "MICROSOFT SQL SERVER"
        // and "SQL SERVER", so callers must try lists in priority order.
        return dbNamesList.stream().anyMatch(dbNameEntry -> dbName.indexOf(dbNameEntry) >= 0);
    }

	/**
	 * Both the server and the archive schema must carry the expected version. On any mismatch the
	 * pool is shut down before the exception is rethrown.
	 */
	private static void verifyDatabaseVersion() throws DatastoreException {
		try {
			verifyDatabaseVersion(DatastoreConstants.TN_SERVER_PROD_CD,
					DatastoreConstants.TNS_SERVER_DB_VERSION);
			verifyDatabaseVersion(DatastoreConstants.TN_ARCHIVE_PROD_CD,
					DatastoreConstants.TNS_ARCHIVE_DB_VERSION);
		} catch (SQLException | DatastoreException e) {
			Datastore.shutdown();
			SystemLog2.logCritical(e.getMessage());
			SystemLog2.logError(e);
			throw new DatastoreException(e);
		}
	}

	private static void verifyDatabaseVersion(final String productCode, final String expectedVersion)
			throws SQLException, DatastoreException {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		String availableVersion = null;

		try {
			conn = getConnection();

			stmt = SQLStatements.prepareStatement(conn, "db.table.version.select");
			stmt.clearParameters();
			SQLWrappers.setString(stmt, 1, productCode);
			rs = stmt.executeQuery();

			// Only the first row is examined, and the versions must be exactly equal strings, such
			// as "v10.15" against "v10.15".
			if (rs.next()) {
				availableVersion = rs.getString(1);
				if (expectedVersion.equals(availableVersion)) {
					return;
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			SQLStatements.releaseStatement(stmt);
			releaseConnection(conn);
		}

		// Also reached when no row exists for the product code, in which case availableVersion
		// appears as null in the message.
		throw new DatastoreException(
				SystemLog2.clientFormat(0, 4011, new String[] { productCode, expectedVersion, availableVersion }));
	}

	/**
	 * Checks for the existence of TNModelVersion or Partner table, if ether one exists
	 * that implies that the installation has been initialized, if neither exists then
	 * the expectation is that this is a new TN installation and the
	 * init.xml needs to be loaded.
	 */
	public static void checkAndLoadInitXML() throws DatastoreException
	{
		boolean initialized = false;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try
		{
			conn = Datastore.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery("Select * from TNModelVersion");
			if(rs.next())
			{
				initialized = true;
			}
			// The first result set is closed before the same statement runs its second query.
			SQLWrappers.close(rs);

			// The Partner lookup runs only when TNModelVersion has no rows. A row in either table
			// counts as initialized.
			if(!initialized)
			{
				rs = stmt.executeQuery("Select PartnerID from Partner where PartnerID = '000000000000000000000000'");
				if(rs.next())
				{
					initialized = true;
				}
			}

			if(initialized)
			{
				SystemLog2.log(6, 0, 2172);
			}
			else
			{
				SystemLog2.log(6, 0, 2173);
				IDataXMLCoder coder = new IDataXMLCoder();
				File pkg_dir = new File(Server.getHomeDir(), "packages");
				File tn_dir = new File(pkg_dir, "WmTN");
				File bin_dir = new File(tn_dir, "bin");
				File f = new File(bin_dir, "init.xml");
				IData data;
				try (FileInputStream in = new FileInputStream(f)) {
					data = coder.decode(in);
				}
				Import.installData(data, true, true, "REPLACE_LIST", false);
				TemplateUtils.installTemplateData(data);
			}
		}
		catch(Throwable t)
		{
			SystemLog2.logCritical(0, 2174, t.getLocalizedMessage());
			//generate stack dump
			SystemLog2.log(6, t);
		}
		finally
		{
			SQLWrappers.close(rs);
			SQLWrappers.close(stmt);
			releaseConnection(conn);
		}
	}

	public static boolean isArchivingEnabled() {
		return archivingEnabled;
	}

	public static void setArchivingEnabled() {
		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			stmt = conn.createStatement();
			// The table counts as present when the query does not throw. Any SQLException,
			// including a connection failure, turns archiving off.
			rs = stmt.executeQuery("select * from ARCHIVE_WorkTable");
			archivingEnabled = true;
		} catch (SQLException e) {
			archivingEnabled = false;
		} finally {
			SQLWrappers.close(rs);
			SQLWrappers.close(stmt);
			releaseConnection(conn);
		}
	}
	
	/**
	 * Returns null if DBTYPE holds a value other than the six constants.
	 */
	public static String getDBType() {
		String dbtype = null;
		switch(DBTYPE)
		{
		case DBTYPE_ORA : dbtype="oracle"; break;
		case DBTYPE_SQLS : dbtype = "mssql"; break;
		case DBTYPE_SYBASE : dbtype = "sybase"; break;
		case DBTYPE_DB2 : dbtype = "db2"; break;
		case DBTYPE_MYSQL : dbtype = "mysql" ; break;
		case DBTYPE_POSTGRESQL : dbtype = "postgresql"; break;
		}

		return dbtype;
	}

	public static boolean isDebugTrue() { return DEBUG; }

	public static boolean isLogSqlTrue() { return LOG_SQL; }
}
