package com.wm.app.tn.data;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Lookup;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.LookupStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.text.Strings;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class Import
{
	public enum ImportMessageSeverity { 
		INFO("info"),
		WARNING("warning"), 
		ERROR("error");
		
		private final String label;
		
		private ImportMessageSeverity(String label){
			this.label = label;
		}
		
		/**
		 * The lowercase label is what appears in import messages.
		 */
		public String toString(){
			return this.label;
		}
	};
	
	public enum ImportMessageStatus { 
		ADDED("added"), 
		UPDATED("updated"), 
		SKIPPED("skipped"), 
		MISSING_DEPENDENCY("missing-dependency"), 
		CONFLICT("conflict"), 
		CRITICAL("critical"),
		IGNORED("ignored");
		
		private final String label;
		
		private ImportMessageStatus(String label){
			this.label = label;
		}
		
		public String toString(){
			return this.label;
		}
	};
	
	

	/** 
	 * Tables to maintain the simulated values in memory
	 */
	private static Hashtable<String, BizDocAttribute> simulatedAttributesCache = null;
	private static Hashtable<String, BizDocType> simulatedDocTypesCache = null;
	private static Hashtable<String, String> dlsSimulatedDocTypesCache = null;
	private static Hashtable<Integer, String> simulatedExtIdtypesCache = null;
	private static Hashtable<Integer, String> simulatedContactTypesCache = null;
	private static Hashtable<Integer, String> simulatedBinaryTypesCache = null;
	private static Hashtable<String, Integer> revSimulatedBinaryTypesCache = null;
	private static Hashtable<String, Integer> revSimulatedContactTypesCache = null;
	private static Hashtable<String, Integer> revSimulatedExtIdtypesCache = null;
	
	
	
	/**
	 * Install an IData object of BizDocAttributes.
	 *
	 * @param	data
	 *		The IData object.
	 * @param	dbop
	 *		Do database operation.
	 * @param	force
	 *		Force an update of existing entries.
	 * @param	print
	 *		Print results to console.
	 * @param	acdlAssets
	 * 		ACDL asset object list.
	 */
	public static void installAttributes(IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim, List<AcdlAsset> acdlAssets)
	throws Exception
	{
		if (data == null)
			return;

		if (print)
			print("\nATTRIBUTES\n");
		IDataCursor c = data.getCursor();
		String aid = null;
		String aName = null;
		Enumeration systemAttributes = null;
		String replacedID = null;

		// loop...
		nextAttribute:
		while (c.next())
		{
			try
			{
				// reset iteration...
				replacedID = null;

				// key to attrib
				aid = c.getKey();
				
				BizDocAttribute attrib = (BizDocAttribute) c.getValue();
				aName = attrib.getName();

				List<AcdlAssetProperty> properties = null;

				if(acdlAssets != null && acdlAssets.size() > 0){
					// grab property details
					for(AcdlAsset acdlAsset : acdlAssets)
					{
						if(attrib.getName().equals(acdlAsset.getDisplayName())){
							properties = acdlAsset.getProperties();
							break;
						}
					}

					if(properties != null && properties.size() > 0){
						for(AcdlAssetProperty property : properties)
						{
							// The status value must be exactly "enabled" or "disabled" after
							// trimming. Any other value, including null, marks the whole attribute
							// CRITICAL and skips it. Only the first value of the property is read.
							if(property.getName().equals("Document Attribute Status")){

								boolean isEnabled = true;
								String status = (String) property.getValues().get(0);

								if (status != null && (status.trim().equals("enabled") || status.trim().equals("disabled")))
								{
									if(status.trim().equalsIgnoreCase("disabled")){
										isEnabled = false;
									}

									// A "disabled" status imports the attribute with its deleted
									// flag set; it is not dropped.
									attrib.setDeleted(!isEnabled);
									// This continues the property loop, not the attribute loop. A
									// valid status only sets the deleted flag, and the attribute
									// still goes on to be inserted or updated.
									continue;
								}
								else
								{
									ExtendedImportMessage message = createImportMessage("documentattribute", attrib.getId(), attrib.getName(), DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2,1177), null, print);
									response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
									continue nextAttribute;
								}
							}
						}
					}
				}

				// database operation...
				if (dbop)
				{
					// check for existing attrib
					BizDocAttribute existing = null;

					// A system attribute counts as existing only when its id is in the predefined
					// list. It is never matched by name, so replacedID stays null for it.
					if (attrib.isSystem())
					{
						// check for predefs
						if (systemAttributes == null)
							systemAttributes = BizDocAttributeStore.listSystemAttributes();
						while (systemAttributes.hasMoreElements())
						{
							Object sinf = systemAttributes.nextElement();
							if (sinf.equals(attrib.getId()))
							{
								existing = attrib;
								break;
							}
						}
					}
					else
					{
						// In simulation the cache is checked before the store, so entries
						// simulated earlier in the run count as existing. The simulated caches
						// start null, so they must be created before any call with sim set.
						if (sim) {
							existing =  simulatedAttributesCache.get(attrib.getId());
							if (existing == null) {
								existing = BizDocAttributeStore.get(attrib.getId(), true);
							}
						} else {
							existing = (BizDocAttribute) BizDocAttributeStore.get(attrib.getId(), true);
						}

						// A non-system attribute found only by name takes over the existing id, so
						// the update hits the stored row instead of inserting a duplicate.
						// replacedID keeps the imported id for reporting.
						if (existing == null)
						{
							existing = BizDocAttributeStore.getByName(attrib.getName(), true);

							// if found by name, replace the imported id with the existing id
							if (existing != null)
							{
								replacedID = attrib.getId();
								attrib.setId(existing.getId());
							}
						}
					}

					// check if imported should be inserted/updated/ignored
			        if (existing == null)
			        {
			        	if (sim) {
			        		// Add the attrib as a new one to the cache
			        		simulatedAttributesCache.put(attrib.getId(), attrib);
			        	} else {
			        		// insert
			        		if (print)
			        			print("INSERTING " + attrib.getId() + " (" + attrib.getName() + ")");
			        		BizDocAttributeStore.insert(attrib);

			        		DeployActivityLogLogger.logActivityLogEntry("Document Attribute", "INSERT", null, null, null, attrib.toString());
			        	}

			        	ExtendedImportMessage message = createImportMessage("documentattribute", attrib.getId(), attrib.getName(), DataConstants.IMPORT_MSG_INSERT, print);	
						response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
			        }
			        else if (force)
			        {
			        	String id = attrib.getId();
			        	// In cloud mode the update message reports the imported id rather than the
			        	// id it was mapped onto.
			        	if(ServerManager.isCloudMode() && !Strings.isEmpty(replacedID)){
			        		id = replacedID;
			        	}

			        	if (sim) {
			         		// Update the attrib in the cache
			         		simulatedAttributesCache.put(attrib.getId(), attrib);
			         	} else {
			        		// update
			        		if (print)
			        			print("UPDATING  " + attrib.getId() + " (" + attrib.getName() + ")");
			        		BizDocAttributeStore.update(attrib);

			        		ActivityLogLogger_UpdateOps.logBizDocAttribUpdate(existing, attrib, "Asset Deployment");
			        	}

			        	ExtendedImportMessage message = createImportMessage("documentattribute", id, attrib.getName(), DataConstants.IMPORT_MSG_UPDATE, print);	
						response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
			        }
			        else
			        {
			        	ExtendedImportMessage message = createImportMessage("documentattribute", attrib.getId(), attrib.getName(), DataConstants.IMPORT_MSG_WARNING, 1160, print);	
						response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
			        }
				}
				else
				{
					// only display values
					if (print)
						print("- " + attrib.getId() + " (" + attrib.getName() + ")");
				}
			}
			catch (Throwable t)
			{
				ExtendedImportMessage message = createImportMessage("documentattribute", aid, aName, DataConstants.IMPORT_MSG_ERROR, null, t, print);	
				response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
			}
		}
		
		c.destroy();
	}

	/**
	 * Install an IData object of BizDocTypes.
	 *
	 * @param	data
	 *		The IData object.
	 * @param	dbop
	 *		Do database operation.
	 * @param	force
	 *		Force an update of existing entries.
	 * @param	print
	 *		Print results to console.
	 */
	public static void installTypes(IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
	throws Exception
	{
		// Passing no ACDL assets means no status overrides are applied to the types.
		installTypes(data, response, dbop, force, print, sim, null);
	}

	public static void installTypes(IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim, List<AcdlAsset> acdlAssets)
	throws Exception
	{
		if (data == null)
			return;

		if (print)
			print("\nTYPES\n");
		IDataCursor c = data.getCursor();
		String tid = null;
		String typeName = null;
		String replacedID = null;

		// loop...
		nextType:
		while (c.next())
		{
			try
			{
				// reset loop variables
				replacedID = null;
				// The name is cleared each pass, so an error raised before line 360 is reported
				// with a null name rather than the previous type's.
				typeName = null;

				// save id
				tid = c.getKey();

				BizDocType type = (BizDocType) c.getValue();

				List<AcdlAssetProperty> properties = null;

				if(acdlAssets != null && acdlAssets.size() > 0){
					// grab property details
					for(AcdlAsset acdlAsset : acdlAssets)
					{
						if(type.getName().equals(acdlAsset.getDisplayName())){
							properties = acdlAsset.getProperties();
							break;
						}
					}

					if(properties != null && properties.size() > 0){

						for(AcdlAssetProperty property : properties)
						{

							// Same rule as for attributes: the status must be exactly "enabled" or
							// "disabled" after trimming, or the type is reported CRITICAL and
							// skipped. A valid status only sets the deleted flag.
							if(property.getName().equals("Document Type Status")){

								boolean isEnabled = true;
								String status = (String) property.getValues().get(0);

								if (status != null && (status.trim().equals("enabled") || status.trim().equals("disabled")))
								{

									if(status.trim().equalsIgnoreCase("disabled")){
										isEnabled = false;
									}

									type.setDeleted(!isEnabled);
									continue;
								}
								else
								{
									ExtendedImportMessage message = createImportMessage("documenttype", type.getId(), type.getName(), DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2,1177), null, print);	
									response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
									continue nextType;
								}

							}
						}
					}
				}

				typeName = type.getName();

				// database operation...
				if (dbop)
				{
					// lookup id types
					Hashtable idTypes = null;
					idTypes = LookupStore.getExternalIDTypes();

					// validate the type against the id types
					com.wm.app.tn.db.Import.validateTypes(type, idTypes, sim);

					// check for existing type
					BizDocType existing = (BizDocType) BizDocTypeStore.get(type.getId(), true, true);
					if (sim) {
						existing = (BizDocType) simulatedDocTypesCache.get(type.getId());
			            if (existing == null) {
			            	existing = (BizDocType) BizDocTypeStore.get(type.getId(), true, true);
			            }	            	
					} else {
						existing = (BizDocType) BizDocTypeStore.get(type.getId(), true, true);
					}
					if (existing == null)
						{
						existing = (BizDocType) BizDocTypeStore.getByName(type.getName(), true, true);

						// if found by name, replace the imported id with the existing id
						if (existing != null)
						{
							replacedID = type.getId();
							type.setId(existing.getId());
						}
					}

					String id = type.getId();
					if(ServerManager.isCloudMode() && !Strings.isEmpty(replacedID)){
						id = replacedID;
					}

					// validate after the replaced ids are recovered
					if(validateTypeAttributes(type, response, true, print, sim))
					{
						// check if imported should be inserted/updated/ignored
						if (existing == null)
						{
							if (sim) {
								// Add the type as a new one to the cache
								simulatedDocTypesCache.put(type.getId(), type);
								// The name-to-id table is kept in step with the simulated type
								// cache.
								dlsSimulatedDocTypesCache.put(type.getName(), type.getId());
							} else {
								// insert
								BizDocTypeStore.insert(type, null);

								DeployActivityLogLogger.logActivityLogEntry("Document Type", "INSERT", type.getId(), null, null, type.toString());
							}

							ExtendedImportMessage message = createImportMessage("documenttype", type.getId(), type.getName(), DataConstants.IMPORT_MSG_INSERT, print);	
							response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));

						}
						else if (force)
						{
							if (sim) {
								// Update the type in the cache
								simulatedDocTypesCache.put(type.getId(), type);
								dlsSimulatedDocTypesCache.put(type.getName(), type.getId());
							} else {
								// update
								BizDocTypeStore.update(type);

								ActivityLogLogger_UpdateOps.logBizDocTypeUpdate(existing, type, "Asset Deployment");
							}
							ExtendedImportMessage message = createImportMessage("documenttype", id, type.getName(), DataConstants.IMPORT_MSG_UPDATE, print);	
							response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));

						}
						else
						{
							ExtendedImportMessage message = createImportMessage("documenttype", id, type.getName(), DataConstants.IMPORT_MSG_WARNING, 1160, print);	
							response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
						}
					}
				}
				else
				{
					// only display values
					if (print)
						print("- " + type.getId() + " (" + type.getName() + ")");
				}
			}
			catch (Throwable t)
			{
				ExtendedImportMessage message = createImportMessage("documenttype", tid, typeName, DataConstants.IMPORT_MSG_ERROR, null, t, print);	
				response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
			}
		}

		// cleanup
		c.destroy();
		// The refresh reloads the doctype cache with deleted types included. It is skipped in
		// simulation because nothing was written to the store.
		if (!sim)
		{
			// force cache refresh (even if dbop==false)
			IData pipe = IDataFactory.create();
			ValuesEmulator.put(pipe, "refresh", "true");
			ValuesEmulator.put(pipe, "includeDeleted", "true");
			// don't let caching issues blow us up
			try {
				Service.doInvoke("wm.tn.doctype", "list", pipe);
			} catch (Exception e) {
			} 
		}
	}

	/**
	 * Install external IDTypes.
	 *
	 * @param	data
	 *		An IData object to install.
	 * @param	dbop
	 *		Do database operation.
	 * @param	force
	 *		Force an update of existing entries.
	 * @param	print
	 *		Print results to console.
	 */
	public static void installIdTypes(IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
	throws Exception
	{
		installLookupTypes("externalidtype", data, response, dbop, force, print, sim);
	}


	/**
	 * Install IData object of Contact types.
	 *
	 * @param	data	
	 *		The IData object.
	 * @param	dbop
	 *		Do database operation.
	 * @param	force
	 *		Force an update of existing entries.
	 * @param	print
	 *		Print results to console.
	 */
	public static void installContactTypes(IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
	throws Exception
	{
		installLookupTypes("contacttype", data, response, dbop, force, print, sim);
	}
	

	/**
	 * Install IData object of Binary types.
	 *
	 * @param	data	
	 *		The IData object.
	 * @param	dbop
	 *		Do database operation.
	 * @param	force
	 *		Force an update of existing entries.
	 * @param	print
	 *		Print results to console.
	 */
	private static void installBinaryTypes(IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim)
	throws Exception
	{
		installLookupTypes("binarytype", data, response, dbop, force, print, sim);
	}

	/**
	 * Internal usage only. Install Lookup types
	 * @param lookupType
	 * 			Type of lookup being updated : externalidtype/contacttype/binarytype
	 * @param data	
	 *		The IData object.
	 * @param importMessages
	 * 		importMessage List
	 * @param dbop
	 *		Do database operation.
	 * @param force
	 *		Force an update of existing entries.
	 * @param print
	 *		Print results to console.
	 */
	private static void installLookupTypes(String lookupType, IData data, List<ExtendedImportMessage> importMessages, boolean dbop, boolean force, boolean print, boolean sim) throws Exception{

		if (data == null)
			return;

		if (print)
			print("\n "+lookupType+"\n");
		IDataCursor c = data.getCursor();
		Hashtable lookup = null;
		Hashtable revlookup = null;
		String newS = null;
		Integer newI = null;

		// Used only as the asset label in activity log entries. It stays null for an unrecognised
		// lookup type.
		String displayAssetType = null;

		if (lookupType.equals("externalidtype"))
		{
			displayAssetType = "External IDType";
		}
		else if (lookupType.equals("contacttype"))
		{
			displayAssetType = "Contact Type";
		}
		else if (lookupType.equals("binarytype"))
		{
			displayAssetType = "Binary Type";
		}


		try
		{
			if (dbop)
			{
				lookup = getLookupStoreData(lookupType);
				revlookup = reverseHash(lookup);
			}
			// One try surrounds the whole loop. The first failing entry stops all remaining
			// entries and is reported with the last key and id read, which may belong to the
			// previous entry.
			while (c.next())
			{
				// The store tables are only loaded when dbop is set, so lookup and revlookup are
				// null otherwise. They are never touched on that path.
				if (dbop)
				{
					newS = c.getKey();
					newI = (Integer) c.getValue();
					Integer oldI = null;
					String oldS = null;

					if (sim) {

						if ("binarytype".equals(lookupType)) {
							oldS = simulatedBinaryTypesCache.get(newI);	
							oldI = (Integer) revSimulatedBinaryTypesCache.get(newS);
						} else if ("contacttype".equals(lookupType)) {
							// compare keys case-insensitively
							lookup = updateKeysToUpperCase(lookup);

							oldS = simulatedContactTypesCache.get(newI);	
							oldI = revSimulatedContactTypesCache.get(newS);
						} else if ("externalidtype".equals(lookupType)) {
							// compare keys case-insensitively
							lookup = updateKeysToUpperCase(lookup);
							
							oldS = simulatedExtIdtypesCache.get(newI);	
							oldI = revSimulatedExtIdtypesCache.get(newS);
						}

						// Contact type and external id type names are matched case-insensitively
						// against the store, by upper-casing both sides. Binary type names must
						// match exactly.
						if ("externalidtype".equals(lookupType) || "contacttype".equals(lookupType)) {
							if (oldI == null) {
								oldI = (Integer) lookup.get(newS.toUpperCase());
							}							
						} else {
							if (oldI == null) {
								oldI = (Integer) lookup.get(newS);
							}							
						}

						if (oldS == null) {
							oldS = (String) revlookup.get(newI.toString());
						}
					} else {
						if ("externalidtype".equals(lookupType) || "contacttype".equals(lookupType)) {
							// compare keys case-insensitively
							lookup = updateKeysToUpperCase(lookup);

							oldI = (Integer) lookup.get(newS.toUpperCase());
						} else {
							oldI = (Integer) lookup.get(newS);
						}

						// revlookup is keyed by the id's string form, which is why the Integer is
						// converted first.
						oldS = (String) revlookup.get(newI.toString());
					}

					// simple check
					if (oldI == null)
					{
						// A new name whose id is also free is inserted under the imported id. If
						// the id is taken, the else branch asks for a fresh key instead.
						if (oldS == null)
						{
							if (sim) {
								if ("binarytype".equals(lookupType)) {
									simulatedBinaryTypesCache.put(newI, newS);
									revSimulatedBinaryTypesCache.put(newS, newI);
								} else if ("contacttype".equals(lookupType)) {
									simulatedContactTypesCache.put(newI, newS);
									revSimulatedContactTypesCache.put(newS, newI);
								} else if ("externalidtype".equals(lookupType)) {
									simulatedExtIdtypesCache.put(newI, newS);
									revSimulatedExtIdtypesCache.put(newS, newI);
								}
							} else {
								// add new lookup type with the imported key
								newI = addLookupType(lookupType, newI, newS);

								DeployActivityLogLogger.logActivityLogEntry(displayAssetType, "INSERT", null, null, null, "\nDescription: ".concat(newS));
							}

							ExtendedImportMessage message = createImportMessage(lookupType, String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);	
							importMessages.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
						}
						else
						{
							if (sim) {
								if ("binarytype".equals(lookupType)) {
									simulatedBinaryTypesCache.put(newI, newS);
									revSimulatedBinaryTypesCache.put(newS, newI);
								} else if ("contacttype".equals(lookupType)) {
									simulatedContactTypesCache.put(newI, newS);
									revSimulatedContactTypesCache.put(newS, newI);
								} else if ("externalidtype".equals(lookupType)) {
									simulatedExtIdtypesCache.put(newI, newS);
									revSimulatedExtIdtypesCache.put(newS, newI);
								}
							} else {
								// add new lookup type with new key
								newI = addLookupType(lookupType, null, newS);

								DeployActivityLogLogger.logActivityLogEntry(displayAssetType, "INSERT", null, null, null, "\nDescription: ".concat(newS));
							}

							ExtendedImportMessage message = createImportMessage(lookupType, String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);	
							importMessages.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));							
						}
					}
					else
					{
						ExtendedImportMessage message = createImportMessage(lookupType, String.valueOf(newI), newS, DataConstants.IMPORT_MSG_WARNING, 1160, print);	
						importMessages.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
					}
				}
				else
				{
					// only display values
					if (print)
						print("- " + (Integer) c.getValue() + ": " + c.getKey());
				}
			}
		}
		catch (Throwable t)
		{
			ExtendedImportMessage message = createImportMessage(lookupType, String.valueOf(newI), newS, DataConstants.IMPORT_MSG_ERROR, null, t, print);	
			importMessages.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
			// The finally block still runs after this return, so the cursor is destroyed and the
			// lookup cache refreshed even on failure.
			return;
		}
		finally
		{
			// cleanup
			c.destroy();
			if (!sim)
			{
				// force cache refresh
				LookupStore.forceRefresh();
			}
		}

	}


	/**
	 * Adds a type to the lookup table that matches lookupType.
	 * Returns 0 for an unknown lookup type.
	 */
	static int addLookupType(String lookupType, Integer type, String desc) throws Exception{
		// add new lookup type with new key

		int lookupTbl = -1;

		if ("binarytype".equals(lookupType)) {
			lookupTbl = 2;
		} else if ("contacttype".equals(lookupType)) {
			lookupTbl = 0;
		} else if ("externalidtype".equals(lookupType)) {
			lookupTbl = 1;
		}

		if (lookupTbl != -1)
			return Lookup.addLookupType(lookupTbl, type, desc);
		else
			return 0;
	}

}
