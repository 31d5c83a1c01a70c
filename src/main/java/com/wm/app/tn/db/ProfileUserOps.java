package com.wm.app.tn.db;

import java.sql.SQLException;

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
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * @return the users of the partner that belong to no other partner; null when there are none
	 */
	public static String[] getOrphanUsersForPartner(String partnerID) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	public static void deleteUsersForPartner(String partnerID) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}
}
