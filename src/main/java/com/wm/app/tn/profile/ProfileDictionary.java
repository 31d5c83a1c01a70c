package com.wm.app.tn.profile;

import com.wm.data.IData;

/**
 * The definitions of the standard and extended profile fields, read from the database and cached.
 */
public class ProfileDictionary {

	/**
	 * Loads the dictionary from the database, replacing the cached one.
	 */
	public static void init() throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The dictionary, loaded on first use.
	 */
	public static ProfileDictionary getProfileDictionary() throws ProfileStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * As getProfileDictionary(), but a failure is logged instead of thrown, and null returned.
	 */
	public static ProfileDictionary quietGetProfileDictionary() {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The definition with this field ID, or null.
	 */
	public ProfileFieldMetaData getFieldDefinition(String fieldID) {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The extended field definition with this key ("Group-ID:" + group ID + field name), or null.
	 */
	public ProfileFieldMetaData getExtendedFieldDefinition(String key) {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The extended field definition with this field name in the named field group, or null.
	 */
	public ProfileFieldMetaData getExtendedFieldDefinitionByGrpName(String groupName, String fieldName) {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The standard field definition stored in this table and column, or null.
	 */
	public ProfileFieldMetaData getStandardFieldDefinition(String table, String column) {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Applies an extended field definition change sent by a cluster peer.
	 */
	public void clusterSyncForExtendedFieldChange(IData change) {
		throw new UnsupportedOperationException("gap: 5");
	}
}
