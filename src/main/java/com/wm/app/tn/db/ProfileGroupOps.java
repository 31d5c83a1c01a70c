package com.wm.app.tn.db;

import java.sql.Connection;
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
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Puts the partner into the profile group.
	 */
	public static void addProfileGroup(Connection conn, String partnerID, String group) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}
}
