package com.wm.app.tn.db;

import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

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
	 * and puts one status a permission into <code>AddResponse</code> (int[]),
	 * and the errors into <code>errorMessages</code> (String[]).
	 *
	 * @param user the name recorded as the one who made the change
	 */
	public static void modify(IData modify, String user) throws SQLException
	{
		Vector<String> errors = new Vector<String>();
		IData[] add = (IData[]) ValuesEmulator.get(modify, "Add");
		if (add != null && add.length == 0) {
			errors.add(SystemLog2.clientFormat(3, 4345, null));
		} else if (add != null) {
			int[] status = new int[add.length];
			for (int i = 0; i < add.length; i++) {
				status[i] = addPermission(add[i], user, errors);
			}
			ValuesEmulator.put(modify, "AddResponse", status);
		}
		ValuesEmulator.put(modify, "errorMessages", errors.toArray(new String[0]));
	}

	/**
	 * Adds the permission of the role unless the role has it; a failure is
	 * added to errors.
	 */
	private static int addPermission(IData add, String user, Vector<String> errors)
	{
		String permission = ValuesEmulator.getString(add, "Permission");
		String role = ValuesEmulator.getString(add, "Role");
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "fp.insert.checkPermRoleAssociation");
			SQLWrappers.setCharString(stmt, 1, permission);
			SQLWrappers.setCharString(stmt, 2, role);
			set = stmt.executeQuery();
			if (set.next()) {
				return STATUS_UPDATE;
			}
			SQLStatements.releaseStatement(stmt);
			stmt = SQLStatements.prepareStatement(conn, "fp.insert");
			SQLWrappers.setCharString(stmt, 1, Counter.next());
			SQLWrappers.setString(stmt, 2, permission);
			SQLWrappers.setString(stmt, 3, role);
			SQLWrappers.setChoppedString(stmt, 4, user, "FunctionalPermission.LastChangeUser");
			stmt.executeUpdate();
			return STATUS_INSERT;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			errors.add(e.getMessage());
			return STATUS_ERROR;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}
}
