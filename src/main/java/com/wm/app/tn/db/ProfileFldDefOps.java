/*
 * Writes and reads the rows that define extended profile fields, using SQL looked up by key
 * through SQLStatements and bound through SQLWrappers. The two writers run on a connection the
 * caller owns and leave commit, error handling and release to the caller. getFieldDefinitions
 * takes its own connection from Datastore, hands a failure to Datastore.handleSQLException before
 * rethrowing, and releases it in finally. readFieldDefinition is shared with ProfileFldOps, whose
 * rows begin with the same six columns.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.profile.ProfileFieldMetaData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The definitions of the extended profile fields.
 */
public class ProfileFldDefOps
{
	private ProfileFldDefOps()
	{
	}

	/**
	 * Stores the definition; a definition without a field id gets a new one.
	 */
	public static void addFieldDefinition(Connection conn, ProfileFieldMetaData field) throws SQLException
	{
		// The id is set on the passed object itself, so after the call the caller holds the id
		// under which the row was stored.
		if (field.getFieldID() == null) {
			field.setFieldID(Counter.next());
		}
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.flddef.insert");
			SQLWrappers.setCharString(stmt, 1, field.getFieldID());
			SQLWrappers.setString(stmt, 2, field.getFieldName());
			SQLWrappers.setString(stmt, 3, field.getTable());
			SQLWrappers.setString(stmt, 4, field.getColumn());
			stmt.setShort(5, field.getGroupID());
			stmt.executeUpdate();
		} finally {
			// The statement is released even when binding or the insert fails; the caller's
			// connection is left open.
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Changes the row whose field id matches. The id is bound last because it is the WHERE
	 * parameter after the four new values. When no row matches nothing is reported, since the
	 * update count is ignored.
	 */
	public static void updateFieldDefinition(Connection conn, ProfileFieldMetaData field) throws SQLException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.flddef.update");
			SQLWrappers.setString(stmt, 1, field.getFieldName());
			SQLWrappers.setString(stmt, 2, field.getTable());
			SQLWrappers.setString(stmt, 3, field.getColumn());
			stmt.setShort(4, field.getGroupID());
			SQLWrappers.setCharString(stmt, 5, field.getFieldID());
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * @return every field definition, standard and extended, with its group name
	 */
	public static Vector<ProfileFieldMetaData> getFieldDefinitions() throws SQLException
	{
		Vector<ProfileFieldMetaData> fields = new Vector<ProfileFieldMetaData>();
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.flddef.select.all");
			set = stmt.executeQuery();
			while (set.next()) {
				// Passing 1 makes the six definition columns start at the first column of each
				// row.
				fields.add(readFieldDefinition(set, 1));
			}
			return fields;
		} catch (SQLException e) {
			// The connection returned by handleSQLException replaces conn, so finally releases
			// whichever one it hands back.
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Reads FieldID, FieldName, TableName, ColumnName, GroupID and GroupName from the row, in
	 * that order from column idx.
	 */
	static ProfileFieldMetaData readFieldDefinition(ResultSet set, int idx) throws SQLException
	{
		// With idx 1 the columns read are 1 to 6; ProfileFldOps also passes 1 and reads its own
		// columns from 7 on.
		ProfileFieldMetaData field = new ProfileFieldMetaData();
		field.setFieldID(set.getString(idx));
		field.setFieldName(set.getString(idx + 1));
		field.setTable(set.getString(idx + 2));
		field.setColumn(set.getString(idx + 3));
		field.setGroupID(set.getShort(idx + 4));
		field.setGroupName(set.getString(idx + 5));
		return field;
	}
}
