package com.wm.app.tn.db;

import com.wm.app.tn.profile.Profile;

import java.sql.SQLException;

/**
 * Reads partner profiles.
 */
public class ProfileOps
{
	private ProfileOps()
	{
	}

	/**
	 * @return the profile of the partner, or null
	 */
	public static Profile getProfile(String partnerID) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}
}
