/*
 * Records, lists and removes the user accounts tied to a partner. Each method takes its own
 * Datastore connection, hands a SQLException to Datastore.handleSQLException before rethrowing it,
 * and releases the statement and connection in finally. The connection returned by
 * handleSQLException replaces the original, so the release always acts on the one it hands back.
 */
package com.wm.app.tn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The user accounts of partners.
 */
public class ProfileUserOps
{
	private ProfileUserOps()
	{
	}

	/**
	 * Records the user account of the partner.
	 *
	 * @param active true when the account is in use
	 */
	public static void insertUser(String partnerID, String userName, boolean active) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.user.insert");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			SQLWrappers.setString(stmt, 2, userName);
			// The account state is written through SQLWrappers.setBoolean, as the other flags in
			// these classes are.
			SQLWrappers.setBoolean(stmt, 3, active);
			stmt.executeUpdate();
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * @return the users of the partner that belong to no other partner; null when there are none
	 */
	public static String[] getOrphanUsersForPartner(String partnerID) throws SQLException
	{
		Vector<String> users = new Vector<String>();
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.user.orphans");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			set = stmt.executeQuery();
			while (set.next()) {
				// Only the first column of each row, the user name, is kept.
				users.add(set.getString(1));
			}
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		// An empty result gives null rather than an empty array, so callers must check for null
		// before using it.
		return users.isEmpty() ? null : users.toArray(new String[0]);
	}

	/**
	 * Removes every user row of the partner in one statement; a partner with no users is not an
	 * error, since the update count is ignored.
	 */
	public static void deleteUsersForPartner(String partnerID) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.user.delete");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}
}
