package com.wm.app.tn.db;

import com.wm.app.tn.profile.Profile;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stores new partner profiles.
 */
public class ProfileInsertOps
{
	private ProfileInsertOps()
	{
	}

	/**
	 * Stores the profile with its corporation, contacts, ids and deliveries.
	 *
	 * @return the partner id of the stored profile
	 */
	public static String insertProfile(Connection conn, Profile profile) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}
}
