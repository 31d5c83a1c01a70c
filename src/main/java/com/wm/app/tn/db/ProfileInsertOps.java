/*
 * Writes a new partner row and then its child rows, all on the caller's connection, leaving
 * commit, rollback and connection release to the caller. insertProfile binds the corporation
 * through ProfileOps.setCorporation and then calls insertParts, which is public and writes
 * contacts, external ids and destinations from what the profile holds. Destination passwords go
 * into the password store through PasswordHelper, and the row keeps only
 * PasswordHelper.STORED_PW_INDICATOR, which ProfileOps checks when it reads or deletes
 * destinations.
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
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * Stores new partner profiles.
 */
public class ProfileInsertOps
{
	private ProfileInsertOps()
	{
	}

	/**
	 * Stores the profile with its corporation, contacts, ids and deliveries. A profile without a
	 * partner id gets a new one, set on its corporation.
	 *
	 * @return the partner id of the stored profile
	 */
	public static String insertProfile(Connection conn, Profile profile) throws SQLException
	{
		Corporation corp = profile.getCorporation();
		if (corp.getPartnerID() == null) {
			// The new id is set on the corporation because insertParts reads the partner id from
			// there, and it is also what is returned.
			corp.setPartnerID(Counter.next());
		}
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.insert");
			SQLWrappers.setCharString(stmt, 1, corp.getPartnerID());
			// setCorporation binds parameters 2 to 7, after the partner id at 1.
			ProfileOps.setCorporation(stmt, 2, corp);
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
		// Child rows are written only after the partner row; if that insert fails none of them are
		// written.
		insertParts(conn, profile);
		return corp.getPartnerID();
	}

	/**
	 * Stores the contacts, external ids and destinations of the profile, in their order; a
	 * destination password goes to the outbound password store.
	 */
	public static void insertParts(Connection conn, Profile profile) throws SQLException
	{
		String partnerID = profile.getCorporation().getPartnerID();
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "profile.contact.insert");
			// seq numbers rows from 0 in the order the enumeration yields them, and is reset for
			// each kind of row.
			int seq = 0;
			for (Enumeration e = profile.getContacts(); e.hasMoreElements();) {
				Contact contact = (Contact) e.nextElement();
				SQLWrappers.setCharString(stmt, 1, partnerID);
				stmt.setInt(2, seq++);
				stmt.setInt(3, contact.getType());
				SQLWrappers.setChoppedString(stmt, 4, contact.getEmail(), "PartnerContact.Email");
				stmt.executeUpdate();
			}
			// Each statement is released before the next is prepared; finally releases whichever
			// one is current when a step fails.
			SQLStatements.releaseStatement(stmt);

			stmt = SQLStatements.prepareStatement(conn, "profile.extid.insert");
			seq = 0;
			for (Enumeration e = profile.getExternalIDs(); e.hasMoreElements();) {
				ID id = (ID) e.nextElement();
				SQLWrappers.setCharString(stmt, 1, partnerID);
				stmt.setInt(2, seq++);
				stmt.setInt(3, id.getIDType());
				SQLWrappers.setString(stmt, 4, id.getIDKey());
				stmt.executeUpdate();
			}
			SQLStatements.releaseStatement(stmt);

			stmt = SQLStatements.prepareStatement(conn, "profile.destination.insert");
			seq = 0;
			for (Enumeration e = profile.getDestinations(); e.hasMoreElements();) {
				Destination dest = (Destination) e.nextElement();
				// Each destination gets a fresh id from Counter, which also builds its password
				// handle, so the stored password and the row are tied by that id.
				String destID = Counter.next();
				String password = null;
				if (dest.getPassword() != null) {
					PasswordHelper.storePassword(PasswordHelper.createProfileDestinationHandle(destID), dest.getPassword());
					// The password is stored before the row is inserted; the row's password column
					// gets only the indicator, and a destination without a password gets null
					// there.
					password = PasswordHelper.STORED_PW_INDICATOR;
				}
				SQLWrappers.setCharString(stmt, 1, destID);
				SQLWrappers.setCharString(stmt, 2, partnerID);
				stmt.setInt(3, seq++);
				SQLWrappers.setString(stmt, 4, dest.getProtocol());
				SQLWrappers.setString(stmt, 5, dest.getHost());
				SQLWrappers.setString(stmt, 6, dest.getPort());
				SQLWrappers.setString(stmt, 7, dest.getUser());
				SQLWrappers.setString(stmt, 8, password);
				SQLWrappers.setBoolean(stmt, 9, dest.isPrimary());
				stmt.executeUpdate();
			}
		} catch (PasswordManagerException e) {
			// A password store failure reaches the caller as SQLException, with the original kept
			// as cause.
			throw new SQLException(e.getMessage(), e);
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
}
