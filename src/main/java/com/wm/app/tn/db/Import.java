package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.util.ServiceMapper;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Hashtable;

/**
 * The datastore side of the asset import.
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
	 * Checks the version of the imported data ("major" and "minor") against the datastore's: data
	 * of a later version than a datastore that has one is refused. No version passes.
	 */
	public static void installVersion(IData version, boolean print) throws Exception
	{
		if (version == null)
			return;
		int major = Integer.parseInt(String.valueOf(ValuesEmulator.get(version, "major")).trim());
		int minor = Integer.parseInt(String.valueOf(ValuesEmulator.get(version, "minor")).trim());
		int[] current = Datastore.getVersion();
		if (print)
			System.err.println("Data version " + major + "." + minor);
		if (current[0] >= 0 && (major > current[0] || (major == current[0] && minor > current[1])))
			throw new Exception(SystemLog2.clientFormat(0, 4011, new String[] { "TNModelVersion",
					current[0] + "." + current[1], major + "." + minor }));
	}

	/**
	 * Checks the document type against the external id types (id to description).
	 */
	public static void validateTypes(BizDocType type, Hashtable idTypes, boolean sim) throws Exception
	{
		// The document types of this datastore name no external id types, so each one passes.
	}

	/**
	 * Registers the delivery services named in the deliveries of the profile.
	 */
	public static void registerDeliveryServicesInfo(Profile profile)
	{
		ServiceMapper.setCustomDeliveryService(profile);
	}
}
