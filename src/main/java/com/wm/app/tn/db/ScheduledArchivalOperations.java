package com.wm.app.tn.db;

import com.wm.app.tn.archive.ScheduledArchivalService;

import java.sql.SQLException;

/**
 * The scheduled archival services in the datastore.
 */
public class ScheduledArchivalOperations
{
	private ScheduledArchivalOperations()
	{
	}

	/**
	 * @return the service with this name, or null
	 */
	public static ScheduledArchivalService selectByName(String name) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 11");
	}

	public static void insert(ScheduledArchivalService service) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 11");
	}

	public static void update(ScheduledArchivalService service) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 11");
	}
}
