package com.wm.app.tn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The profile groups of partners.
 */
public class ProfileGroupOps
{
	private ProfileGroupOps()
	{
	}

	/**
	 * Removes the partner from all its profile groups.
	 */
	public static void deleteProfileGroups(Connection conn, String partnerID) throws SQLException
	{
		ProfileOps.execute(conn, "profile.group.delete", partnerID);
	}

	/**
	 * Puts the partner into the profile group.
	 */
	public static void addProfileGroup(Connection conn, String partnerID, String group) throws SQLException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.group.insert");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			SQLWrappers.setCharString(stmt, 2, group);
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
}
