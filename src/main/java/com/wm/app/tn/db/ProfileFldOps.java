/*
 * Reads and writes the values partners hold for extended profile fields, joining each value with
 * its field definition and its partner's display name. Values pass through encode before an insert
 * or update and through decode after a select, so one bytes column can hold any value the IData
 * binary coder accepts. getExtFldsForPartner manages its own Datastore connection; the other
 * public methods run on the caller's connection and leave its handling to the caller. Both readers
 * share select, which differs between them only in the statement key and whether a name is bound.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The values of the extended profile fields of partners. A value is stored as the binary form of
 * a document that holds it under "value".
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
		Connection conn = Datastore.getConnection();
		try {
			// A null name makes select bind only the partner id, which fits the one-parameter
			// statement.
			return select(conn, "profile.extfld.select", partnerID, null);
		} catch (SQLException e) {
			// On failure the connection is handed to handleSQLException and the one it returns is
			// the one released in finally.
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * @return the extended field of the partner with this name, or null
	 */
	public static ExtendedProfileField getExtendedField(Connection conn, String partnerID, String name) throws SQLException
	{
		// When the query returns several rows, only the first is used.
		Vector<ExtendedProfileField> fields = select(conn, "profile.extfld.select.byname", partnerID, name);
		return fields.isEmpty() ? null : fields.firstElement();
	}

	/**
	 * Binds partner id, field id and encoded value in that order; the partner id comes from the
	 * parameter, not from field.getPartnerID().
	 */
	public static void addExtendedField(Connection conn, String partnerID, ExtendedProfileField field) throws SQLException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.extfld.insert");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			SQLWrappers.setCharString(stmt, 2, field.getMetaData().getFieldID());
			stmt.setBytes(3, encode(field.getValue()));
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Replaces the value of the field of field.getPartnerID().
	 */
	public static void updateExtendedField(Connection conn, ExtendedProfileField field) throws SQLException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.extfld.update");
			// The value is encoded before the other bindings, so an encoding failure arrives as
			// SQLException and the statement is still released in finally.
			stmt.setBytes(1, encode(field.getValue()));
			// Partner id and field id are the WHERE parameters, bound after the new value.
			SQLWrappers.setCharString(stmt, 2, field.getPartnerID());
			SQLWrappers.setCharString(stmt, 3, field.getMetaData().getFieldID());
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * The rows are: field definition (6 columns), value, partner id, corporation and unit name.
	 */
	private static Vector<ExtendedProfileField> select(Connection conn, String key, String partnerID, String name)
			throws SQLException
	{
		Vector<ExtendedProfileField> fields = new Vector<ExtendedProfileField>();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, key);
			SQLWrappers.setCharString(stmt, 1, partnerID);
			// Parameter 2 is bound only for the by-name statement; the per-partner statement has
			// just the partner id.
			if (name != null) {
				SQLWrappers.setString(stmt, 2, name);
			}
			set = stmt.executeQuery();
			while (set.next()) {
				ExtendedProfileField field = new ExtendedProfileField();
				field.setMetaData(ProfileFldDefOps.readFieldDefinition(set, 1));
				// A null column gives a null value rather than an empty document.
				field.setValue(decode(set.getBytes(7)));
				field.setPartnerID(set.getString(8));
				// Columns 9 and 10 are turned into the same display name ProfileSummary would
				// build from them.
				field.setPartnerDisplayName(ProfileSummaryOps.displayName(set.getString(9), set.getString(10)));
				fields.add(field);
			}
			return fields;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Puts the value under the key "value" in a new IData and binary-encodes that document; decode
	 * reverses both steps. For example a String value becomes a one-entry document whose bytes
	 * fill the column.
	 */
	private static byte[] encode(Object value) throws SQLException
	{
		IData data = IDataFactory.create();
		ValuesEmulator.put(data, "value", value);
		try {
			return IDataCodingUtil.binEncode(data);
		} catch (IOException e) {
			// The IOException is wrapped so callers deal only with SQLException, with the original
			// kept as cause.
			throw new SQLException(e.getMessage(), e);
		}
	}

	private static Object decode(byte[] bytes) throws SQLException
	{
		// A null column maps straight to a null value without decoding.
		if (bytes == null) {
			return null;
		}
		try {
			return ValuesEmulator.get(IDataCodingUtil.binDecode(bytes), "value");
		} catch (IOException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}
}
