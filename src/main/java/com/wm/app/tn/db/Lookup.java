package com.wm.app.tn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The lookup tables of the partner profiles: contact, external id and binary
 * types, field groups and profile groups; and the stored queries.
 */
public class Lookup
{
	/** The statement key part of the type tables 0, 1 and 2. */
	private static final String[] TYPE_TABLES = { "contacttype", "idtype", "binarytype" };

	private Lookup()
	{
	}

	/**
	 * Adds a type to a lookup table.
	 *
	 * @param table 0 for contact types, 1 for external id types, 2 for binary types
	 * @param id the key of the type; null to have a new one chosen
	 * @return the key of the type
	 */
	public static int addLookupType(int table, Integer id, String description) throws SQLException
	{
		String key = "lookup." + TYPE_TABLES[table];
		Connection conn = Datastore.getConnection();
		try {
			int typeID = (id == null) ? nextID(conn, key + ".nextid") : id.intValue();
			update(conn, key + ".insert", Integer.valueOf(typeID), description);
			return typeID;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Adds a field group with this id.
	 */
	public static void addGroup(short id, String name) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		try {
			update(conn, "lookup.fieldgroup.insert", Integer.valueOf(id), name);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Adds a field group with a new id.
	 */
	public static void addGroup(String name) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		try {
			int id = nextID(conn, "lookup.fieldgroup.nextid");
			update(conn, "lookup.fieldgroup.insert", Integer.valueOf(id), name);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Adds a profile group.
	 *
	 * @param id the id of the group; null to have a new one chosen
	 * @return the id of the group
	 */
	public static String addProfileGroup(String id, String name) throws SQLException
	{
		String groupID = (id == null) ? Counter.next() : id;
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "lookup.profilegroup.insert");
			SQLWrappers.setCharString(stmt, 1, groupID);
			SQLWrappers.setString(stmt, 2, name);
			stmt.executeUpdate();
			return groupID;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * @return the stored queries of this kind of the partner, encoded; null when there are none
	 */
	public static byte[] getStoredQueries(int kind, String partnerID) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "lookup.storedqueries.select");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			stmt.setInt(2, kind);
			set = stmt.executeQuery();
			return set.next() ? set.getBytes(1) : null;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * @param table 0 for contact types, 1 for external id types, 2 for binary types
	 * @return type description to Integer key
	 */
	public static Hashtable<String, Integer> getLookupTypes(int table) throws SQLException
	{
		Hashtable<String, Integer> types = new Hashtable<String, Integer>();
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "lookup." + TYPE_TABLES[table] + ".select");
			set = stmt.executeQuery();
			while (set.next()) {
				types.put(set.getString(2), Integer.valueOf(set.getInt(1)));
			}
			return types;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * @return field group name to Short id
	 */
	public static Hashtable<String, Short> getFieldGroups() throws SQLException
	{
		Hashtable<String, Short> groups = new Hashtable<String, Short>();
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "lookup.fieldgroup.select");
			set = stmt.executeQuery();
			while (set.next()) {
				groups.put(set.getString(2), Short.valueOf(set.getShort(1)));
			}
			return groups;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * @return profile group name to group id
	 */
	public static Hashtable<String, String> getProfileGroups() throws SQLException
	{
		Hashtable<String, String> groups = new Hashtable<String, String>();
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "lookup.profilegroup.select");
			set = stmt.executeQuery();
			while (set.next()) {
				groups.put(set.getString(2), set.getString(1).trim());
			}
			return groups;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	private static int nextID(Connection conn, String key) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, key);
			set = stmt.executeQuery();
			set.next();
			return set.getInt(1);
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static void update(Connection conn, String key, Integer id, String name) throws SQLException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, key);
			SQLWrappers.setInteger(stmt, 1, id);
			SQLWrappers.setString(stmt, 2, name);
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
}
