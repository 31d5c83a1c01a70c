package com.wm.app.tn.db;

import com.wm.data.IData;

import java.sql.SQLException;

/**
 * Functional permissions: which roles may use which functions.
 */
public class FPOperations
{
	/** The permission was added to the role. */
	public static final int STATUS_INSERT = 1;
	/** The role had the permission already. */
	public static final int STATUS_UPDATE = 2;
	/** The permission could not be added. */
	public static final int STATUS_ERROR = 3;

	private FPOperations()
	{
	}

	/**
	 * Adds the role permissions of <code>Add</code> (IData[] of Role, Permission)
	 * and puts one status a permission into <code>AddResponse</code> (int[]).
	 *
	 * @param user the name recorded as the one who made the change
	 */
	public static void modify(IData modify, String user) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 5");
	}
}
