package com.wm.app.tn.profile;

import com.wm.app.tn.db.ProfileFldDefOps;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The definitions of the standard and extended profile fields, read from the database and cached.
 */
public class ProfileDictionary {

	private static ProfileDictionary dictionary;

	private final Map<String, ProfileFieldMetaData> byID = new HashMap<String, ProfileFieldMetaData>();
	// "Group-ID:" + group ID + field name, extended fields only
	private final Map<String, ProfileFieldMetaData> byGroupID = new HashMap<String, ProfileFieldMetaData>();
	// group name + ":" + field name, extended fields only
	private final Map<String, ProfileFieldMetaData> byGroupName = new HashMap<String, ProfileFieldMetaData>();
	// table + "." + column, standard fields only
	private final Map<String, ProfileFieldMetaData> byColumn = new HashMap<String, ProfileFieldMetaData>();

	private ProfileDictionary() {
	}

	/**
	 * Loads the dictionary from the database, replacing the cached one.
	 */
	public static void init() throws ProfileStoreException {
		ProfileDictionary dict = new ProfileDictionary();
		try {
			for (ProfileFieldMetaData field : ProfileFldDefOps.getFieldDefinitions()) {
				dict.byID.put(field.getFieldID(), field);
				if (field.getTable() == null && field.getColumn() == null) {
					dict.byGroupID.put("Group-ID:" + field.getGroupID() + field.getFieldName(), field);
					dict.byGroupName.put(field.getGroupName() + ":" + field.getFieldName(), field);
				} else {
					dict.byColumn.put(field.getTable() + "." + field.getColumn(), field);
				}
			}
		} catch (SQLException e) {
			throw new ProfileStoreException(e.getLocalizedMessage(), e);
		}
		synchronized (ProfileDictionary.class) {
			dictionary = dict;
		}
	}

	/**
	 * The dictionary, loaded on first use.
	 */
	public static ProfileDictionary getProfileDictionary() throws ProfileStoreException {
		synchronized (ProfileDictionary.class) {
			if (dictionary != null)
				return dictionary;
		}
		init();
		synchronized (ProfileDictionary.class) {
			return dictionary;
		}
	}

	/**
	 * As getProfileDictionary(), but a failure is logged instead of thrown, and null returned.
	 */
	public static ProfileDictionary quietGetProfileDictionary() {
		try {
			return getProfileDictionary();
		} catch (ProfileStoreException e) {
			SystemLog2.logError(e);
			return null;
		}
	}

	/**
	 * The definition with this field ID, or null.
	 */
	public ProfileFieldMetaData getFieldDefinition(String fieldID) {
		return byID.get(fieldID);
	}

	/**
	 * The extended field definition with this key ("Group-ID:" + group ID + field name), or null.
	 */
	public ProfileFieldMetaData getExtendedFieldDefinition(String key) {
		return byGroupID.get(key);
	}

	/**
	 * The extended field definition with this field name in the named field group, or null.
	 */
	public ProfileFieldMetaData getExtendedFieldDefinitionByGrpName(String groupName, String fieldName) {
		return byGroupName.get(groupName + ":" + fieldName);
	}

	/**
	 * The standard field definition stored in this table and column, or null.
	 */
	public ProfileFieldMetaData getStandardFieldDefinition(String table, String column) {
		return byColumn.get(table + "." + column);
	}

	/**
	 * Applies an extended field definition change sent by a cluster peer: the dictionary is read
	 * again; a failure is logged.
	 */
	public void clusterSyncForExtendedFieldChange(IData change) {
		try {
			init();
		} catch (ProfileStoreException e) {
			SystemLog2.logError(e);
		}
	}
}
