package com.wm.app.tn.profile;

import com.wm.app.tn.db.Lookup;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The profile lookup tables, read from the database and cached: external ID types, contact
 * types, binary types, field groups and profile groups. Each table is read on first use and
 * again by its force...Refresh method.
 */
public class LookupStore {

	private static Hashtable<String, Integer> idTypes;
	private static Hashtable<String, Integer> contactTypes;
	private static Hashtable<String, Integer> binaryTypes;
	private static Hashtable<String, Short> fieldGroups;
	private static Hashtable<String, String> profileGroups;
	// the EDI ID type descriptions registered by registerEDIIDTypeDescriptions, or null
	private static Hashtable<String, Integer> ediIDTypes;

	/**
	 * External ID type name to its Integer key, the registered EDI ID types included.
	 */
	public static synchronized Hashtable getExternalIDTypes() throws LookupStoreException {
		if (idTypes == null)
			forceIDTypeRefresh();
		if (ediIDTypes == null)
			return idTypes;
		Hashtable<String, Integer> all = new Hashtable<String, Integer>(idTypes);
		all.putAll(ediIDTypes);
		return all;
	}

	/**
	 * Contact type name to its Integer key.
	 */
	public static synchronized Hashtable getContactTypes() throws LookupStoreException {
		if (contactTypes == null)
			forceContactTypeRefresh();
		return contactTypes;
	}

	/**
	 * Binary type name to its Integer key.
	 */
	public static synchronized Hashtable getBinaryTypes() throws LookupStoreException {
		if (binaryTypes == null)
			forceBinaryTypeRefresh();
		return binaryTypes;
	}

	/**
	 * Field group name to its Short key.
	 */
	public static synchronized Hashtable getFieldGroups() throws LookupStoreException {
		if (fieldGroups == null)
			forceFieldGrpRefresh();
		return fieldGroups;
	}

	/**
	 * Profile group name to its String ID.
	 */
	public static synchronized Hashtable getProfileGroups() throws LookupStoreException {
		if (profileGroups == null)
			forceProfileGroupRefresh();
		return profileGroups;
	}

	/**
	 * The name of a profile group, or null for an unknown ID.
	 */
	public static synchronized String getProfileGroupName(String groupID) throws LookupStoreException {
		if (groupID == null)
			return null;
		Hashtable<String, String> groups = getProfileGroups();
		for (Enumeration<String> e = groups.keys(); e.hasMoreElements();) {
			String name = e.nextElement();
			if (groupID.equals(groups.get(name)))
				return name;
		}
		return null;
	}

	/**
	 * Reloads every lookup table.
	 */
	public static synchronized void forceRefresh() throws LookupStoreException {
		forceIDTypeRefresh();
		forceContactTypeRefresh();
		forceBinaryTypeRefresh();
		forceFieldGrpRefresh();
		forceProfileGroupRefresh();
	}

	public static synchronized void forceIDTypeRefresh() throws LookupStoreException {
		try {
			idTypes = Lookup.getLookupTypes(1);
		} catch (SQLException e) {
			throw new LookupStoreException(e.getLocalizedMessage(), e);
		}
	}

	public static synchronized void forceContactTypeRefresh() throws LookupStoreException {
		try {
			contactTypes = Lookup.getLookupTypes(0);
		} catch (SQLException e) {
			throw new LookupStoreException(e.getLocalizedMessage(), e);
		}
	}

	public static synchronized void forceBinaryTypeRefresh() throws LookupStoreException {
		try {
			binaryTypes = Lookup.getLookupTypes(2);
		} catch (SQLException e) {
			throw new LookupStoreException(e.getLocalizedMessage(), e);
		}
	}

	public static synchronized void forceFieldGrpRefresh() throws LookupStoreException {
		try {
			fieldGroups = Lookup.getFieldGroups();
		} catch (SQLException e) {
			throw new LookupStoreException(e.getLocalizedMessage(), e);
		}
	}

	public static synchronized void forceProfileGroupRefresh() throws LookupStoreException {
		try {
			profileGroups = Lookup.getProfileGroups();
		} catch (SQLException e) {
			throw new LookupStoreException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Registers the EDI ID type descriptions sent by a cluster peer: each entry is a description
	 * and its Integer key, added to the external ID types until deRegisterEDIIDTypeDescriptions.
	 */
	public static synchronized void registerEDIIDTypeDescriptions(IData descriptions) throws LookupStoreException {
		Hashtable<String, Integer> edi = new Hashtable<String, Integer>();
		IDataCursor cur = descriptions.getCursor();
		while (cur.next()) {
			edi.put(cur.getKey(), (Integer) cur.getValue());
		}
		cur.destroy();
		ediIDTypes = edi;
	}

	public static synchronized void deRegisterEDIIDTypeDescriptions() throws LookupStoreException {
		ediIDTypes = null;
	}

	/**
	 * Applies a lookup attribute change sent by a cluster peer: every table is read again.
	 */
	public static void clusterSyncForAttrChange(IData change) throws LookupStoreException {
		forceRefresh();
	}
}
