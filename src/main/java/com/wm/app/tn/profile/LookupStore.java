package com.wm.app.tn.profile;

import com.wm.data.IData;

import java.util.Hashtable;

/**
 * The profile lookup tables, read from the database and cached: external ID types, contact
 * types, binary types, field groups and profile groups.
 */
public class LookupStore {

	/**
	 * External ID type name to its Integer key.
	 */
	public static Hashtable getExternalIDTypes() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Contact type name to its Integer key.
	 */
	public static Hashtable getContactTypes() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Binary type name to its Integer key.
	 */
	public static Hashtable getBinaryTypes() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Field group name to its Short key.
	 */
	public static Hashtable getFieldGroups() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Profile group name to its String ID.
	 */
	public static Hashtable getProfileGroups() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The name of a profile group, or null for an unknown ID.
	 */
	public static String getProfileGroupName(String groupID) throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Reloads every lookup table.
	 */
	public static void forceRefresh() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	public static void forceIDTypeRefresh() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	public static void forceContactTypeRefresh() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	public static void forceBinaryTypeRefresh() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	public static void forceFieldGrpRefresh() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	public static void forceProfileGroupRefresh() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Registers the EDI ID type descriptions sent by a cluster peer.
	 */
	public static void registerEDIIDTypeDescriptions(IData descriptions) throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	public static void deRegisterEDIIDTypeDescriptions() throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Applies a lookup attribute change sent by a cluster peer.
	 */
	public static void clusterSyncForAttrChange(IData change) throws LookupStoreException {
		throw new UnsupportedOperationException("gap: 5");
	}
}
