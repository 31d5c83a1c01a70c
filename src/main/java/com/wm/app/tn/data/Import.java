package com.wm.app.tn.data;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.ProfileFldOps;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.text.Strings;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Import {

    public enum ImportMessageSeverity {
		INFO("info"),
		WARNING("warning"),
		ERROR("error");

		private final String label;

		private ImportMessageSeverity(String label) {
			this.label = label;
		}
		/**
		 * Returns the label, so MISSING_DEPENDENCY prints as "missing-dependency".
		 */
		public String toString(){
			return label;
		}
	}

	public enum ImportMessageStatus {
		ADDED("added"),
		UPDATED("updated"),
		SKIPPED("skipped"),
		MISSING_DEPENDENCY("missing-dependency"),
		CONFLICT("conflict"),
		CRITICAL("critical"),
		IGNORED("ignored"); //Ignored should be used when the asset is specifically ignored not due to any error or conflict.

		private final String label;

		private ImportMessageStatus(String label) {
			this.label = label;
		}
		public String toString(){
			return label;
		}
	}

	/**
	 * These static caches serve simulated imports and are shared by every call in the JVM.
	 */
	private static Hashtable<String, Profile> simulatedProfileCache = null;
	private static Hashtable<String, Profile> dlsSimulatedProfileCache = null;
	private static Hashtable<String, BizDocAttribute> simulatedAttributesCache = null;
	private static Hashtable<String, BizDocType> simulatedDocTypesCache = null;
	private static Hashtable<String, String> dlsSimulatedDocTypesCache = null;
	
	private static Hashtable<Integer, String> simulatedExtIdtypesCache = null;
	private static Hashtable<Integer, String> simulatedContactTypesCache = null;
	private static Hashtable<Integer, String> simulatedBinaryTypesCache = null;
	private static Hashtable<Short, String> simulatedFieldGroupCache = null;
	private static Hashtable<String, Short> revSimulatedFieldGroupCache = null;
	private static Hashtable<String, String> simulatedProfGroupCache = null;
	private static Hashtable<String, String> simulatedProcRuleCache = null;
	private static Hashtable<String, RoutingRule> simulatedProcRuleCache1 = null;
	private static Hashtable<String, String> revSimulatedProfGroupCache = null;
	private static Hashtable<String, ProfileFieldMetaData> simulatedFieldDefCache = null;
	private static Hashtable<String, ExtendedProfileField> simulatedExtFieldCache = null;
	
	private static Hashtable<String, Integer> revSimulatedBinaryTypesCache = null;
	private static Hashtable<String, Integer> revSimulatedContactTypesCache = null;
	private static Hashtable<String, Integer> revSimulatedExtIdtypesCache = null;
	private static Hashtable<String, String> simulatedDLSRulesCache = null;

    public static int STATUS_INSERT = 1;
    public static int STATUS_UPDATE = 2;
    public static int STATUS_ERROR = 3;
	
	public static final String REPLACE_RULE_LIST = "REPLACE_LIST";
	public static final String APPEND_TO_RULE_LIST = "APPEND_TO_LIST";

	/**
	 * Installs imported data.  Optionally writes it to the
	 * database, force mode allows existing data to be overwritten.
	 *
	 * @param  data   the data to import
	 * @param  dbop   whether to do DB ops
	 * @param  force  overwrite existing data
	 * @param  ruleImportOptions  APPEND_TO_RULE_LIST or REPLACE_RULE_LIST
	 * @param  print  print out progress
	 * @param  sim    simulate data load
	 * 
	 * @param  version Metadata information of the imported data
	 * @return        An IData holding the import messages
	 */
	public static IData installData(IData data, boolean dbop, boolean force, String ruleImportOptions, boolean print, boolean sim, IData version) throws Exception {
		return installData(data, dbop, force, ruleImportOptions, print, sim, version, null);
	}
	
	/**
	 * Installs imported data.  Optionally writes it to the
	 * database, force mode allows existing data to be overwritten.
	 *
	 * @param  data   the data to import
	 * @param  dbop   whether to do DB ops
	 * @param  force  overwrite existing data
	 * @param  ruleImportOptions  APPEND_TO_RULE_LIST or REPLACE_RULE_LIST
	 * @param  print  print out progress
	 * @param  sim    simulate data load
	 * 
	 * @param  version Metadata information of the imported data
	 * @param  acdlAssets ACDL assets of the imported data, may be null
	 * @return        An IData holding the import messages
	 */

	public static IData installData(IData data, boolean dbop, boolean force, String ruleImportOptions, boolean print, boolean sim, IData version, List<AcdlAsset> acdlAssets) throws Exception {
		
		// The simulation caches are static and shared across calls, so they are prepared here and
		// released in the finally block even when a step throws.
		initializeCache();
		// An array to store all the messages related to the import
		List<ExtendedImportMessage> importMessages = new ArrayList<ExtendedImportMessage>();
		IData output = IDataFactory.create();
		IData l_data;
		
		if (print) {
		   print("Started the import process...");
		}
		 
		try {
				if (dbop)
					com.wm.app.tn.db.Import.installVersion(version, print);
				
				//Extract ACDL data
				Map<String, List<AcdlAsset>> acdlDataMap = extractAcdlData(acdlAssets);
				
				IData types = (IData)ValuesEmulator.get(data, "types");
				
				// Types are checked before attributes are installed, with errors off, so a type
				// whose attribute is missing by both ID and name is skipped quietly here rather
				// than reported.
				preValidateTypes(types, importMessages, dbop, force, print, sim);
				
				l_data = (IData)ValuesEmulator.get(data, "idTypes");
				installIdTypes(l_data, importMessages, dbop, force, print, sim);
	
				l_data = (IData)ValuesEmulator.get(data, "contactTypes");
				installContactTypes(l_data, importMessages, dbop, force, print, sim);
	
				l_data = (IData)ValuesEmulator.get(data, "binaryTypes");
				installBinaryTypes(l_data, importMessages, dbop, force, print, sim);
				
				installImportedQueries(l_data, importMessages, dbop, force, print, sim); 
					
				l_data = (IData)ValuesEmulator.get(data, "fldgrps");
				installFieldGroups(l_data, importMessages, dbop, force, print, sim);
	
				l_data = (IData)ValuesEmulator.get(data, "profileGroups");
				installProfileGroups(l_data, importMessages, dbop, force, print, sim);
	
				IData	attributes = (IData)ValuesEmulator.get(data, "attribs");
				List<AcdlAsset> attributeACDLList = acdlDataMap.get("attribs");
				
				// Attributes go in before document types so the types can bind to attribute IDs
				// that now exist.
				installAttributes(attributes, importMessages, dbop, force, print, sim,attributeACDLList);
				
				List<AcdlAsset> doctypesACDLList = acdlDataMap.get("types");
				installTypes(types, importMessages, dbop, force, print, sim,doctypesACDLList);
	
				Vector fd_data = (Vector)ValuesEmulator.get(data, "flddefs");
				installFieldDefs(fd_data, importMessages, dbop, force, print, sim);
	
				Vector profiles = (Vector)ValuesEmulator.get(data, "profiles");
				List<AcdlAsset> partnerACDLList = acdlDataMap.get("profiles");
				
				Vector extData=(Vector)ValuesEmulator.get(data,"extflds");
				List<String> extFieldNamePartnerIDList = null;
				// The partner's existing extended fields are read only when extended fields are
				// imported with force, and before installProfiles runs, so the list reflects the
				// state prior to this import.
				if (extData != null && force) {
					extFieldNamePartnerIDList = getExistingProfileExtendedFields(profiles);
				}
				
				// In cloud mode the profile install also receives the queue data.
				if (ServerManager.isCloudMode()) {
					IData queue_data = (IData)ValuesEmulator.get(data, "queues");
					installProfiles(queue_data, profiles, importMessages, dbop, force, print, sim, partnerACDLList);
				} else {	
					installProfiles(profiles, importMessages, dbop, force, print, sim, partnerACDLList);  
				}
				
				installExtflds(extData, importMessages, dbop, force, print, sim, extFieldNamePartnerIDList);
	
				// Defaults to "true"; Boolean.valueOf accepts only "true" in any case, so any
				// other value skips suspend schedules.
				String exportDss = System.getProperty("tn.suspendschedule.exportimport", "true");
				Vector deliverySuspendData = null;
				if(Boolean.valueOf(exportDss)){
					deliverySuspendData = (Vector)ValuesEmulator.get(data, "deliverySuspendSchedules");
					installDeliverySuspendSchedules(deliverySuspendData, importMessages, dbop, force, print, sim);
				}
				
	
				IData q_data = (IData)ValuesEmulator.get(data, "queues");
				List<AcdlAsset> queueACDLList = acdlDataMap.get("queues");
				
				installQueues(q_data, importMessages, dbop, force, print, sim, queueACDLList);
				
				Vector temp_data = null;
				// TPA templates are imported only in cloud mode, and ahead of the TPAs.
				if(ServerManager.isCloudMode())
				{
					temp_data = (Vector)ValuesEmulator.get(data, "tpaTemplate");
					installTpaTemplates(temp_data, importMessages, dbop, force, print, sim, null);
				}
				Vector p_data = (Vector)ValuesEmulator.get(data, "tpas");
				List<AcdlAsset> tpaACDLList = acdlDataMap.get("tpas");
				installTPAs(p_data, importMessages, dbop, force, print, sim, tpaACDLList);
	
				q_data = (IData)ValuesEmulator.get(data, "securityData");
	
	
				installSecurities(q_data, importMessages, dbop, force, print, sim);
				
				
				RoutingRuleList r_data = (RoutingRuleList)ValuesEmulator.get(data, "rules");
	
				List<AcdlAsset> ruleACDLList = acdlDataMap.get("rules");
				installRules(r_data, importMessages, dbop, ruleImportOptions, force, print, sim, ruleACDLList);
	
	
				IData[] dls_data = (IData[]) ValuesEmulator.get(data, "dls");
				installDLS(dls_data, importMessages, dbop, force, print, sim);					
	
				IData[] fp_data = (IData[]) ValuesEmulator.get(data, "fp");
				installFP(fp_data, importMessages, dbop, force, print, sim);	
	
				Vector archSvcs_data = (Vector)ValuesEmulator.get(data, "archSvcs");
				List<AcdlAsset> archiveACDLList = acdlDataMap.get("archSvcs");
				installArchSvcs(archSvcs_data, importMessages, dbop, force, print, sim, archiveACDLList);

			ValuesEmulator.put(output, "importMessages", importMessages);
			return output;
	    } finally {
	    	cleanUpCache();
	    }
	}
	
	/**
	 * Returns "name:partnerID" keys such as "Region:P1" for every extended field of every imported
	 * partner; a null vector gives an empty list.
	 */
	private static List<String> getExistingProfileExtendedFields(Vector profiles) throws SQLException, ProfileStoreException {
		List<String> fieldList = new ArrayList<String>();
		
		if(profiles != null) {
			List<ExtendedProfileField> resultExtFlds = new ArrayList<ExtendedProfileField>();
			for(int i=0;i<profiles.size();i++) {
				Profile prof=(Profile)profiles.elementAt(i);
				String id = prof.getCorporation().getPartnerID();
				Vector<ExtendedProfileField> extflds = ProfileFldOps.getExtFldsForPartner(id);	
				resultExtFlds.addAll(extflds);
			}
			resultExtFlds.stream().forEach(fld -> fieldList.add(fld.getName() + ":" + fld.getPartnerID()));		
		}
	
		return fieldList;
	}

	/**
	 * Each type is validated on its own, so one failing type becomes a CRITICAL message and the
	 * rest still run.
	 */
	private static void preValidateTypes(IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception
	{

		String tid = null;
		String typeName = null;

		if (data == null)
			return;

                IDataCursor dataC = data.getCursor();
                while (dataC.next()) {
			try {

				// The key is read first so the error message can name the type even when the value
				// cast fails.
				tid = (String)dataC.getKey();

				BizDocType type = (BizDocType)dataC.getValue();

				typeName = type.getName();

				// Errors are off, so a missing attribute is skipped here and only conflicts are
				// rebound and reported.
				validateTypeAttributes(type, response, false, print, sim);
				
			} catch (Throwable t) {

				ExtendedImportMessage message = createImportMessage("documenttype", tid, typeName, 
												DataConstants.IMPORT_MSG_ERROR,
												null, t, print); 
				// Throwable is caught so that errors raised while processing a type also become
				// messages.
				response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL,
												ImportMessageSeverity.ERROR));
			}
                }
                dataC.destroy();
	}

    /* Returns: false if we reach a critical situation when document type import should fail
                true otherwise */

	private static boolean validateTypeAttributes(BizDocType type, List<ExtendedImportMessage> response,
		boolean throwErrors, boolean print, boolean sim) throws Exception
	{

		// A type with no attribute IDs passes unchanged.
		Enumeration ids = type.getAttributeIds();

		if (ids == null)
			return true;

		BizDocAttribute attrib = null;
		BizDocAttribute attrib2 = null;

                while (ids.hasMoreElements()) {

			attrib = type.getAttribute((String)ids.nextElement());

                        if (sim) {
                            attrib2 = (BizDocAttribute) simulatedAttributesCache.get(attrib.getId());
                        }

                        // In simulation the simulated cache is tried first and the store is
                        // consulted only when it has no match; outside simulation only the store
                        // is used.
                        if (sim && attrib2 == null || !sim) {
                            attrib2 = BizDocAttributeStore.get(attrib.getId(), true);
                        }

			// An attribute found by ID needs no change.
			if (attrib2 != null)
				continue;

			// Do a name lookup as well as an ID lookup; there may be no attribute with this
			// ID, but still one with the same name, whose ID we need to connect to the document type.

			attrib2 = BizDocAttributeStore.getByName(attrib.getName(), true);

			if (attrib2 == null) {

				// Checking stops at the first attribute missing by both ID and name, and false is
				// returned; without throwErrors the attribute is left as it is.
				if (throwErrors) {
				
					String msg = SystemLog2.clientFormat(2, 1073, type.getName(),
											attrib.getName());
				
					ExtendedImportMessage message = createImportMessage("documenttype", type.getId(), type.getName(), 
													DataConstants.IMPORT_MSG_ERROR, 
													msg, null, print); 
					response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY,
													ImportMessageSeverity.ERROR, "documentattribute", attrib.getId(),
													attrib.getName())); 
					
					return false;

				} else {
					
					continue;
				}
			}

			// The attribute already exists with a different ID, so the document type
			// is rebound to the existing attribute.

			BizDocAttributeTransform bdat =	type.getAttributeTransform(attrib.getId());
			// Transform and required flag are read before removeAttribute so they carry over to
			// the existing attribute's ID.
			boolean required = type.isAttributeRequired(attrib.getId());

			type.removeAttribute(attrib);

			bdat.setAttribute(attrib2);
			type.setAttributeTransform(bdat);
			type.setAttributeRequirement(attrib2.getId(), required);
			
			// In cloud mode an XML type's attribute query is keyed by attribute ID, so it is moved
			// from the old ID to the new one; an empty query is dropped rather than moved.
			if (type instanceof XMLDocType && ServerManager.isCloudMode()) {
				IData typeIData = type.getIData();
				IData attributeQueries = (IData)ValuesEmulator.get(typeIData, "attribQueries");
				if (attributeQueries != null) {
					String query = (String)ValuesEmulator.remove(attributeQueries, attrib.getId());
					if (!Strings.isEmpty(query)) {
						ValuesEmulator.put(attributeQueries, attrib2.getId(), query);
					}
				}
			}

			// A rebind is a CONFLICT warning, not an error; the type still imports.
			String msg = SystemLog2.clientFormat(2, 1074, type.getName(),
												attrib.getName(), attrib.getId(), attrib2.getId()); 
			
			ExtendedImportMessage message = createImportMessage("documenttype", type.getId(), type.getName(), 
														DataConstants.IMPORT_MSG_WARNING, msg, null, print); 
			response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT,
													ImportMessageSeverity.WARNING, "documentattribute", attrib.getId(),
													attrib.getName())); 
		
		}

		return true;
	}

	/**
	 * Same as the full form with no ACDL assets.
	 */
	public static void installAttributes(IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception{
		installAttributes(data, response, dbop, force, print, sim, null);
	}

	//Extracts the Attribute, DocumentType, Partner, Queue, TPA, ProcessingRule, Archive Schedule Assets.
	public static Map<String, List<AcdlAsset>> extractAcdlData(List<AcdlAsset> acdlAssets) {
		// All seven keys are always present, each holding a list that may be empty, so callers of
		// get never see null; keys match the section names in the import data.
		Map<String, List<AcdlAsset>> acdlMap = new HashMap<String, List<AcdlAsset>>();

		List<AcdlAsset> attrAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> doctypeAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> partnerAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> queueAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> tpaAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> ruleAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> archiveAcdlAssets = new ArrayList<AcdlAsset>();
		
		// A null or empty asset list leaves every list empty.
		if(acdlAssets != null && acdlAssets.size() > 0) {
			for(AcdlAsset acdlAsset : acdlAssets) {
				// Implementation types other than the seven listed are ignored.
				String implType = acdlAsset.getImplementation().getType();
				//If DocumentAttribute
				if("documentattribute".equals(implType)) {
					attrAcdlAssets.add(acdlAsset);
				} else if("documenttype".equals(implType)) {
					doctypeAcdlAssets.add(acdlAsset);
				} else if("partner".equals(implType)) {
					partnerAcdlAssets.add(acdlAsset);
				} else if("queue".equals(implType)) {
					queueAcdlAssets.add(acdlAsset);
				} else if("tpa".equals(implType)) {
					tpaAcdlAssets.add(acdlAsset);
				} else if("processingrule".equals(implType)) {
					ruleAcdlAssets.add(acdlAsset);
				} else if("archiveschedule".equals(implType)) {
					archiveAcdlAssets.add(acdlAsset);
				}
			}
		}

		acdlMap.put("attribs", attrAcdlAssets);
		acdlMap.put("types", doctypeAcdlAssets);
		acdlMap.put("profiles", partnerAcdlAssets);
		acdlMap.put("queues", queueAcdlAssets);
		acdlMap.put("tpas", tpaAcdlAssets);
		acdlMap.put("rules", ruleAcdlAssets);
		acdlMap.put("archSvcs", archiveAcdlAssets);
		
		return acdlMap;
	}
}
