package com.wm.app.tn.db;

import com.wm.app.tn.profile.ProfileFieldMetaData;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The definitions of the extended profile fields.
 */
public class ProfileFldDefOps
{
	private ProfileFldDefOps()
	{
	}

	public static void addFieldDefinition(Connection conn, ProfileFieldMetaData field) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	public static void updateFieldDefinition(Connection conn, ProfileFieldMetaData field) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}
}
