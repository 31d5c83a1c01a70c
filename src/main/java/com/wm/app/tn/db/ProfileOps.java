/*
 * Reads a whole partner profile from its partner, contact, external id, destination, user and
 * group rows, and updates or deletes those rows on a connection the caller owns. getProfile alone
 * takes a Datastore connection, hands a failure to handleSQLException and releases the connection
 * in finally; every other public method leaves the connection, its transaction and its error
 * handling to the caller. setCorporation and execute are package-private helpers that
 * ProfileInsertOps and ProfileGroupOps also call. Reading destinations fetches their stored
 * passwords through PasswordHelper, and deleteParts removes those passwords before the rows that
 * point to them.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.passman.PasswordManagerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Reads partner profiles, and changes the partner rows of stored ones. A destination password is
 * kept in the outbound password store under the destination's handle; its column then holds
 * PasswordHelper.STORED_PW_INDICATOR.
 */
public class ProfileOps
{
	private ProfileOps()
	{
	}

	/**
	 * @return the profile of the partner, deleted or not, or null
	 */
	public static Profile getProfile(String partnerID) throws SQLException
	{
		Connection conn = Datastore.getConnection();
		try {
			// With no partner row the child queries are not run and null is returned.
			Corporation corp = selectCorporation(conn, partnerID);
			if (corp == null) {
				return null;
			}
			Profile profile = new Profile();
			profile.setCorporation(corp);
			profile.setContacts(selectContacts(conn, partnerID));
			profile.setExternalIDs(selectExternalIDs(conn, partnerID));
			profile.setDestinations(selectDestinations(conn, partnerID));
			profile.setUsers(selectStrings(conn, "profile.user.select", partnerID, 1).toArray(new String[0]));
			// Group ids and names come from two runs of the same statement, columns 1 and 2, so
			// index i of the two arrays pairs up only if both runs return rows in the same order.
			profile.setProfileGroups(selectStrings(conn, "profile.group.select", partnerID, 1).toArray(new String[0]));
			profile.setProfileGroupNames(selectStrings(conn, "profile.group.select", partnerID, 2).toArray(new String[0]));
			return profile;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Writes the corporation over the partner row of the same partner id, and marks it live.
	 */
	public static void updatePartner(Connection conn, Corporation corp) throws SQLException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.update");
			// setCorporation binds parameters 1 to 6 and returns 7, where the partner id for the
			// WHERE goes.
			int i = setCorporation(stmt, 1, corp);
			SQLWrappers.setCharString(stmt, i, corp.getPartnerID());
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Marks the partner deleted and removes its contacts, external ids, destinations (with their
	 * stored passwords) and profile group memberships; with deleteData also its extended field
	 * values and binaries.
	 */
	public static void deleteProfile(Connection conn, String partnerID, boolean deleteData) throws SQLException
	{
		// Parts go first because deleteParts reads the destination rows to find stored passwords
		// before those rows are removed.
		deleteParts(conn, partnerID);
		execute(conn, "profile.group.delete", partnerID);
		// Without deleteData, extended field values and binaries stay stored under the partner id.
		if (deleteData) {
			execute(conn, "profile.extfld.deleteall", partnerID);
			execute(conn, "profile.binary.deleteall", partnerID);
		}
		// The partner row is handled last, after the rows that refer to the partner.
		execute(conn, "profile.delete", partnerID);
	}

	/**
	 * Removes the contacts, external ids and destinations of the partner, and the stored
	 * passwords of the destinations.
	 */
	public static void deleteParts(Connection conn, String partnerID) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.destination.select");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			set = stmt.executeQuery();
			while (set.next()) {
				// Column 6 is the password column and column 1 the destination id, the same layout
				// selectDestinations reads; the id is trimmed before the handle is built.
				if (PasswordHelper.STORED_PW_INDICATOR.equals(set.getString(6))) {
					PasswordHelper.removePassword(PasswordHelper.createProfileDestinationHandle(set.getString(1).trim()));
				}
			}
		} catch (PasswordManagerException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
		// Rows are deleted only after every stored password has been removed; a password store
		// failure above stops the method before any row is deleted.
		execute(conn, "profile.contact.delete", partnerID);
		execute(conn, "profile.extid.delete", partnerID);
		execute(conn, "profile.destination.delete", partnerID);
	}

	/**
	 * Removes the partner's binary of this type.
	 */
	public static void deletePartnerBinary(Connection conn, String partnerID, int binaryType) throws SQLException
	{
		// Removes by partner id and type; when nothing matches no error is raised, since the
		// update count is ignored.
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.binary.delete");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			stmt.setInt(2, binaryType);
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Adds one binary of the given type without first removing an earlier one of the same type;
	 * deletePartnerBinary does that.
	 */
	public static void insertPartnerBinary(Connection conn, String partnerID, int binaryType, byte[] data) throws SQLException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.binary.insert");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			stmt.setInt(2, binaryType);
			stmt.setBytes(3, data);
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Binds CorporationName, OrgUnitName, Status, DeliveryQueue, IsSelf and RoutingOff from idx.
	 *
	 * @return the index after the last one bound
	 */
	static int setCorporation(PreparedStatement stmt, int idx, Corporation corp) throws SQLException
	{
		SQLWrappers.setChoppedString(stmt, idx, corp.getCorporationName(), "Partner.CorporationName");
		SQLWrappers.setChoppedString(stmt, idx + 1, corp.getOrgUnitName(), "Partner.OrgUnitName");
		// A null status is written as "Active".
		SQLWrappers.setString(stmt, idx + 2, corp.getStatus() == null ? "Active" : corp.getStatus());
		SQLWrappers.setString(stmt, idx + 3, corp.getDeliveryQueue());
		SQLWrappers.setBoolean(stmt, idx + 4, corp.isSelf());
		SQLWrappers.setBoolean(stmt, idx + 5, corp.isRoutingOff());
		// Example: idx 2 binds parameters 2 to 7 and returns 8, the next free index, which
		// updatePartner uses to place the partner id.
		return idx + 6;
	}

	/**
	 * Runs the update statement key with the one id it binds.
	 */
	static void execute(Connection conn, String key, String id) throws SQLException
	{
		// Serves the update and delete statements whose only parameter is a char id, such as the
		// partner id.
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, key);
			SQLWrappers.setCharString(stmt, 1, id);
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static Corporation selectCorporation(Connection conn, String partnerID) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.select");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			set = stmt.executeQuery();
			// Only the first row is read.
			if (!set.next()) {
				return null;
			}
			Corporation corp = new Corporation();
			corp.setPartnerID(set.getString(1).trim());
			corp.setCorporationName(set.getString(2));
			corp.setOrgUnitName(set.getString(3));
			corp.setStatus(set.getString(4));
			corp.setDeliveryQueue(set.getString(5));
			// Columns 6 and 7 are read through SQLWrappers.getBoolean, matching the setBoolean
			// used in setCorporation to write them.
			corp.setSelf(SQLWrappers.getBoolean(set, 6));
			corp.setRoutingOff(SQLWrappers.getBoolean(set, 7));
			return corp;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static Contact[] selectContacts(Connection conn, String partnerID) throws SQLException
	{
		Vector<Contact> contacts = new Vector<Contact>();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.contact.select");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			set = stmt.executeQuery();
			while (set.next()) {
				Contact contact = new Contact();
				contact.setType(set.getShort(1));
				contact.setTypeName(set.getString(2));
				contact.setEmail(set.getString(3));
				contacts.add(contact);
			}
			// A partner with no contacts gets an empty array, not null; the same holds for ids and
			// destinations.
			return contacts.toArray(new Contact[0]);
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static ID[] selectExternalIDs(Connection conn, String partnerID) throws SQLException
	{
		Vector<ID> ids = new Vector<ID>();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.extid.select");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			set = stmt.executeQuery();
			while (set.next()) {
				ID id = new ID();
				id.setIDType(set.getShort(1));
				id.setIDTypeName(set.getString(2));
				id.setIDKey(set.getString(3));
				ids.add(id);
			}
			return ids.toArray(new ID[0]);
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static Destination[] selectDestinations(Connection conn, String partnerID) throws SQLException
	{
		Vector<Destination> dests = new Vector<Destination>();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.destination.select");
			SQLWrappers.setCharString(stmt, 1, partnerID);
			set = stmt.executeQuery();
			while (set.next()) {
				Destination dest = new Destination();
				dest.setProtocol(set.getString(2));
				dest.setHost(set.getString(3));
				dest.setPort(set.getString(4));
				dest.setUser(set.getString(5));
				// Only rows holding the indicator trigger a password store lookup; any other value
				// leaves the Destination's password unset.
				if (PasswordHelper.STORED_PW_INDICATOR.equals(set.getString(6))) {
					dest.setPassword(PasswordHelper.retrievePassword(
							PasswordHelper.createProfileDestinationHandle(set.getString(1).trim())));
				}
				dest.setPrimary(SQLWrappers.getBoolean(set, 7));
				dests.add(dest);
			}
			return dests.toArray(new Destination[0]);
		} catch (PasswordManagerException e) {
			// Password store failures reach callers as SQLException with the cause kept; the
			// result set and statement are still closed in finally.
			throw new SQLException(e.getMessage(), e);
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static Vector<String> selectStrings(Connection conn, String key, String partnerID, int column) throws SQLException
	{
		Vector<String> values = new Vector<String>();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, key);
			SQLWrappers.setCharString(stmt, 1, partnerID);
			set = stmt.executeQuery();
			while (set.next()) {
				// column picks which value of each row is kept; getProfile passes 1 for users and
				// group ids and 2 for group names.
				values.add(set.getString(column));
			}
			return values;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}
}
