package com.wm.app.tn.db;

import java.sql.SQLException;

/**
 * The lookup tables of the partner profiles: contact, external id and binary
 * types, field groups and profile groups; and the stored queries.
 */
public class Lookup
{
	private Lookup()
	{
	}

	/**
	 * Adds a type to a lookup table.
	 *
	 * @param table 0 for contact types, 1 for external id types, 2 for binary types
	 * @param id the key of the type; null to have a new one chosen
	 * @return the key of the type
	 */
	public static int addLookupType(int table, Integer id, String description) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Adds a field group with this id.
	 */
	public static void addGroup(short id, String name) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Adds a field group with a new id.
	 */
	public static void addGroup(String name) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Adds a profile group.
	 *
	 * @param id the id of the group; null to have a new one chosen
	 * @return the id of the group
	 */
	public static String addProfileGroup(String id, String name) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * @return the stored queries of this kind of the partner, encoded; null when there are none
	 */
	public static byte[] getStoredQueries(int kind, String partnerID) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 10");
	}
}
