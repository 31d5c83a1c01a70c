package com.wm.app.tn.data;

import com.wm.data.IData;

/**
 * Picks assets out of import data, to import or export only some of them.
 */
public class AssetManager {

	/**
	 * The part of the import data that the filters select.
	 *
	 * @param filters one a kind of asset: {assetType, all ("true" for every asset of the kind) or ids}
	 */
	public static IData createPartialData(IData data, IData[] filters) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the binary types with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterBinaryTypes(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the contact types with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterContactTypes(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the external id types with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterExternalIds(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the field groups with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterFieldGroupData(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the profile groups with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterProfileGroupData(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the field definitions with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterFieldDefs(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the partner profiles with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterPartners(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the queues with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterQueues(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the document attributes with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterAttributes(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the document types with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterDocTypes(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the processing rules with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterRules(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the TPAs with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterTPAs(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the data level security rules with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterDls(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the functional permissions with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterFPs(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Copies the archive schedules with the given ids from the import data into out.
	 *
	 * @param dependencies what the assets depend on, or null
	 */
	public static void filterArchiveSchedules(IData data, IData out, String[] ids, IData dependencies) {
		throw new UnsupportedOperationException("gap: 10");
	}
}
