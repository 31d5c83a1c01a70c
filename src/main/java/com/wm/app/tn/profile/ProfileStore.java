package com.wm.app.tn.profile;

import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.ProfileCacheOps;
import com.wm.app.tn.db.ProfileGroupOps;
import com.wm.app.tn.db.ProfileIDOps;
import com.wm.app.tn.db.ProfileInsertOps;
import com.wm.app.tn.db.ProfileOps;
import com.wm.app.tn.db.ProfileSummaryOps;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.err.SystemLog2;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The partner profile store: profiles and their summaries, read from the database and kept in
 * caches, and the writes that keep both in step. The summary cache holds every partner, deleted
 * ones included, with the partner ID of the enterprise profile; the ID map holds the external IDs
 * of the live partners (ID type + ":" + external ID to partner ID). Both are read on first use
 * and again by refreshSummaries and refreshIDMap; full profiles are cached by ProfileCacheOps.
 */
public class ProfileStore {

	private static ProfileStore store;

	private Hashtable<String, ProfileSummary> summaries;
	private Hashtable<String, String> idMap;
	private String myID;

	private ProfileStore() {
	}

	/**
	 * The store, initialized on first use.
	 */
	public static synchronized ProfileStore getProfileStore() throws ProfileStoreException {
		if (store == null) {
			ProfileStore s = new ProfileStore();
			s.loadSummaries();
			s.loadIDMap();
			store = s;
		}
		return store;
	}

	/**
	 * As getProfileStore(), but a failure is logged instead of thrown, and null returned.
	 */
	public static ProfileStore quietGetProfileStore() {
		try {
			return getProfileStore();
		} catch (ProfileStoreException e) {
			SystemLog2.logError(e);
			return null;
		}
	}

	/**
	 * The partner ID of the enterprise (hub) profile, or null when none is defined.
	 */
	public static String getMyID() {
		ProfileStore s = quietGetProfileStore();
		return s == null ? null : s.myID;
	}

	/**
	 * The ID type used for a partner's default external ID: the system property
	 * tn.profile.defaultIDType, 1 when unset.
	 */
	public static int getDefaultIDType() {
		return Integer.getInteger("tn.profile.defaultIDType", 1).intValue();
	}

	/**
	 * The full profile of a partner, or null when there is none.
	 */
	public static Profile getProfile(String partnerID) throws ProfileStoreException {
		if (partnerID == null)
			return null;
		Profile profile = ProfileCacheOps.getProfile(partnerID);
		if (profile == null) {
			try {
				profile = ProfileOps.getProfile(partnerID);
			} catch (SQLException e) {
				throw new ProfileStoreException(e.getLocalizedMessage(), e);
			}
			if (profile != null)
				ProfileCacheOps.putProfile(profile);
		}
		return profile;
	}

	/**
	 * The summary of a partner, or null when there is none. One missing from the cache is read
	 * from the database and cached.
	 */
	public static ProfileSummary getProfileSummary(String partnerID) throws ProfileStoreException {
		ProfileStore s = getProfileStore();
		if (partnerID == null)
			return null;
		ProfileSummary summary = s.summaries.get(partnerID);
		if (summary == null) {
			try {
				summary = ProfileSummaryOps.getSummary(partnerID);
			} catch (SQLException e) {
				throw new ProfileStoreException(e.getLocalizedMessage(), e);
			}
			if (summary != null)
				s.summaries.put(partnerID, summary);
		}
		return summary;
	}

	/**
	 * The summary of a partner from the summary cache, or null when there is none.
	 */
	public static ProfileSummary getProfileSummaryFromCache(String partnerID) throws ProfileStoreException {
		ProfileStore s = getProfileStore();
		return partnerID == null ? null : s.summaries.get(partnerID);
	}

	/**
	 * The summary of the partner with this display name, deleted ones included, or null. A live
	 * partner comes before a deleted one; a failure is logged and gives null.
	 */
	public static ProfileSummary getProfileSummaryByName(String displayName) {
		try {
			return ProfileSummaryOps.getSummaryByName(displayName);
		} catch (SQLException e) {
			SystemLog2.logError(e);
			return null;
		}
	}

	/**
	 * The summary of the partner with this display name from the summary cache, or null. A live
	 * partner comes before a deleted one.
	 */
	public static ProfileSummary getProfileSummaryByNameFromCache(String displayName) {
		ProfileStore s = quietGetProfileStore();
		if (s == null || displayName == null)
			return null;
		ProfileSummary found = null;
		for (Enumeration<ProfileSummary> e = s.summaries.elements(); e.hasMoreElements();) {
			ProfileSummary summary = e.nextElement();
			if (displayName.equals(summary.getDisplayName())) {
				if (!summary.isDeleted())
					return summary;
				found = summary;
			}
		}
		return found;
	}

	/**
	 * The partner's contacts of the given contact type, as a Vector of Contact; empty when none,
	 * also for an unknown partner or contact type.
	 */
	public static Vector getPartnerContacts(String partnerID, String contactType) throws ProfileStoreException {
		Vector<Contact> contacts = new Vector<Contact>();
		Integer type;
		try {
			type = (Integer) LookupStore.getContactTypes().get(contactType);
		} catch (LookupStoreException e) {
			throw new ProfileStoreException(e.getLocalizedMessage(), e);
		}
		Profile profile = getProfile(partnerID);
		if (type == null || profile == null)
			return contacts;
		for (Enumeration e = profile.getContacts(); e.hasMoreElements();) {
			Contact contact = (Contact) e.nextElement();
			if (contact.getType() == type.intValue())
				contacts.add(contact);
		}
		return contacts;
	}

	/**
	 * Reloads the summary cache, and the enterprise partner ID, from the database. A failure is
	 * logged and keeps the cache.
	 */
	public static synchronized void refreshSummaries() {
		try {
			if (store == null)
				getProfileStore();
			else
				store.loadSummaries();
		} catch (ProfileStoreException e) {
			SystemLog2.logError(e);
		}
	}

	/**
	 * Reloads the cache of external IDs to partner IDs from the database. A failure is logged and
	 * keeps the cache.
	 */
	public static synchronized void refreshIDMap() {
		try {
			if (store == null)
				getProfileStore();
			else
				store.loadIDMap();
		} catch (ProfileStoreException e) {
			SystemLog2.logError(e);
		}
	}

	/**
	 * Deletes a partner's profile on the given connection, without committing: the partner is
	 * marked deleted and loses its contacts, IDs, destinations and profile groups. deleteUsers
	 * also deletes the server accounts of its users that belong to no other partner (their rows
	 * stay for ProfileUserOps); deleteData also removes its extended field values and binaries.
	 */
	public static void deleteProfile(String partnerID, boolean deleteUsers, boolean deleteData, Connection conn)
		throws ProfileStoreException {
		try {
			if (deleteUsers) {
				String[] orphans = ProfileUserOps.getOrphanUsersForPartner(partnerID);
				for (int i = 0; orphans != null && i < orphans.length; i++)
					UserManager.deleteUser(orphans[i]);
			}
			ProfileOps.deleteProfile(conn, partnerID, deleteData);
		} catch (SQLException e) {
			throw new ProfileStoreException(e.getLocalizedMessage(), e);
		} finally {
			ProfileCacheOps.removeFromProfiles(partnerID);
		}
	}

	/**
	 * Writes a profile in place of the deleted profile with the same partner ID, on the given
	 * connection, without committing. The profile's users are recorded again, and the profile groups
	 * are replaced when the profile gives them.
	 */
	public static void updateDeletedProfile(Profile profile, Connection conn) throws ProfileStoreException {
		String partnerID = profile.getCorporation().getPartnerID();
		try {
			ProfileOps.updatePartner(conn, profile.getCorporation());
			ProfileOps.deleteParts(conn, partnerID);
			ProfileInsertOps.insertParts(conn, profile);
			for (Enumeration e = profile.getUsers(); e.hasMoreElements();)
				ProfileUserOps.insertUser(partnerID, (String) e.nextElement(), true);
			Vector<String> groups = profile.getProfileGroupVector();
			if (groups != null) {
				ProfileGroupOps.deleteProfileGroups(conn, partnerID);
				for (String group : groups)
					ProfileGroupOps.addProfileGroup(conn, partnerID, group);
			}
		} catch (SQLException e) {
			throw new ProfileStoreException(e.getLocalizedMessage(), e);
		} finally {
			ProfileCacheOps.removeFromProfiles(partnerID);
		}
	}

	/**
	 * Replaces the partner's profile groups with the given group IDs.
	 */
	public static void updateProfileGroups(String partnerID, String[] groupIDs) throws ProfileStoreException {
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			ProfileGroupOps.deleteProfileGroups(conn, partnerID);
			for (int i = 0; groupIDs != null && i < groupIDs.length; i++)
				ProfileGroupOps.addProfileGroup(conn, partnerID, groupIDs[i]);
			conn.commit();
		} catch (SQLException e) {
			SQLWrappers.rollback(conn);
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(e.getLocalizedMessage(), e);
		} finally {
			release(conn);
			ProfileCacheOps.removeFromProfiles(partnerID);
		}
	}

	/**
	 * Replaces the partner's binary of the given binary type; null removes it.
	 */
	public static void updatePartnerBinary(String partnerID, int binaryType, byte[] data) throws ProfileStoreException {
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			ProfileOps.deletePartnerBinary(conn, partnerID, binaryType);
			if (data != null)
				ProfileOps.insertPartnerBinary(conn, partnerID, binaryType, data);
			conn.commit();
		} catch (SQLException e) {
			SQLWrappers.rollback(conn);
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(e.getLocalizedMessage(), e);
		} finally {
			release(conn);
		}
	}

	/**
	 * Adds a binary of the given binary type to the partner.
	 */
	public static void addPartnerBinary(String partnerID, int binaryType, byte[] data) throws ProfileStoreException {
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			ProfileOps.insertPartnerBinary(conn, partnerID, binaryType, data);
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new ProfileStoreException(e.getLocalizedMessage(), e);
		} finally {
			release(conn);
		}
	}

	private void loadSummaries() throws ProfileStoreException {
		try {
			Hashtable<String, ProfileSummary> all = ProfileSummaryOps.getSummaries();
			String id = ProfileSummaryOps.getMyID();
			summaries = all;
			myID = id;
		} catch (SQLException e) {
			throw new ProfileStoreException(e.getLocalizedMessage(), e);
		}
	}

	private void loadIDMap() throws ProfileStoreException {
		try {
			idMap = ProfileIDOps.getIDMap();
		} catch (SQLException e) {
			throw new ProfileStoreException(e.getLocalizedMessage(), e);
		}
	}

	private static void release(Connection conn) {
		if (conn != null) {
			SQLWrappers.setAutoCommit(conn, true);
			Datastore.releaseConnection(conn);
		}
	}
}
