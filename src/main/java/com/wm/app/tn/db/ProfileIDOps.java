package com.wm.app.tn.db;

import com.wm.app.tn.profile.ID;

import java.sql.SQLException;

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
		throw new UnsupportedOperationException("gap: 5");
	}
}
