/*
 * Answers two lookups on partners' external ids, each on its own Datastore connection that is
 * handed to handleSQLException on failure and released in finally along with the statement and
 * result set. getExternalIDObject returns one ID of a given type for one partner, while getIDMap
 * builds a table from type and key to partner id.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.profile.ID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The external ids of partners.
 */
public class ProfileIDOps
{
	private ProfileIDOps()
	{
	}

	/**
	 * @return the external id of this type of the partner, or null
	 */
	public static ID getExternalIDObject(String partnerID, int idType) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.extid.select.bytype");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			stmt.setInt(2, idType);
			set = stmt.executeQuery();
			// With no row the method returns null; finally still closes and releases everything.
			if (!set.next()) {
				return null;
			}
			ID id = new ID();
			// The type passed in is cast to short for the ID; the query supplies only the type
			// name and key.
			id.setIDType((short) idType);
			id.setIDTypeName(set.getString(1));
			id.setIDKey(set.getString(2));
			return id;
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
	 * @return the external ids of the live partners, as ID type + ":" + external id, to the
	 *         partner id
	 */
	public static Hashtable<String, String> getIDMap() throws SQLException
	{
		Hashtable<String, String> ids = new Hashtable<String, String>();
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.extid.select.all");
			set = stmt.executeQuery();
			while (set.next()) {
				// Example: type 1 and key "ABC" give the key "1:ABC". The partner id is trimmed of
				// surrounding blanks before it is stored as the value. A later row with the same
				// type and key replaces an earlier one in the table.
				ids.put(set.getInt(1) + ":" + set.getString(2), set.getString(3).trim());
			}
			return ids;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}
}
