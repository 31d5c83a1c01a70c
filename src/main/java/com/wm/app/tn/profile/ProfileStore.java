package com.wm.app.tn.profile;

import java.sql.Connection;
import java.util.Vector;

/**
 * The partner profile store: profiles and their summaries, read from the database and kept in
 * caches, and the writes that keep both in step.
 */
public class ProfileStore {

	/**
	 * The store, initialized on first use.
	 */
	public static ProfileStore getProfileStore() throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * As getProfileStore(), but a failure is logged instead of thrown, and null returned.
	 */
	public static ProfileStore quietGetProfileStore() {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The partner ID of the enterprise (hub) profile, or null when none is defined.
	 */
	public static String getMyID() {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The ID type used for a partner's default external ID.
	 */
	public static int getDefaultIDType() {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The full profile of a partner, or null when there is none.
	 */
	public static Profile getProfile(String partnerID) throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The summary of a partner, or null when there is none.
	 */
	public static ProfileSummary getProfileSummary(String partnerID) throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The summary of a partner from the summary cache, or null when there is none.
	 */
	public static ProfileSummary getProfileSummaryFromCache(String partnerID) throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The summary of the partner with this display name, deleted ones included, or null.
	 */
	public static ProfileSummary getProfileSummaryByName(String displayName) {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The summary of the partner with this display name from the summary cache, or null.
	 */
	public static ProfileSummary getProfileSummaryByNameFromCache(String displayName) {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The partner's contacts of the given contact type, as a Vector of Contact; empty when none.
	 */
	public static Vector getPartnerContacts(String partnerID, String contactType) throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Reloads the summary cache from the database.
	 */
	public static void refreshSummaries() {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Reloads the cache of external IDs to partner IDs from the database.
	 */
	public static void refreshIDMap() {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Deletes a partner's profile on the given connection, without committing.
	 */
	public static void deleteProfile(String partnerID, boolean deleteUsers, boolean deleteData, Connection conn)
		throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Writes a profile in place of the deleted profile with the same partner ID, on the given
	 * connection, without committing.
	 */
	public static void updateDeletedProfile(Profile profile, Connection conn) throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Replaces the partner's profile groups with the given group IDs.
	 */
	public static void updateProfileGroups(String partnerID, String[] groupIDs) throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Replaces the partner's binary of the given binary type; null removes it.
	 */
	public static void updatePartnerBinary(String partnerID, int binaryType, byte[] data) throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Adds a binary of the given binary type to the partner.
	 */
	public static void addPartnerBinary(String partnerID, int binaryType, byte[] data) throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}
}
