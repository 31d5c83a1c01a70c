package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.Profile;
import com.wm.data.IData;

import java.util.Hashtable;

/**
 * The datastore side of the import of Trading Networks data.
 */
public class Import
{
	private Import()
	{
	}

	/**
	 * Imports data, as com.wm.app.tn.data.Import does, without simulation and
	 * without a version check.
	 */
	public static IData installData(IData data, boolean dbop, boolean force, String ruleImportOptions, boolean print)
			throws Exception
	{
		return com.wm.app.tn.data.Import.installData(data, dbop, force, ruleImportOptions, print, false, null);
	}

	/**
	 * Checks the version of the imported data against the datastore.
	 */
	public static void installVersion(IData version, boolean print) throws Exception
	{
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Checks the document type against the external id types (id to description).
	 */
	public static void validateTypes(BizDocType type, Hashtable idTypes, boolean sim) throws Exception
	{
		throw new UnsupportedOperationException("gap: 10");
	}

	/**
	 * Registers the delivery services named in the deliveries of the profile.
	 */
	public static void registerDeliveryServicesInfo(Profile profile)
	{
		throw new UnsupportedOperationException("gap: 10");
	}
}
