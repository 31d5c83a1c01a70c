package com.wm.app.tn.db;

import com.wm.app.tn.profile.ExtendedProfileField;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The values of the extended profile fields of partners.
 */
public class ProfileFldOps
{
	private ProfileFldOps()
	{
	}

	/**
	 * @return the extended fields of the partner
	 */
	public static Vector<ExtendedProfileField> getExtFldsForPartner(String partnerID) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * @return the extended field of the partner with this name, or null
	 */
	public static ExtendedProfileField getExtendedField(Connection conn, String partnerID, String name) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	public static void addExtendedField(Connection conn, String partnerID, ExtendedProfileField field) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	public static void updateExtendedField(Connection conn, ExtendedProfileField field) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}
}
