/*
 * Applies an exported bundle of partner-network assets to the local datastore, or only simulates
 * or prints that work. installData takes each asset section out of the input IData by key and
 * hands it to one install method per asset kind, in a fixed order. Lookup types, groups,
 * attributes and document types go in before the profiles, queues, agreements, rules and
 * permissions that refer to them. Every install method records its results as
 * ExtendedImportMessage entries in one shared list instead of throwing. With sim set, writes are
 * replaced by entries in static caches, which later steps read before the real stores.
 */
package com.wm.app.tn.data;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.webmethods.deployer.common.cipher.CipherUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.cache.impl.EhCacheManager;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.Embedded;
import com.wm.app.tn.db.FPOperations;
import com.wm.app.tn.db.Lookup;
import com.wm.app.tn.db.ProfileFldDefOps;
import com.wm.app.tn.db.ProfileFldOps;
import com.wm.app.tn.db.ProfileGroupOps;
import com.wm.app.tn.db.ProfileInsertOps;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.db.ScheduledArchivalOperations;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.deployer.RepoToRuntimeUtil;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocAttributeTransform;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.exception.CommandLineException;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.portal.FunctionalPrivilegeSet;
import com.wm.app.tn.profile.Contact;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Destination;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.ID;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.LookupStoreException;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileDictionary;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingException;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.security.CertUtil;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.tpa.TPATemplateDef;
import com.wm.app.tn.tpa.TPATemplateStore;
import com.wm.app.tn.util.B2BCloud;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.DebugUtil;
import com.wm.app.tn.util.ExtendedVector;
import com.wm.app.tn.util.FileUtils;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.IDMaker;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.qm.TNQuery;
import com.wm.app.tn.util.qm.TNQueryset;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.text.Strings;
import com.zallador.app.tn.scheduler.deliverysuspend.DeliverySuspendData;
import com.zallador.app.tn.scheduler.deliverysuspend.DeliverySuspendOps;
import com.zallador.app.tn.scheduler.persist.deliverysuspend.DeliverySuspendPersistFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Installs the various types of Trading Networks assets.
 */
public class Import {

    /**
     * Severity attached to every import message. addExtendedImportDetails stores the lower-case
     * label returned by toString, so a message holds "warning" rather than the constant name
     * WARNING.
     */
    public enum ImportMessageSeverity {
		INFO("info"),
		WARNING("warning"),
		ERROR("error");

		private final String label;

		private ImportMessageSeverity(String label) {
			this.label = label;
		}
		/**
		 * Returns the label, so ERROR prints as "error".
		 */
		public String toString(){
			return label;
		}
	}

	/**
	 * Outcome attached to every import message. In this class ADDED marks an insert and UPDATED a
	 * forced overwrite. CONFLICT marks an asset that already exists without force, or a reference
	 * that was remapped by name. MISSING_DEPENDENCY marks a referenced asset that cannot be found,
	 * and CRITICAL marks exceptions and invalid status properties.
	 */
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
		/**
		 * As with the severity enum, the label is what reaches a message. For example,
		 * MISSING_DEPENDENCY is stored as "missing-dependency".
		 */
		public String toString(){
			return label;
		}
	}

	/**
	 * These static caches serve simulated imports and are shared by every call in the JVM, so
	 * installData runs one import at a time.
	 */
	private static Hashtable<String, Profile> simulatedProfileCache = null;
	/**
	 * Profiles added during a simulation, keyed by corporation display name instead of partner ID.
	 * simulateAddDLS uses this map to resolve DLS partner references by name to profiles imported
	 * earlier in the same run.
	 */
	private static Hashtable<String, Profile> dlsSimulatedProfileCache = null;
	/**
	 * Attributes inserted or updated during a simulation, keyed by attribute ID.
	 * validateTypeAttributes, installAttributes and validateRule look here before they ask
	 * BizDocAttributeStore.
	 */
	private static Hashtable<String, BizDocAttribute> simulatedAttributesCache = null;
	/**
	 * Document types inserted or updated during a simulation, keyed by type ID. Rule,
	 * archive-schedule and type validation read this map before BizDocTypeStore.
	 */
	private static Hashtable<String, BizDocType> simulatedDocTypesCache = null;
	/**
	 * Document type name to type ID for types simulated in this run. simulateAddDLS resolves DLS
	 * document type references through it before it queries the database.
	 */
	private static Hashtable<String, String> dlsSimulatedDocTypesCache = null;
	
	/**
	 * Simulated lookup entries for external ID types, contact types and binary types, keyed by
	 * numeric ID with the name as value. Each has a rev counterpart that maps name to ID, and
	 * installLookupTypes writes the forward and reverse maps together.
	 */
	private static Hashtable<Integer, String> simulatedExtIdtypesCache = null;
	private static Hashtable<Integer, String> simulatedContactTypesCache = null;
	private static Hashtable<Integer, String> simulatedBinaryTypesCache = null;
	/**
	 * Field groups simulated in this run, short ID to name. revSimulatedFieldGroupCache holds name
	 * to ID. In the branch where the imported ID is already taken, only the reverse map is
	 * written.
	 */
	private static Hashtable<Short, String> simulatedFieldGroupCache = null;
	private static Hashtable<String, Short> revSimulatedFieldGroupCache = null;
	/**
	 * Simulated profile groups, group ID to name. The reverse map below holds name to ID. When the
	 * group is entirely new, only this forward map is written; when the ID is already taken, only
	 * the reverse map is written.
	 */
	private static Hashtable<String, String> simulatedProfGroupCache = null;
	/**
	 * Rule name to rule ID for processing rules simulated in this run. simulateAddDLS resolves DLS
	 * processing-rule references by name through it.
	 */
	private static Hashtable<String, String> simulatedProcRuleCache = null;
	/**
	 * Simulated processing rules keyed by rule ID. The default merge in installRules checks it
	 * before RoutingRuleStore, so a second rule with the same ID in one batch is treated as
	 * existing.
	 */
	private static Hashtable<String, RoutingRule> simulatedProcRuleByIdCache = null;
	private static Hashtable<String, String> revSimulatedProfGroupCache = null;
	/**
	 * Field definitions simulated in this run, keyed by the imported field ID. installExtflds
	 * reads it first, so extended fields can point at definitions that were only simulated.
	 */
	private static Hashtable<String, ProfileFieldMetaData> simulatedFieldDefCache = null;
	/**
	 * Extended fields simulated in this run, keyed by partner ID. A second field for the same
	 * partner replaces the first entry.
	 */
	private static Hashtable<String, ExtendedProfileField> simulatedExtFieldCache = null;
	
	private static Hashtable<String, Integer> revSimulatedBinaryTypesCache = null;
	private static Hashtable<String, Integer> revSimulatedContactTypesCache = null;
	private static Hashtable<String, Integer> revSimulatedExtIdtypesCache = null;
	/**
	 * DLS rule name to rule ID, filled during simulation so that later rules in the same batch
	 * find rules that were simulated before them.
	 */
	private static Hashtable<String, String> simulatedDLSRulesCache = null;

    /**
     * Status codes returned by simulateAddFPops. installFP compares simulated results with
     * FPOperations.STATUS_INSERT, STATUS_UPDATE and STATUS_ERROR, so these values have to equal
     * those constants for simulated permissions to be reported. STATUS_ERROR is also the exit code
     * readDataFile passes to CommandLineException.
     */
    public static int STATUS_INSERT = 1;
    public static int STATUS_UPDATE = 2;
    public static int STATUS_ERROR = 3;
	
	/**
	 * Accepted values of ruleImportOptions. installRules and main compare against the same literal
	 * strings, so any other value, null included, selects the default insert-or-update merge.
	 */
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
		// Delegates with a null ACDL list. extractAcdlData then returns empty lists, so no status
		// or destination values are overridden for any asset.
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

	public static synchronized IData installData(IData data, boolean dbop, boolean force, String ruleImportOptions, boolean print, boolean sim, IData version, List<AcdlAsset> acdlAssets) throws Exception {
		
		// The simulation caches are static and shared across calls, so they are prepared here and
		// released in the finally block even when a step throws; a concurrent call waits.
		initializeCache();
		// An array to store all the messages related to the import
		List<ExtendedImportMessage> importMessages = new ArrayList<ExtendedImportMessage>();
		IData output = IDataFactory.create();
		IData l_data;
		
		if (print) {
		   print("Started the import process...");
		}
		 
		try {
				// Version metadata is written before any asset, and only when dbop is set. With
				// sim also set, this call still runs.
				if (dbop)
					com.wm.app.tn.db.Import.installVersion(version, print);
				
				//Extract ACDL data
				Map<String, List<AcdlAsset>> acdlDataMap = extractAcdlData(acdlAssets);
				
				// The document types are fetched before everything else because preValidateTypes
				// checks them before the attributes section is installed. The same IData objects
				// are passed to installTypes later, so rebinding done here is already in place
				// there.
				IData types = (IData)ValuesEmulator.get(data, "types");
				
				// preValidateTypes calls validateTypeAttributes with throwErrors false. Types are
				// rebound to stored attributes that share a name but differ in ID, and a CONFLICT
				// is reported for each. Attributes that are missing altogether are left for the
				// strict check inside installTypes.
				preValidateTypes(types, importMessages, dbop, force, print, sim);
				
				l_data = (IData)ValuesEmulator.get(data, "idTypes");
				// Lookup types come first because validateProfile maps the contact type and
				// external ID type names of each profile onto these tables. installTypes also
				// passes the external ID types to validateTypes.
				installIdTypes(l_data, importMessages, dbop, force, print, sim);
	
				l_data = (IData)ValuesEmulator.get(data, "contactTypes");
				installContactTypes(l_data, importMessages, dbop, force, print, sim);
	
				l_data = (IData)ValuesEmulator.get(data, "binaryTypes");
				installBinaryTypes(l_data, importMessages, dbop, force, print, sim);
				
				// installImportedQueries is given the whole input and looks for the
				// "exportedQueries" key itself, so the call ignores the other sections.
				installImportedQueries(data, importMessages, dbop, force, print, sim); 
					
				l_data = (IData)ValuesEmulator.get(data, "fldgrps");
				// Field groups precede field definitions, and profile groups precede profiles.
				// installFieldDefs resolves group names through the group tables, and
				// validateProfile resolves group names the same way.
				installFieldGroups(l_data, importMessages, dbop, force, print, sim);
	
				l_data = (IData)ValuesEmulator.get(data, "profileGroups");
				installProfileGroups(l_data, importMessages, dbop, force, print, sim);
	
				IData	attributes = (IData)ValuesEmulator.get(data, "attribs");
				List<AcdlAsset> attributeACDLList = acdlDataMap.get("attribs");
				
				// Attributes go in before document types, because the strict attribute check in
				// installTypes and the attribute conditions in validateRule look attributes up by
				// ID and then by name.
				installAttributes(attributes, importMessages, dbop, force, print, sim,attributeACDLList);
				
				List<AcdlAsset> doctypesACDLList = acdlDataMap.get("types");
				installTypes(types, importMessages, dbop, force, print, sim,doctypesACDLList);
	
				Vector fd_data = (Vector)ValuesEmulator.get(data, "flddefs");
				// Field definitions precede extended fields. installExtflds looks definitions up
				// in simulatedFieldDefCache or in ProfileDictionary, so they must already be in
				// place.
				installFieldDefs(fd_data, importMessages, dbop, force, print, sim);
	
				Vector profiles = (Vector)ValuesEmulator.get(data, "profiles");
				List<AcdlAsset> partnerACDLList = acdlDataMap.get("profiles");
				
				Vector extData=(Vector)ValuesEmulator.get(data,"extflds");
				List<String> extFieldNamePartnerIDList = null;
				// With force, the extended fields already stored for each incoming partner are
				// read before profiles are installed. The snapshot therefore reflects the state
				// before the import. installExtflds uses it to report UPDATED instead of ADDED for
				// fields that existed. Without force, or when no extended fields are imported, the
				// list stays null.
				if (extData != null && force) {
					extFieldNamePartnerIDList = getExistingProfileExtendedFields(profiles);
				}
				
				// In cloud mode the queue section is passed along, so that profiles naming a
				// delivery queue that is not in this import have that queue cleared before they
				// are saved.
				if (ServerManager.isCloudMode()) {
					IData queue_data = (IData)ValuesEmulator.get(data, "queues");
					installProfiles(queue_data, profiles, importMessages, dbop, force, print, sim, partnerACDLList);
				} else {	
					installProfiles(profiles, importMessages, dbop, force, print, sim, partnerACDLList);  
				}
				
				installExtflds(extData, importMessages, dbop, force, print, sim, extFieldNamePartnerIDList);
	
				// The system property defaults to "true". Boolean.valueOf accepts only "true", in
				// any case, so every other value skips delivery suspend schedules entirely.
				String exportDss = System.getProperty("tn.suspendschedule.exportimport", "true");
				Vector deliverySuspendData = null;
				if(Boolean.valueOf(exportDss)){
					deliverySuspendData = (Vector)ValuesEmulator.get(data, "deliverySuspendSchedules");
					installDeliverySuspendSchedules(deliverySuspendData, importMessages, dbop, force, print, sim);
				}
				
	
				IData q_data = (IData)ValuesEmulator.get(data, "queues");
				List<AcdlAsset> queueACDLList = acdlDataMap.get("queues");
				
				// Queues come after profiles because validatePrivateQueue resolves a private
				// queue's partner by ID or display name, and in simulation it reads
				// simulatedProfileCache.
				installQueues(q_data, importMessages, dbop, force, print, sim, queueACDLList);
				
				Vector template_data = null;
				// Agreement templates are installed only in cloud mode, and they go in before the
				// agreements. No ACDL list is passed for templates.
				if(ServerManager.isCloudMode())
				{
					template_data = (Vector)ValuesEmulator.get(data, "tpaTemplate");
					installTpaTemplates(template_data, importMessages, dbop, force, print, sim, null);
				}
				Vector p_data = (Vector)ValuesEmulator.get(data, "tpas");
				List<AcdlAsset> tpaACDLList = acdlDataMap.get("tpas");
				// Agreements, security data, rules, DLS rules and archive schedules all refer to
				// partners. They are installed after profiles so their validators can resolve
				// those partners, including ones that were only simulated.
				installTPAs(p_data, importMessages, dbop, force, print, sim, tpaACDLList);
	
				q_data = (IData)ValuesEmulator.get(data, "securityData");
	
	
				installSecurities(q_data, importMessages, dbop, force, print, sim);
				
				
				RoutingRuleList r_data = (RoutingRuleList)ValuesEmulator.get(data, "rules");
	
				List<AcdlAsset> ruleACDLList = acdlDataMap.get("rules");
				// Rules come after attributes, types and profiles, since validateRule resolves
				// senders, receivers, message types and, in cloud mode, attribute conditions
				// against them.
				installRules(r_data, importMessages, dbop, ruleImportOptions, force, print, sim, ruleACDLList);
	
	
				IData[] dls_data = (IData[]) ValuesEmulator.get(data, "dls");
				// DLS rules come after rules because simulateAddDLS resolves processing-rule,
				// partner and document-type names through the caches filled by the earlier steps.
				installDLS(dls_data, importMessages, dbop, force, print, sim);					
	
				IData[] fp_data = (IData[]) ValuesEmulator.get(data, "fp");
				installFP(fp_data, importMessages, dbop, force, print, sim);	
	
				Vector archSvcs_data = (Vector)ValuesEmulator.get(data, "archSvcs");
				List<AcdlAsset> archiveACDLList = acdlDataMap.get("archSvcs");
				installArchSvcs(archSvcs_data, importMessages, dbop, force, print, sim, archiveACDLList);

			// Failures are returned as messages rather than exceptions. A caller decides whether
			// the import succeeded by scanning the statuses, as main does for ERROR.
			ValuesEmulator.put(output, "importMessages", importMessages);
			return output;
	    } finally {
	    	cleanUpCache();
	    }
	}
	
	/**
	 * Builds "fieldName:partnerID" keys for the extended fields currently stored under each
	 * incoming profile's partner ID. installExtflds tests membership with the same format; for
	 * example, field Region on partner P1 becomes "Region:P1". A null Vector yields an empty list,
	 * and every profile needs a corporation.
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
	 * Rebinds every incoming document type's attribute references before the attributes themselves
	 * are imported. The dbop and force flags are not consulted. An exception for one type becomes
	 * a CRITICAL message for that type, and the loop goes on to the next.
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

				// Cleared on each pass so that an exception thrown before getName is reported
				// without the previous type's name.
				typeName = null;
				tid = dataC.getKey();

				BizDocType type = (BizDocType)dataC.getValue();

				typeName = type.getName();

				validateTypeAttributes(type, response, false, print, sim);
				
			} catch (Throwable t) {

				ExtendedImportMessage message = createImportMessage("documenttype", tid, typeName, 
												DataConstants.IMPORT_MSG_ERROR,
												null, t, print); 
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

		// For each attribute ID that the type references, the attribute is looked up by ID and
		// then by name. A hit by ID needs no change. A hit by name rebinds the type to the stored
		// attribute. When neither lookup finds it, throwErrors decides between reporting
		// MISSING_DEPENDENCY and returning false, or skipping the attribute silently.
		Enumeration ids = type.getAttributeIds();

		if (ids == null)
			return true;

		BizDocAttribute attrib = null;
		BizDocAttribute attrib2 = null;

                while (ids.hasMoreElements()) {

			attrib = type.getAttribute((String)ids.nextElement());

                        // In simulation the store is asked only when the simulated cache misses.
                        // Outside simulation it is asked every time.
                        if (sim) {
                            attrib2 = simulatedAttributesCache.get(attrib.getId());
                        }

                        if (sim && attrib2 == null || !sim) {
                            attrib2 = BizDocAttributeStore.get(attrib.getId(), true);
                        }

			if (attrib2 != null)
				continue;

			// Do a name lookup as well as an ID lookup; there may be no attribute with this
			// ID, but still one with the same name, whose ID we need to connect to the document type.

			attrib2 = BizDocAttributeStore.getByName(attrib.getName(), true);

			// The lookup by name goes only to the store. An attribute simulated in this run is
			// therefore found by its ID but not by its name.
			if (attrib2 == null) {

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
			boolean required = type.isAttributeRequired(attrib.getId());

			// The transform and required flag were read above under the old ID. Once the old
			// attribute is removed they are registered again under attrib2's ID, so the type keeps
			// the same extraction rule and requirement.
			type.removeAttribute(attrib);

			bdat.setAttribute(attrib2);
			type.setAttributeTransform(bdat);
			type.setAttributeRequirement(attrib2.getId(), required);
			
			// For XML types in cloud mode, the attribute's query is moved in the type's
			// attribQueries from the old ID key to the new one. An empty query is removed without
			// being put back.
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

			// The warning names both IDs. For example, an imported attribute A1 that is matched by
			// name to stored A9 produces a CONFLICT message that lists A1 and A9.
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

	public static void installAttributes(IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception{
		installAttributes(data, response, dbop, force, print, sim, null);
	}

	//Extracts the Attribute, DocumentType, Partner, Queue, TPA, ProcessingRule, Archive Schedule Assets.
	public static Map<String, List<AcdlAsset>> extractAcdlData(List<AcdlAsset> acdlAssets) {
		Map<String, List<AcdlAsset>> acdlMap = new HashMap<String, List<AcdlAsset>>();

		List<AcdlAsset> attrAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> doctypeAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> partnerAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> queueAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> tpaAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> ruleAcdlAssets = new ArrayList<AcdlAsset>();
		List<AcdlAsset> archiveAcdlAssets = new ArrayList<AcdlAsset>();
		
		if(acdlAssets != null && acdlAssets.size() > 0) {
			for(AcdlAsset acdlAsset : acdlAssets) {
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
		// Holds the imported ID of an attribute that was matched by name. In cloud mode the update
		// message reports this original ID instead of the stored one.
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

				// The first ACDL asset whose display name equals the attribute name supplies the
				// properties. Only a "Document Attribute Status" property is acted on; other
				// property names are ignored.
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
							if(property.getName().equals("Document Attribute Status")){

								boolean isEnabled = true;
								// Only the first value is read. The trimmed value must be exactly
								// "enabled" or "disabled", so "Enabled" fails and the attribute is
								// skipped with a CRITICAL message.
								String status = (String) property.getValues().get(0);

								if (status != null && (status.trim().equals("enabled") || status.trim().equals("disabled")))
								{
									if(status.trim().equalsIgnoreCase("disabled")){
										isEnabled = false;
									}

									attrib.setDeleted(!isEnabled);
									// This continue only moves on to the next property. The
									// labelled continue in the else branch abandons the whole
									// attribute.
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

					// A system attribute is matched only against the IDs of the predefined system
					// attributes. When one matches, existing is set to the imported object itself,
					// so a system attribute is never inserted; it is updated under force or
					// reported as a conflict.
					if (attrib.isSystem())
					{
						// check for predefs
						systemAttributes = BizDocAttributeStore.listSystemAttributes();
						while (systemAttributes.hasMoreElements())
						{
							Object systemAttributeId = systemAttributes.nextElement();
							if (systemAttributeId.equals(attrib.getId()))
							{
								existing = attrib;
								break;
							}
						}
					}
					else
					{
						// In simulation the simulated cache is checked first, so an attribute
						// added earlier in this run counts as existing.
						if (sim) {
							existing =  simulatedAttributesCache.get(attrib.getId());
							if (existing == null) {
								existing = BizDocAttributeStore.get(attrib.getId(), true);
							}
						} else {
							existing = BizDocAttributeStore.get(attrib.getId(), true);
						}

						// When no attribute has this ID, a stored attribute with the same name
						// takes over. The imported object's ID is changed to the stored one, so
						// the insert, update or conflict below applies to the stored row.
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
			        	// New attribute. In simulation it only enters the cache, so later steps
			        	// see it. Otherwise it is inserted and the insert is written to the
			        	// activity log.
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
			        	// The update message normally reports the current ID, which may already be
			        	// the remapped one. In cloud mode, after a match by name, it reports the
			        	// ID from the import instead.
			        	String id = attrib.getId();
			        	if(ServerManager.isCloudMode() && !Strings.isEmpty(replacedID)){
			        		id = replacedID;
			        	}

			        	// In simulation the cached copy is replaced. Otherwise the store is
			        	// updated, and the old and new attributes are both passed to the activity
			        	// log.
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
			        	// Without force an existing attribute is left untouched. It is reported
			        	// with status CONFLICT, message code 1160 and INFO severity.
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
				// A failure is recorded for this attribute only, and the while loop continues with
				// the next entry.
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
		installTypes(data, response, dbop, force, print, sim, null);
	}

	/**
	 * Inside each loop pass, the type first gets any ACDL status override. It is then validated
	 * against the external ID types and matched to a stored type by ID, or by name with its ID
	 * rewritten. Its attributes are checked strictly. Only a type whose attributes all resolve is
	 * inserted, updated under force, or reported as a conflict.
	 */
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
		// Holds the imported ID after a match by name, for cloud-mode messages; it is reset on
		// every pass.
		String replacedID = null;

		// loop...
		nextType:
		while (c.next())
		{
			try
			{
				// reset loop variables
				replacedID = null;
				// The name is cleared each pass, so an error raised before it is set again is reported
				// with a null name rather than the previous type's.
				typeName = null;

				// save id
				tid = c.getKey();

				BizDocType type = (BizDocType) c.getValue();

				List<AcdlAssetProperty> properties = null;

				// ACDL handling works as for attributes, but reads the "Document Type Status"
				// property. Only the trimmed values "enabled" and "disabled" are accepted; any
				// other value reports CRITICAL and skips the type.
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

				// typeName is set only after the ACDL check, so a CRITICAL from an invalid status
				// uses type.getName directly instead of this variable.
				typeName = type.getName();

				// database operation...
				if (dbop)
				{
					// lookup id types
					Hashtable idTypes = null;
					// The external ID type table is read again for every type inside the loop and
					// passed to validateTypes along with the sim flag.
					idTypes = LookupStore.getExternalIDTypes();

					// validate the type against the id types
					com.wm.app.tn.db.Import.validateTypes(type, idTypes, sim);

					// check for existing type
					BizDocType existing = BizDocTypeStore.get(type.getId(), true, true);
					// In simulation the simulated cache takes precedence, and the store is asked
					// only when it has no type with this ID.
					if (sim) {
						existing = simulatedDocTypesCache.get(type.getId());
			            if (existing == null) {
			            	existing = BizDocTypeStore.get(type.getId(), true, true);
			            }	            	
					} else {
						existing = BizDocTypeStore.get(type.getId(), true, true);
					}
					// When no type has the ID, a stored type with the same name takes over, and
					// the imported type's ID is rewritten to match it.
					if (existing == null)
						{
						existing = BizDocTypeStore.getByName(type.getName(), true, true);

						// if found by name, replace the imported id with the existing id
						if (existing != null)
						{
							replacedID = type.getId();
							type.setId(existing.getId());
						}
					}

					// A type that fails the strict attribute check below gets only the
					// MISSING_DEPENDENCY message from that check. It is neither inserted nor
					// updated, and no conflict is reported.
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
							// A simulated insert fills both the ID map and the name-to-ID map.
							// simulateAddDLS uses the second map to find types by name.
							if (sim) {
								// Add the type as a new one to the cache
								simulatedDocTypesCache.put(type.getId(), type);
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
							// An update in simulation replaces both cache entries. Otherwise the
							// store is updated and the old and new types are logged as an update.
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
							// Without force the stored type is left as it is and reported as
							// CONFLICT with code 1160.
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
				// An error in one type produces a CRITICAL message and does not stop the loop.
				ExtendedImportMessage message = createImportMessage("documenttype", tid, typeName, DataConstants.IMPORT_MSG_ERROR, null, t, print);	
				response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
			}
		}

		// cleanup
		c.destroy();
		// This runs once, after all types. In simulation nothing was written, so no refresh is
		// asked for.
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
		// External ID types, contact types and binary types share installLookupTypes. The type
		// string selects the store table, the simulated caches, the display label and the table
		// index used for inserts.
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

		String displayAssetType = null;

		// The display label is used only in activity log entries. An unknown lookupType leaves it
		// null.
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


		// One try encloses the whole loop. The first entry that throws ends the import of this
		// lookup kind with a single CRITICAL message naming that entry, and later entries are not
		// processed.
		try
		{
			if (dbop)
			{
				// lookup maps name to Integer ID. reverseHash maps the string form of the ID back
				// to the name, which is why newI.toString() is used for the reverse lookups.
				lookup = getLookupStoreData(lookupType);
				revlookup = reverseHash(lookup);
			}
			while (c.next())
			{
				if (dbop)
				{
					// Each input entry maps a type name to its Integer ID from the source system.
					newS = c.getKey();
					newI = (Integer) c.getValue();
					Integer oldI = null;
					String oldS = null;

					// In simulation, names and IDs recorded earlier in this run are checked first,
					// and the store tables only when those caches miss.
					if (sim) {

						// Binary type names are compared exactly. Contact and external ID type
						// names are compared after the store names are upper-cased, so "duns"
						// matches a stored "DUNS". The simulated reverse caches stay keyed by the
						// exact name.
						if ("binarytype".equals(lookupType)) {
							oldS = simulatedBinaryTypesCache.get(newI);	
							oldI = revSimulatedBinaryTypesCache.get(newS);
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

						// Fallback lookup in the store table, after the simulated cache has
						// missed.
						if ("externalidtype".equals(lookupType) || "contacttype".equals(lookupType)) {
							if (oldI == null) {
								oldI = (Integer) lookup.get(newS.toUpperCase());
							}							
						} else {
							if (oldI == null) {
								oldI = (Integer) lookup.get(newS);
							}							
						}

						// The reverse table is keyed by the ID as a string, so the Integer is
						// converted before the lookup.
						if (oldS == null) {
							oldS = (String) revlookup.get(newI.toString());
						}
					} else {
						// Outside simulation the ID and the name are both looked up directly in
						// the store tables.
						if ("externalidtype".equals(lookupType) || "contacttype".equals(lookupType)) {
							// compare keys case-insensitively
							lookup = updateKeysToUpperCase(lookup);

							oldI = (Integer) lookup.get(newS.toUpperCase());
						} else {
							oldI = (Integer) lookup.get(newS);
						}

						oldS = (String) revlookup.get(newI.toString());
					}

					// simple check
					if (oldI == null)
					{
						// Three outcomes. If the name and the ID are both unknown, the type is
						// inserted with the imported ID. If the name is unknown but the ID belongs
						// to another name, it is inserted without an ID of its own. If the name is
						// known, CONFLICT is reported and nothing is written, whatever force says.
						// For example, importing "Fax"=5 where 5 is "Pager" inserts "Fax" with a
						// new ID.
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

							// Outside simulation newI now holds the ID returned by addLookupType,
							// so the message reports the ID actually stored.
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

								// The insert passed null as the ID, so the store supplied the ID
								// that is reported below.
								DeployActivityLogLogger.logActivityLogEntry(displayAssetType, "INSERT", null, null, null, "\nDescription: ".concat(newS));
							}

							ExtendedImportMessage message = createImportMessage(lookupType, String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);	
							importMessages.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));							
						}
					}
					else
					{
						// A known name always ends here; force has no effect for lookup types.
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
			return;
		}
		finally
		{
			// cleanup
			c.destroy();
			// Runs even after a failure. Outside simulation the lookup store is refreshed, so
			// later steps such as validateProfile see the new types.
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

		// Maps the lookup kind to the table index that Lookup.addLookupType takes: contact 0,
		// external ID 1, binary 2. validateProfile passes 0 and 1 directly. Callers pass a null
		// type when the imported ID is already taken.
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

    /**
     * Install a set of field groups into the TN database.  The <code>data</code>
     * is an IData mapping field group names to ids.
     * @param data
     * @param response
     * @param force True means existing groups are reported as updated instead of as conflicts.
     * @param print
     * @param dbop
     * @param sim
     * @exception Exception
     */
    public static void installFieldGroups(
            IData data,
            List<ExtendedImportMessage> response,
            boolean dbop,
            boolean force,
            boolean print,
            boolean sim)
    throws Exception {

        if (data == null)
            return;

        if (print)
            print("\nFIELD GROUPS\n");

        IDataCursor dataC = data.getCursor();

        Hashtable lookup = null;
        Hashtable revlookup = null;
        String newS = null;
        Short newI = null;

        // Any failure while reading the store tables or walking the cursor goes to the outer
        // catch. That catch records one CRITICAL message and returns.
        try {
            // lookup maps group name to Short ID, and revlookup maps the ID string to the name.
            if (dbop) {
                lookup = LookupStore.getFieldGroups();
                revlookup = reverseHash(LookupStore.getFieldGroups());
            }

            while (dataC.next()) {
                try {
                    // Each entry has its own try. A group that fails is reported CRITICAL and the
                    // remaining groups are still processed.
                    if (dbop) {
                        newS = null;
                        newI = null;
                        newS = dataC.getKey();
                        newI = (Short)dataC.getValue();

                        Short oldI = null;
                        String oldS = null;

                        // if simulate add simulated hash tables to check for existence
                        if(sim){
                            // In simulation the caches are consulted before the store tables, so
                            // groups simulated earlier in this loop are seen.
                            oldI = revSimulatedFieldGroupCache.get(newS);
                            oldS = simulatedFieldGroupCache.get(newI.shortValue());
                            if(oldI == null){
                                oldI=(Short)lookup.get(newS);
                            }
                            if(oldS == null){
                                oldS=(String)revlookup.get(newI.toString());
                            }
                        }else{
                            // Outside simulation both tables are read again for every entry.
                            // Combined with forceFieldGrpRefresh after each insert, this lets
                            // later entries see groups added earlier in the loop; a second group
                            // with the same ID finds that ID taken.
                            lookup = LookupStore.getFieldGroups();
                            revlookup = reverseHash(LookupStore.getFieldGroups());
                            oldI=(Short)lookup.get(newS);
                            oldS=(String)revlookup.get(newI.toString());
                        }

                        // Outcomes for field groups. If the name and the ID are both free, the
                        // group is inserted with the imported ID. If only the name is free, it is
                        // inserted with an ID chosen by the store. If the name exists, force
                        // reports UPDATED and otherwise CONFLICT, and nothing is written in either
                        // case.
                        if (oldI == null) {
                            if (oldS == null) {
                                // name->id and id->name are both null, simply add to database and report ADDED
                                if(sim) {
                                    simulatedFieldGroupCache.put(newI.shortValue(), newS);
                                    revSimulatedFieldGroupCache.put(newS,newI.shortValue());
                                } else {
                                    // The field-group cache is refreshed right after each insert,
                                    // so the per-entry reread above picks the new group up.
                                    Lookup.addGroup(newI.shortValue(), newS);
                                    // Save field group to cache
                                    LookupStore.forceFieldGrpRefresh();
                                    DeployActivityLogLogger.logActivityLogEntry("Field Group", "INSERT", null, null, null, "\nDescription: ".concat(newS));
                                }
                                ExtendedImportMessage message = createImportMessage("fieldgroup",String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);
                                response.add(addExtendedImportDetails(message,ImportMessageStatus.ADDED,ImportMessageSeverity.INFO));
                                continue;
                            } else {
                                // name is new but the id is taken: add the name under a new id and report ADDED
                                if(sim) {
                                    // In simulation only the name-to-ID map is written here, with
                                    // the imported ID, because that ID is already used by another
                                    // group.
                                    revSimulatedFieldGroupCache.put(newS,newI.shortValue());
                                    ExtendedImportMessage message = createImportMessage("fieldgroup",String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message,ImportMessageStatus.ADDED,ImportMessageSeverity.INFO));
                                    continue;
                                } else {
                                    // addGroup is given only the name, so the stored ID may differ
                                    // from the imported newI that the message reports.
                                    Lookup.addGroup(newS);
                                    // Save field group to cache
                                    LookupStore.forceFieldGrpRefresh();
                                    DeployActivityLogLogger.logActivityLogEntry("Field Group", "INSERT", null, null, null, "\nDescription: ".concat(newS));
                                    ExtendedImportMessage message = createImportMessage("fieldgroup", String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message,ImportMessageStatus.ADDED,ImportMessageSeverity.INFO));
                                    continue;
                                }
                            }
                        } else {
                            // For an existing group the force branch writes nothing; it only
                            // reports UPDATED.
                            if (force) {
                                ExtendedImportMessage message = createImportMessage("fieldgroup",String.valueOf(newI), newS, DataConstants.IMPORT_MSG_UPDATE, print);
                                response.add(addExtendedImportDetails(message,ImportMessageStatus.UPDATED,ImportMessageSeverity.INFO));
                                continue;
                            } else {
                                ExtendedImportMessage message = createImportMessage("fieldgroup",String.valueOf(newI), newS, DataConstants.IMPORT_MSG_WARNING,1160,print);
                                response.add(addExtendedImportDetails(message,ImportMessageStatus.CONFLICT,ImportMessageSeverity.INFO));
                                continue;
                            }
                        }
                    } else {
                        // Display-only mode prints each group as "ID: name".
                        if (print)
                            print("- " + (Short)dataC.getValue() + ": " +
                                    dataC.getKey());
                    }
                } catch (Throwable t) {
                    // if we got here we had a problem adding this record
                    ExtendedImportMessage message = createImportMessage("fieldgroup",String.valueOf(newI), newS, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                    response.add(addExtendedImportDetails(message,ImportMessageStatus.CRITICAL,ImportMessageSeverity.ERROR));
                }
            }
        } catch (Throwable t) {
            // if we got here we were unable to read the field groups or to walk the data
            ExtendedImportMessage message = createImportMessage("fieldgroup",String.valueOf(newI), newS, DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message,ImportMessageStatus.CRITICAL,ImportMessageSeverity.ERROR));
            return;
        } finally {
            dataC.destroy();

            // Outside simulation the whole lookup store is refreshed after the loop, including
            // after a failure.
            if (!sim) {
                // Clear the cache
                LookupStore.forceRefresh();
            }
        }
    }

    /**
     * Install a set of profile groups into the TN database.  The <code>data</code>
     * is an IData mapping profile group names to ids.
     * @param data
     * @param response
     * @param dbop
     * @param force
     * @param print
     * @param sim
     * @exception Exception
     */
    public static void installProfileGroups(
            IData data,
            List<ExtendedImportMessage> response,
            boolean dbop,
            boolean force,
            boolean print,
            boolean sim)
    throws Exception {

        if (data == null)
            return;

        if (print)
            print("\nPROFILE GROUPS\n");

        IDataCursor dataC = data.getCursor();

        Hashtable lookup = null;
        Hashtable revlookup = null;
        String newS = null;
        String newI = null;

        try {
            // lookup maps profile-group name to ID string, and revlookup maps the ID to the name.
            // Both are read once, before the loop.
            if (dbop) {
                lookup = LookupStore.getProfileGroups();
                revlookup = reverseHash(LookupStore.getProfileGroups());
            }

            while (dataC.next()) {
                try {
                    if (dbop) {
                        // Input entries map a group name to its ID string from the source system.
                        newS = dataC.getKey();
                        newI =(String) dataC.getValue();

                        String oldI = null;
                        String oldS = null;

                        // if simulate add simulated hash tables to check for existence
                        if(sim){
                            // In simulation the caches come first and the store tables are the
                            // fallback, as for field groups.
                            oldI = revSimulatedProfGroupCache.get(newS);
                            oldS = simulatedProfGroupCache.get(newI);
                            if(oldI == null){
                                oldI=(String)lookup.get(newS);
                            }
                            if(oldS == null){
                                oldS=(String)revlookup.get(newI);
                            }
                        }else{
                            // Outside simulation the tables read before the loop are used for
                            // every entry.
                            oldS=(String)revlookup.get(newI);
                            oldI=(String)lookup.get(newS);
                        }

                        // Outcomes for profile groups. If the name and the ID are both free, the
                        // group is inserted with the imported ID. If the ID is taken, it is
                        // inserted with a generated ID. If the name exists, CONFLICT is reported
                        // whatever force says.
                        if (oldI == null) {
                            if (oldS == null) {
                                // name->id and id->name are both null, simply add to database and report ADDED
                                if(sim) {
                                    // A new group in simulation is recorded only in the ID-to-name
                                    // map.
                                    simulatedProfGroupCache.put(newI, newS);
                                    ExtendedImportMessage message = createImportMessage("profilegroup",newI, newS, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message,ImportMessageStatus.ADDED,ImportMessageSeverity.INFO));
                                    continue;
                                } else {
                                    Lookup.addProfileGroup(newI, newS);
                                    DeployActivityLogLogger.logActivityLogEntry("Profile Group", "INSERT", null, null, null, "\nGroup Name: ".concat(newS));
                                    ExtendedImportMessage message = createImportMessage("profilegroup",newI, newS, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message,ImportMessageStatus.ADDED,ImportMessageSeverity.INFO));
                                    continue;
                                }
                            } else {
                                // name is new but the id is taken: add the name under a generated id and report ADDED
                                if(sim){
                                    revSimulatedProfGroupCache.put(newS, newI);
                                    ExtendedImportMessage message = createImportMessage("profilegroup",newI, newS, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message,ImportMessageStatus.ADDED,ImportMessageSeverity.INFO));
                                    continue;
                                } else {
                                    // addProfileGroup returns the generated ID, and the message
                                    // reports that ID instead of the imported one.
                                    newI=Lookup.addProfileGroup(null, newS);
                                    DeployActivityLogLogger.logActivityLogEntry("Profile Group", "INSERT", null, null, null, "\nGroup Name: ".concat(newS));
                                    ExtendedImportMessage message = createImportMessage("profilegroup",newI, newS, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message,ImportMessageStatus.ADDED,ImportMessageSeverity.INFO));
                                    continue;
                                }
                            }
                        } else {
                            // Profile groups never report UPDATED; an existing name always gives a
                            // CONFLICT at INFO severity.
                            ExtendedImportMessage message = createImportMessage("profilegroup",String.valueOf(newI), newS, DataConstants.IMPORT_MSG_WARNING,1160,print);
                            response.add(addExtendedImportDetails(message,ImportMessageStatus.CONFLICT,ImportMessageSeverity.INFO));
                            continue;
                        }
                    } else {
                        if (print)
                            print("- " + (String)dataC.getValue() + ": " +
                                    dataC.getKey());
                    }
                } catch (Throwable t) {
                    // if we got here we had a problem adding this record
                    ExtendedImportMessage message = createImportMessage("profilegroup",newI, newS, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                    response.add(addExtendedImportDetails(message,ImportMessageStatus.CRITICAL,ImportMessageSeverity.ERROR));
                }
            }
        } catch (Throwable t) {
            // if we got here we were unable to read the profile groups or to walk the data
            ExtendedImportMessage message = createImportMessage("profilegroup",null, null, DataConstants.IMPORT_MSG_ERROR,null, t, print);
            // Reached when the store tables cannot be read. The message has no ID or name, and the
            // method returns.
            response.add(addExtendedImportDetails(message,ImportMessageStatus.CRITICAL,ImportMessageSeverity.ERROR));
            return;
        } finally {
            dataC.destroy();

            if (!sim) {
                // Clear the cache
                LookupStore.forceRefresh();
            }
        }
    }

    /**
     * Updates all profile information in the store to replace any previously deleted profile with the new one.
     * First delete any partner users + associated entries in the profiles table.
     * Secondly, put the new profile in the database.
     */
    private static boolean updateExistingProfile(
        Profile      prof,
        Connection   conn,
        List<ExtendedImportMessage>  response,
        boolean      print)
    throws SQLException
    {
        // get pointers to the profile
        String partnerID    = prof.getCorporation().getPartnerID();
        // Used only to name the profile in an error message if the replacement fails.
        String partnerName  = prof.getDisplayName();

        // Auto-commit is turned off so that deleteProfile and updateDeletedProfile, which both
        // take conn, commit together. This method does not turn auto-commit back on; the finally
        // block of installProfiles does. A failure rolls back, reports CRITICAL and returns false.
        conn.setAutoCommit(false);
        try
        {
            // delete the profile and associated users
            ProfileStore.deleteProfile(partnerID, true, true, conn);
            // Orphan users are read before the partner's user links are deleted. Each is then
            // removed from the UserManager under the Administrator user.
            String[] orphanUsers = ProfileUserOps.getOrphanUsersForPartner(partnerID);
            ProfileUserOps.deleteUsersForPartner(partnerID);
            if (orphanUsers != null)
            {
                // Each deletion is logged with message 4057 once UserManager.deleteUser returns.
                for (int i=0; i<orphanUsers.length; i++)
                {
                    String username = orphanUsers[i];
                    // The invoking user is saved and Administrator is made current for the
                    // deleteUser call, then the saved user is restored, also when it fails.
                    User usrCurr = InvokeState.getCurrentUser();
                    User usrAdmin = UserManager.getUser("Administrator");
                    InvokeState.setCurrentUser(usrAdmin);
                    try {
                        UserManager.deleteUser(username);
                        SystemLog2.logInfo(3, 4057, username);
                    } finally {
                        InvokeState.setCurrentUser(usrCurr);
                    }
                }
            }

            // put the profile back in
            ProfileStore.updateDeletedProfile(prof, conn);
            // The first commit makes the delete and the reinsert permanent. Account creation
            // follows, and a second commit comes after it.
            conn.commit();

            // useraccounts carries partnerID, callFrom and, for each user, username into the
            // createPartnerAccount service. The password is read back from the same IData after
            // the call. The collected accounts are attached under "users" to this local IData.
            IData useraccounts = IDataFactory.create();
            IDataCursor cur = useraccounts.getCursor();
            ValuesEmulator.put(useraccounts, "partnerID", partnerID);
            ValuesEmulator.put(useraccounts, "callFrom", "import");

            Enumeration users = prof.getUsers();
            Vector usersV = new Vector();
            while (users.hasMoreElements())
            {
                String username = (String)users.nextElement();
                // When print is set, no accounts are created; a warning asks for the account to be
                // created by hand.
                if(!print)
                {
                    ValuesEmulator.put(useraccounts, "username", username);
                    Service.doInvoke("wm.tn.access", "createPartnerAccount", useraccounts);
                    IData account = IDataFactory.create();
                    IDataCursor icursor = account.getCursor();
                    icursor.insertAfter("username", ValuesEmulator.getString(useraccounts, "username"));
                    icursor.insertAfter("password", ValuesEmulator.getString(useraccounts, "password"));
                    icursor.destroy();
                    usersV.addElement(account);

                }
                else
                {
                    print("Warning : The Integration server / MWS user account '"
                              + username + "' is not created. This needs to be done manually after import.");
                }
            }
            // Account entries are attached only when at least one account was created.
            if(usersV.size() > 0)
            {
                IData[] accounts = new IData[usersV.size()];
                usersV.copyInto(accounts);
                cur.insertAfter("users", accounts);
            }
            conn.commit();
        }
        catch (Throwable t)
        {
            // After the first commit, a rollback here undoes only work done since that commit.
            // Failures in account creation therefore leave the reinserted profile in place.
            conn.rollback();
            ExtendedImportMessage message = createImportMessage("partner",partnerID, partnerName, DataConstants.IMPORT_MSG_ERROR,null, t, print);
            response.add(addExtendedImportDetails(message,ImportMessageStatus.CRITICAL,ImportMessageSeverity.ERROR));
            return false;
        }

        return true;
    }

    /**
     * Installs any profile groups specified in the Profile.
     * @param prof
     * @param conn
     * @param autoCommitFalse
     * @exception Exception
     */
    static void addProfileGroups(Profile prof, Connection conn, boolean autoCommitFalse)
        throws Exception
    {
        // Writes the profile's group IDs for its partner. With autoCommitFalse false, ProfileStore
        // replaces the groups itself. With it true, the groups are deleted and added again one by
        // one on the given connection. A null profile is ignored, and a profile without a group
        // vector changes nothing.
        if (prof == null)
        {
            return;
        }

        // The partner ID is read outside the try so that the exception below can name it.
        String pid = prof.getCorporation().getPartnerID();

        try
        {
            Vector pg = prof.getProfileGroupVector();

            if (pg != null)
            {
                String[] groups = new String[pg.size()];

                Enumeration en = pg.elements();
                int i=0;

                while (en.hasMoreElements())
                {
                    groups[i] = (String)en.nextElement();
                    i++;
                }

                // Add to database
                if(!autoCommitFalse) {
                    ProfileStore.updateProfileGroups(pid, groups);
                } else {
                    // An empty group array only deletes the partner's existing groups.
                    if(groups == null || groups.length == 0) {
                        ProfileGroupOps.deleteProfileGroups(conn, pid);
                    } else {
                        ProfileGroupOps.deleteProfileGroups(conn, pid);
                        for (int i1=0; i1<groups.length; i1++)
                        {
                            ProfileGroupOps.addProfileGroup(conn, pid, groups[i1]);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every failure is rethrown as a new Exception with message 4289 for the partner, and
            // the original exception is not attached.
            throw new Exception(SystemLog2.clientFormat(3, 4289, pid));
        }
    }
    /**
     * Install a routing rule list into the TN database, with no ACDL assets.
     * @param data
     * @param response
     * @param dbop
     * @param ruleImportOptions
     * @param force
     * @param print
     * @param sim
     * @exception Exception
     */
    public static void installRules(
            RoutingRuleList    data,
            List<ExtendedImportMessage> response,
            boolean            dbop,
            String             ruleImportOptions,
            boolean            force,
            boolean            print,
            boolean            sim)
    throws Exception {
        installRules(data, response, dbop, ruleImportOptions, force, print, sim, null);
    }

    public static void installRules(RoutingRuleList data, List<ExtendedImportMessage> response, boolean dbop, String ruleImportOptions, boolean force, boolean print, boolean sim, List<AcdlAsset> acdlAssets) throws Exception {

        // bail immediately if no data or no db operation
        if (data == null || data.size() == 0 || !dbop) return;

        // Nothing happens without dbop, so rules are not even printed in display-only mode. First
        // each rule's ACDL status is applied. A rule with an invalid status is removed from the
        // input list, and the index steps back so the next rule is not skipped. A removed rule
        // takes part in no merge mode.
        for(int i = 0; i < data.size(); i ++){
            if (!replaceRuleVariables(response, data.getRule(i), acdlAssets, print)){
                data.remove(i);
                i--;
            }
        }


        // data is ok; dive right in
        try {
            // With neither flag set, the default merge below runs. That is the case for null and
            // for any string other than the two constants.
            boolean replaceList = false;    // we default to "insert if new,
            boolean appendList = false;     // update if forced"
            if (print) print("\nROUTING RULES\n");

            // determine the merge method (if any)
            if ("REPLACE_LIST".equals(ruleImportOptions)) {
                replaceList = true;
            } else if ("APPEND_TO_LIST".equals(ruleImportOptions)) {
                appendList = true;
            }

            // handle overwrites of existing data (actually deletes it first)
            if (replaceList) {
                // Replace mode validates every rule first. The first rule that fails returns at
                // once and nothing is written. validateRule has already recorded why it failed and
                // may have rewritten partner and type IDs in the rules.
                if (print) print("** replacing existing rules");


                int i = 0;
                boolean procRuleStatus = false;
                for (i = 0; i < data.size(); i++) {
                    RoutingRule r = data.getRule(i);

                    procRuleStatus = validateRule(r, response, r.getID(), print, sim);
                    if (!procRuleStatus) {
                        return;
                    }
                }

                // all rules are validated; proceed with the installation (REPLACE_LIST case)

                if (sim) {
                    // A simulated replace records name-to-ID entries for DLS resolution. It adds
                    // one message with code 1162 and no import status or severity, because
                    // addExtendedImportDetails is not applied.
                    for (i = 0; i < data.size(); i++) {
                        RoutingRule r = data.getRule(i);
                        simulatedProcRuleCache.put(r.getName(), r.getID());
                    }

                    ExtendedImportMessage message = createImportMessage("processingrule", "", "", DataConstants.IMPORT_MSG_MESSAGE, 1162, print);
                    response.add(message);
                    return;
                }

                // The stored list is captured before the bulk save, so each replaced rule can be
                // written to the activity log as a DELETE afterwards.
                RoutingRuleList ruleListTobedeleted = RoutingRuleStore.getList();

                // clear old data by using "bulk" save
                RoutingRuleStore.save(data);

                //Log to activity
                for (i = 0; i < ruleListTobedeleted.size(); i++) {
                    // Every rule that was in the list before the save is logged as deleted, and
                    // then every imported rule as inserted.
                    RoutingRule r = ruleListTobedeleted.getRule(i);
                    DeployActivityLogLogger.logActivityLogEntry("Processing Rule", "DELETE", null, null, r.getID(), r.toString());
                }

                for (i = 0; i < data.size(); i++) {
                    RoutingRule r = data.getRule(i);
                    DeployActivityLogLogger.logActivityLogEntry("Processing Rule", "INSERT", null, null, r.getID(), r.toString());
                }


                // As in simulation, replace mode reports one summary message instead of one
                // message per rule.
                ExtendedImportMessage message = createImportMessage("processingrule", "", "", DataConstants.IMPORT_MSG_MESSAGE, 1162, print);
                response.add(message);
                return;
            }

            // append the imported rules to the existing rule list
            if (appendList) {
                // handle potential clashes in ID
                Hashtable existingIDs = new Hashtable();
                // Append mode. Every imported ID is put in existingIDs, and the second loop looks
                // each rule's ID up in that same set. Each appended rule therefore gets a fresh ID
                // from IDMaker. No validation and no per-rule message happens in this mode, and in
                // simulation nothing is saved.
                String dummyVal = "";
                for (int i = 0; i < data.size(); i++) {
                    RoutingRule r = data.getRule(i);
                    String d = r.getDescription();
                    // Long descriptions are cut for printing: over 60 characters, the first 59 are
                    // kept and "..." is added. A 75-character description prints as 59 characters
                    // plus "...".
                    if (d != null && d.length() > 60) d = d.substring(0, 59) + "...";
                    if (print) print("(" + i + ") " + d);
                    existingIDs.put(r.getID(), dummyVal);
                    if (sim) simulatedProcRuleCache.put(r.getName(), r.getID());
                }
                // Imported rules are added after the stored rules, and the combined list is saved
                // in one call.
                RoutingRuleList storedRules = RoutingRuleStore.getList();
                for (int i = 0; i < data.size(); i++) {
                    RoutingRule r = data.getRule(i);
                    if (existingIDs.containsKey(r.getID())) {
                        r.setID(IDMaker.get());
                    }
                    storedRules.addElement(r);
                }
                if (print) print("** appending to create " + storedRules.size() + "-element rule list");
                if (dbop && !sim) RoutingRuleStore.save(storedRules);
                return;
            }
            // Default merge. The imported rules are sorted by ascending index before processing,
            // so indices 3, 1, 2 are handled as 1, 2, 3. The comparator casts the index difference
            // to int.
            RoutingRule[] rules = data.list();
            List<RoutingRule> rulesList = Arrays.asList(rules);
            Comparator<RoutingRule> ruleComparator = new Comparator<RoutingRule>() {
                public int compare(RoutingRule rule0, RoutingRule rule1)
                {
                    return (int)(rule0.getIndex() - rule1.getIndex());
                }
            };
            Collections.sort(rulesList, ruleComparator);
            // The sorted order replaces the contents of data in place, so the caller's list ends
            // up reordered.
            data.removeAllElements();
            data.addAll(rulesList);

            // default merge method: "insert if new, update if forced"
            RoutingRule r = null;
            RoutingRule r2 = null;
            String orgRuleId = null;            // original ID of the imported rule

            // Each rule is matched by ID, in simulation against the simulated map first, and then
            // by name in the store. A match supplies the stored index and last change ID, and a
            // match by name also supplies the stored ID.
            for (int i = 0; i < data.size(); i++) {
                r = data.getRule(i);
                if (dbop) {
                    // do we already have this rule?
                    orgRuleId = r.getID();
                    // Cleared on each pass, so a lookup failure leaves no match from the previous
                    // rule.
                    r2 = null;
                    // A RoutingException from either lookup is treated as the rule not existing.
                    try {
                        if(sim){
                            r2 = simulatedProcRuleByIdCache.get(r.getID());
                            if(r2 == null)
                                r2 = RoutingRuleStore.getRule(r.getID());
                        }
                        else
                            r2 = RoutingRuleStore.getRule(r.getID());
                    } catch (RoutingException e) {
                        r2 = null;
                    }

                    // Found by ID. The imported rule keeps the stored rule's position and last
                    // change ID, so an update does not move it.
                    if (r2 != null) {
                        // keep the index and change ID of the existing rule
                        r.setIndex(r2.getIndex());
                        r.setLastChangeID(r2.getLastChangeID());

                    } else {
                        // The lookup by name goes only to the store, not to the simulated maps.
                        try {
                            r2 = RoutingRuleStore.getRuleByName(r.getName());
                        } catch (RoutingException e) {
                            r2 = null;
                        }
                        if (r2 != null) {
                            // matched by name: take over the existing rule's ID, change ID and index
                            r.setID(r2.getID());
                            r.setLastChangeID(r2.getLastChangeID());
                            r.setIndex(r2.getIndex());
                        }
                    }

                    // A new rule is validated and then, outside simulation, added with the store's
                    // current last change ID. Messages report orgRuleId, the ID from the import.
                    if (r2 == null) {
                        // new Rule, so insert
                        if(validateRule(r, response, orgRuleId, print, sim))
                        {
                            if (sim) {
                                simulatedProcRuleCache.put(r.getName(), r.getID());
                                simulatedProcRuleByIdCache.put(r.getID(), r);
                            }
                            else {
                                RoutingRuleStore.add(r, RoutingRuleStore.getLastChangeId());

                                DeployActivityLogLogger.logActivityLogEntry("Processing Rule", "INSERT", null, null, r.getID(), r.toString());
                            }
                            ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, r.getName(), DataConstants.IMPORT_MSG_INSERT, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                        }
                    }
                    else if(validateRule(r, response, orgRuleId, print, sim))
                    {
                        // For an existing rule validation runs before force is checked. A rule
                        // whose references do not resolve is neither updated nor reported as a
                        // conflict, apart from validateRule's own message.
                        if (force) {
                            // conflict with existing rule, and user has forced update
                            if (sim) {
                                simulatedProcRuleCache.put(r.getName(), r.getID());
                                simulatedProcRuleByIdCache.put(r.getID(), r);
                            }
                            else {
                                // update existing rule
                                RoutingRuleStore.update(r);
                                //Log to activity
                                ActivityLogLogger_UpdateOps.logRuleUpdate(r2, r, "Asset Deployment");
                            }
                            ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, r.getName(), DataConstants.IMPORT_MSG_UPDATE, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));

                        } else {
                            // conflict, but user has not forced
                            ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, r.getName(), DataConstants.IMPORT_MSG_WARNING, 1160, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
                        }
                    }

                } else {
                    if (print) print("-" + data.getRule(i).getName());
                }
            }

        } catch (Throwable t) {
            // One failure stops the remaining rules. It yields a single CRITICAL message with no
            // ID or name, which createImportMessage fills in cloud mode.
            ExtendedImportMessage message = createImportMessage("processingrule", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
        }

    }

    /**
     * Cloud-only template import; the ACDL list is not used. Templates are matched by template ID
     * in the current store. A new template is imported, an existing one is overwritten only with
     * force, and otherwise CONFLICT is reported. Simulation writes nothing but reports what would
     * happen, and a null element is skipped.
     */
    @B2BCloud
    public static void installTpaTemplates(Vector data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim, List<AcdlAsset> acdlAssets) throws Exception {
        // bail immediately if no data
        if (data == null || data.size() == 0) return;

        String tpaTemplateId = null;
        String tpaTemplateName = null;

        for (Enumeration elems = data.elements(); elems.hasMoreElements();) {
            tpaTemplateId = null;
            tpaTemplateName = null;
            try{
                TPATemplateDef tpaTemplate = (TPATemplateDef) elems.nextElement();

                if(tpaTemplate != null){
                    tpaTemplateId = tpaTemplate.getTemplateID();
                    tpaTemplateName = tpaTemplate.getTemplateName();
                    if(dbop){
                        // An existing template is fetched by ID only to decide between insert,
                        // update and conflict.
                        TPATemplateDef oldTPATemplateDef = TPATemplateStore.current().getTPATemplate(tpaTemplateId);
                        if(oldTPATemplateDef == null){
                            if(!sim){
                                TPATemplateStore.current().importTPATemplate(tpaTemplate, force);
                                //Log to Activity Log
                                DeployActivityLogLogger.logActivityLogEntry("TPATemplate", "INSERT", null, null, null, tpaTemplate.toLogAsString());
                            }
                            ExtendedImportMessage message = createImportMessage("tpatemplate", tpaTemplateId, tpaTemplateName, DataConstants.IMPORT_MSG_INSERT, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                        }
                        else if(force){
                            // A forced overwrite goes through importTPATemplate with force true,
                            // the same call as an insert.
                            if(!sim){
                                TPATemplateStore.current().importTPATemplate(tpaTemplate, force);
                            }
                            ExtendedImportMessage message = createImportMessage("tpatemplate", tpaTemplateId, tpaTemplateName, DataConstants.IMPORT_MSG_UPDATE, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                        }
                        else {
                            // conflict, but user has not forced
                            ExtendedImportMessage message = createImportMessage("tpatemplate", tpaTemplateId, tpaTemplateName, DataConstants.IMPORT_MSG_WARNING, 1160, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
                        }
                    }
                    else{
                        // Without dbop the template name is printed even when print is false.
                        print("-" + tpaTemplateName);
                    }
                }
            }catch(Throwable t){
                ExtendedImportMessage message = createImportMessage("tpatemplate", tpaTemplateId, tpaTemplateName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
            }
        }
    }
    public static void installTPAs (Vector data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception {
        installTPAs(data, response, dbop, force, print, sim, null);
    }

    /**
     * Per agreement: applies any ACDL "TPA Status" override, resolves the sender and receiver
     * through validateTPA, then inserts, force-updates or reports a conflict. An invalid status or
     * an unresolved partner skips that agreement. An exception is reported CRITICAL and the loop
     * continues.
     */
    public static void installTPAs (Vector data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim, List<AcdlAsset> acdlAssets) throws Exception {

        // bail immediately if no data
        if (data == null || data.size() == 0) return;


        // data is ok; dive right in
        String tpaId = null;
        String tpaDesc = null;

        if (print) print("\nTPAS");
        tpaLoop:
        for (Enumeration elems = data.elements(); elems.hasMoreElements();) {
            tpaId = null;
            tpaDesc = null;

            try {

                TPA tpa = (TPA) elems.nextElement();

                tpaId = tpa.getTPAID();
                // Agreements are named in messages as "agreementID - senderName - receiverName".
                tpaDesc = tpa.getAgreementID() + " - " + tpa.getSenderDisplayName() + " - " + tpa.getReceiverDisplayName();
                List<AcdlAssetProperty> properties = null;

                // An ACDL asset matches when the first element of its decoded asset name equals
                // the agreement ID. Only the trimmed values "agreed", "proposed" and "disabled"
                // are accepted, exactly as written; any other value reports CRITICAL and skips the
                // agreement.
                if (acdlAssets != null && acdlAssets.size() > 0) {
                    for (AcdlAsset acdlAsset : acdlAssets) {
                        String[] assetInfo = RepoToRuntimeUtil.parseAsset(acdlAsset.getName());
                        String[] assetName = RepoToRuntimeUtil.decodeAssetName(assetInfo[2]);
                        if ((tpa.getAgreementID()).equals(assetName[0])) {
                            properties = acdlAsset.getProperties();
                            break;
                        }
                    }

                    if (properties != null && properties.size() > 0) {
                        for (AcdlAssetProperty property : properties) {
                            if (property.getName().equals("TPA Status")) {
                                String status = (String) property.getValues().get(0);
                                if (status != null && (status.trim().equals("agreed") || status.trim().equals("proposed") || status.trim().equals("disabled"))) {
                                    tpa.setStatus(status.trim());
                                }else{

                                    // invalid status: skip this TPA
                                    ExtendedImportMessage message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2, 1177), null, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                                    continue tpaLoop;
                                }
                            }
                        }
                    }
                }

                if (dbop) {

                    // validateTPA may rewrite the sender and receiver IDs to partners found by
                    // display name. The existence check below then uses the rewritten IDs.
                    if(validateTPA(tpa, response, print, sim))
                    {
                        // do we already have this TPA?
                        TPA oldTPA = TPAStore.current().getTPA(tpa.getSenderID(), tpa.getReceiverID(), tpa.getAgreementID());

                        // Existing agreements are looked up by sender, receiver and agreement ID,
                        // not by TPA ID. An agreement whose partners were remapped is therefore
                        // compared against the target's partners.
                        if (oldTPA == null) {
                            // new TPA, so we can add it
                            if (sim) {
                                ExtendedImportMessage message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_INSERT, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                            }
                            else {
                                TPAStore.current(); // forces initialization if it has not yet happened
                                // importTPA is given the force flag on the insert path as well as
                                // the update path.
                                TPAStore.importTPA(tpa, force);

                                //log to activity log
                                DeployActivityLogLogger.logActivityLogEntry("TPA", "INSERT", null, null, null, tpa.toLogAsString());

                                ExtendedImportMessage message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_INSERT, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                            }

                        } else if (force) {
                            // conflict with existing TPA; but user wants to force the update
                            if (sim) {
                                ExtendedImportMessage message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_UPDATE, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                            }
                            else {
                                TPAStore.current(); // forces initialization if it has not yet happened
                                TPAStore.importTPA(tpa, force);

                                //log to activity log
                                ActivityLogLogger_UpdateOps.logTPAUpdate(oldTPA, tpa, "Asset Deployment");
                                ExtendedImportMessage message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_UPDATE, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                            }

                        } else {
                            // conflict with existing TPA, but user has not forced an update
                            ExtendedImportMessage message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_WARNING, 1160, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
                        }

                    }

                } else {
                    // Display-only mode prints the agreement description even when print is false.
                    print("-" + tpaDesc);
                }


            } catch (Throwable t){
                ExtendedImportMessage message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
            }
        }
        return;
    }

    public static void installSecurities (IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception {

        // bail immediately if no recognizable data
        if (data == null)
            return;

        // Each key of the section is a partner ID, and its value holds that partner's security
        // table.
        IDataCursor cSecurity = data.getCursor();

        // data is ok; dive right in
        IData ptnrData = null;
        Hashtable ptnrSec = null;
        Profile prf;
        ProfileSummary summ = null;
        String partnerID = null;
        String partnerName = null;

        if (print) print("\nSECURITIES INFO\n");

        try {
            // validateSecurities checks the whole section before any certificate is stored.
            // Outside cloud mode an unresolved owner or partner makes it throw. The outer catch
            // then records one CRITICAL message and no certificates are imported.
            validateSecurities(data, response, print, sim);

            while (cSecurity.next()) {  // for each partner
                try {
                    partnerID = null;
                    partnerName = null;

                    partnerID = cSecurity.getKey();
                    ptnrData = (IData) cSecurity.getValue();
                    // Each partner entry keeps its security table under "data". Entries without
                    // one are skipped.
                    ptnrSec = (Hashtable) ValuesEmulator.get(ptnrData, "data"); /* access the hashtable of security data */
                    if (ptnrSec == null)
                        continue;

                    if (print) print("security data for (" + partnerID + ")");

                    if (dbop) {
                        // validate partner ID
                        if(sim){
                            // In simulation only profiles added in this run are looked at, and
                            // every entry is then skipped, so simulation writes no certificates.
                            prf = simulatedProfileCache.get(partnerID);
                            ProfileSummary sum = null;

                            if (prf != null) {
                                partnerName = prf.getDisplayName();
                                sum = new ProfileSummary();
                                sum.setCorporationName(prf.getCorporation().toString());
                                sum.setProfileID(prf.getCorporation().getPartnerID());
                            }
                            if (sum == null){
                                SystemLog2.clientFormat(3, 4281, partnerID);
                            }
                            continue;
                        }
                        // Outside simulation the partner has to be in the profile summary cache.
                        // Its certificate data is then stored through CertUtil, and force is
                        // passed through.
                        summ = ProfileStore.getProfileSummaryFromCache(partnerID);
                        if (summ != null) {
                            partnerName = summ.getDisplayName();
                            CertUtil.setCertDataForPartner(ptnrSec, partnerID, false, true, force);
                        } else {
                            //error case - Partner not found. Certificates cannot be imported
                            SystemLog2.clientFormat(3, 4281, partnerID);
                        }
                    }
                } catch (Throwable t){
                    // A failure is logged and recorded for this partner only, and the loop
                    // continues.
                    SystemLog2.logError(t);
                    // In cloud mode an EXMLException contributes its info string as the message
                    // text, with no stack trace attached.
                    if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode()) && t instanceof EXMLException) {
                        ExtendedImportMessage message = createImportMessage("security", partnerID, partnerName, DataConstants.IMPORT_MSG_ERROR, ((EXMLException) t).getInfoString(),null, print);
                        response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                    }
                    else {
                        ExtendedImportMessage message = createImportMessage("security", partnerID, partnerName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                        response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                    }
                }
            }
            return;

        } catch (Throwable t) {
            ExtendedImportMessage message = createImportMessage("security", partnerID, partnerName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
        }

    }

    public static void installDLS(IData [] data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception {
        if (data == null || data.length == 0) return;
        String ruleName = null;
        String ruleId = null;
        boolean isUpdate = false;
        if (print) {
            print("\nDLS\n");
        }
        // Each rule is an IData keyed by field names such as "RuleName". Each rule has its own
        // try, so one failure does not stop the others.
        for (IData rule : data) {
            try {
                ruleName = null;
                ruleId = null;
                isUpdate = false;

                // Cleared on each pass so that error messages never carry the previous rule's name
                // or ID.
                ruleName = (String) ValuesEmulator.get(rule, "RuleName");
                // A rule without RuleName gets a CRITICAL message with no ID or name, built from
                // message 1001.
                if (ruleName == null) {
                    String msg = SystemLog2.clientFormat(2, 1001, "DLSRuleName", "DLSRuleName");
                    ExtendedImportMessage message = createImportMessage("dls", null, null, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                } else if (!dbop) {
                    if (print) {
                        print("- " + ruleName);
                    }
                } else {
                    // In simulation the rule names recorded earlier in this batch are checked
                    // before the database.
                    if (sim) {
                        ruleId = simulatedDLSRulesCache.get(ruleName);
                        if (ruleId == null) {
                            ruleId = DLSOperations.getRuleID(ruleName);
                        }
                    } else {
                        ruleId = DLSOperations.getRuleID(ruleName);
                    }
                    // If no rule has this name, it is added. If one exists and force is set, it is
                    // replaced. Otherwise CONFLICT is reported and the rule is skipped.
                    if (ruleId == null) {
                        isUpdate = false;
                    } else if (force) {
                        isUpdate = true;
                    } else {
                        ExtendedImportMessage message = createImportMessage("dls", ruleId, ruleName, DataConstants.IMPORT_MSG_WARNING, 1160, print);
                        response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
                        continue;
                    }
                    // A forced replacement first deletes the stored rule outside simulation, and
                    // then add runs with isUpdate true.
                    if (isUpdate && !sim) {
                        DLSOperations.deleteRules(new String[] {ruleId}, new TreeSet(), "Asset Deployment");
                    }
                    // Simulation runs the same reference checks against the caches and the
                    // database without storing the rule.
                    if(sim) {
                        DLSOperations.AddResults res = simulateAddDLS(rule, isUpdate);
                        ruleName = (String) ValuesEmulator.get(rule, "RuleName");
                        ruleId = res.getRuleID();
                        if (res != null) {
                            String[] errors = res.getErrors();
                            // Each error reported by the add becomes its own CRITICAL message.
                            // Without errors, one ADDED or UPDATED message is recorded, depending
                            // on isUpdate.
                            if (errors != null) {
                                for (String error : errors) {
                                    ExtendedImportMessage message = createImportMessage("dls", ruleId, ruleName, DataConstants.IMPORT_MSG_ERROR, error, null, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                                }
                            } else {
                                ExtendedImportMessage message = createImportMessage("dls", ruleId, ruleName, isUpdate ? DataConstants.IMPORT_MSG_UPDATE : DataConstants.IMPORT_MSG_INSERT, print);
                                if (isUpdate) {
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                                } else {
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                                }
                            }
                        }
                    } else {
                        // The real add takes the same update flag and returns either a list of
                        // errors or the rule ID.
                        DLSOperations.AddResults res = DLSOperations.add(rule, isUpdate, "Asset Deployment");
                        ruleName = (String) ValuesEmulator.get(rule, "RuleName");
                        ruleId = res.getRuleID();
                        if (res != null) {
                            String[] errors = res.getErrors();
                            if (errors != null) {
                                for (String error : errors) {
                                    ExtendedImportMessage message = createImportMessage("dls", ruleId, ruleName, DataConstants.IMPORT_MSG_ERROR, error, null, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                                }
                            } else {
                                ExtendedImportMessage message = createImportMessage("dls", ruleId, ruleName, isUpdate ? DataConstants.IMPORT_MSG_UPDATE : DataConstants.IMPORT_MSG_INSERT, print);
                                if (isUpdate) {
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                                } else {
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                ExtendedImportMessage message = createImportMessage("dls", ruleId, ruleName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
            }
        }
    }

    public static void installFP(IData[] data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception {
        if (data == null || data.length == 0) return;
        if (print) {
            print("\nFunctional Permissions\n");
        }
        // Display-only mode prints each pair as "permission name - role", where the name comes
        // from the permission's import name.
        if( !dbop) {
            for(IData rolePermission : data) {
                String role = ValuesEmulator.getString(rolePermission, "Role");
                String permission = ValuesEmulator.getString(rolePermission, "Permission");
                String fpName = FunctionalPrivilegeSet.getFPPermissionNameForImport(permission) + " - " + role;
                print("- " + fpName);
            }
            return;
        }

        // The whole array is submitted in a single call under "Add". The result comes back in the
        // same IData: "AddResponse" holds one status per input, in input order, and
        // "errorMessages" may also be set. force is never consulted.
        IData addFP = IDataFactory.create();
        ValuesEmulator.put(addFP, "Add", data);
        if(sim) {
            simulateAddFP(addFP);
        } else {
            FPOperations.modify(addFP, "Asset Deployment");
        }

        // Each status is reported in order. Insert gives ADDED, update gives CONFLICT with code
        // 1160, and error gives CRITICAL with message 4343. Any other status value adds no
        // message.
        int[] insertStatus = (int[]) ValuesEmulator.get(addFP, "AddResponse");
        if (insertStatus != null) {
            for(int i = 0; i < data.length; i++) {
                IData rolePermission = data[i];
                String role = ValuesEmulator.getString(rolePermission, "Role");
                String permission = ValuesEmulator.getString(rolePermission, "Permission");
                String fpName = FunctionalPrivilegeSet.getFPPermissionNameForImport(permission) + " - " + role;
                if (insertStatus[i] == FPOperations.STATUS_INSERT) {
                    ExtendedImportMessage message = createImportMessage("functionalpermission", fpName, fpName, DataConstants.IMPORT_MSG_INSERT, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                } else if (insertStatus[i] == FPOperations.STATUS_UPDATE) {
                    ExtendedImportMessage message = createImportMessage("functionalpermission", fpName, fpName, DataConstants.IMPORT_MSG_WARNING, 1160, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
                } else if (insertStatus[i] == FPOperations.STATUS_ERROR) {
                    String msg = SystemLog2.clientFormat(3, 4343);
                    ExtendedImportMessage message = createImportMessage("functionalpermission", fpName, fpName, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                }
            }
        }

        // General errors from the call are reported without an ID or a name.
        String [] errors = (String[]) ValuesEmulator.get(addFP, "errorMessages");
        if (errors != null) {
            for (String error : errors) {
                ExtendedImportMessage message = createImportMessage("functionalpermission", null, null, DataConstants.IMPORT_MSG_ERROR, error, null, print);
                response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
            }
        }
    }

    public static void installFieldDefs(Vector data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception {
        if (data == null) return;
        String id = null;
        String nm = null;
        String groupName = null;
        ProfileFieldMetaData pfmd=null;
        ProfileFieldMetaData pfmd2=null;
        ProfileDictionary p_dict = ProfileDictionary.getProfileDictionary();

        if (print) {
            print("\nFIELD DEFINITIONS\n");
        }

        // One connection serves all definitions and is released in finally. ProfileDictionary is
        // initialised again there, after simulation too.
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            // The field group tables are read once, before the loop. Groups simulated earlier in
            // this run come from revSimulatedFieldGroupCache instead.
            Hashtable lookup = LookupStore.getFieldGroups();
            Hashtable revlookup = reverseHash(LookupStore.getFieldGroups());

            // Each definition has its own try. A SQL error may give a fresh connection through
            // handleSQLException, and a null connection ends the method.
            for (int i = 0; i < data.size(); i++) {
                try {
                    id = null;
                    nm = null;
                    pfmd=(ProfileFieldMetaData)data.elementAt(i);
                    id = pfmd.getFieldID();
                    nm = pfmd.getFieldName();
                    if (dbop) {
                        // The existing definition is found by field ID. Failing that, a standard
                        // field, which has a table and column, is matched on them. An extended
                        // field is matched by group name and field name, or, without a group name,
                        // by the key "Group-ID:" + group ID + name, so group 3 and field "Region"
                        // give "Group-ID:3Region". A match rewrites the imported field ID.
                        pfmd2=p_dict.getFieldDefinition(id);
                        if(pfmd2==null){
                            if(pfmd.getTable()==null && pfmd.getColumn()==null){
                                Object group_id=null;
                                if(sim){
                                    group_id = revSimulatedFieldGroupCache.get(pfmd.getGroupName());
                                    if(group_id==null){
                                        group_id = lookup.get(pfmd.getGroupName());
                                    }
                                }
                                else{
                                    group_id = lookup.get(pfmd.getGroupName());
                                }
                                // The group name has to resolve to a Short. A name found in
                                // neither the simulated cache nor the table makes this unboxing
                                // throw, and the definition is reported CRITICAL.
                                int groupID=((Short)group_id).shortValue();
                                groupName=pfmd.getGroupName();
                                if(groupName!=null) {
                                    pfmd2 = p_dict.getExtendedFieldDefinitionByGrpName(groupName,nm);
                                } else {
                                    pfmd2 = p_dict.getExtendedFieldDefinition("Group-ID:" + groupID + nm);
                                }
                            }
                            else{
                                pfmd2 = p_dict.getStandardFieldDefinition(pfmd.getTable(),pfmd.getColumn());
                            }
                            if(pfmd2 != null) {
                                pfmd.setFieldID(pfmd2.getFieldID());
                            }
                        }
                        // validateFieldGroup sets the group ID to the target's ID for the same
                        // group name. When the name is unknown it reports MISSING_DEPENDENCY and
                        // the definition is skipped.
                        if (validateFieldGroup(pfmd, lookup, revlookup, response, print, sim) == true) {

                            // No match means insert, force means update, and otherwise CONFLICT.
                            // The insert message uses the imported ID, while the update and
                            // conflict messages use the possibly rewritten field ID.
                            if (pfmd2 == null) {
                                if(sim){
                                    simulatedFieldDefCache.put(id, pfmd);
                                    ExtendedImportMessage message = createImportMessage("fielddefinition", id, nm, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                                }
                                else{
                                    ProfileFldDefOps.addFieldDefinition(conn, pfmd);

                                    DeployActivityLogLogger.logActivityLogEntry("Field Definition", "INSERT", null, null, null, pfmd.toString());
                                    ExtendedImportMessage message = createImportMessage("fielddefinition", id, nm, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                                }
                            } else if (force) {
                                if(sim){
                                    simulatedFieldDefCache.put(id, pfmd);
                                    ExtendedImportMessage message = createImportMessage("fielddefinition", pfmd.getFieldID(), nm, DataConstants.IMPORT_MSG_UPDATE, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));

                                }
                                else{
                                    ProfileFldDefOps.updateFieldDefinition(conn, pfmd);

                                    ActivityLogLogger_UpdateOps.logpfmdUpdate(pfmd2, pfmd, "Asset Deployment");
                                    ExtendedImportMessage message = createImportMessage("fielddefinition", pfmd.getFieldID(), nm, DataConstants.IMPORT_MSG_UPDATE, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                                }
                            } else {
                                ExtendedImportMessage message = createImportMessage("fielddefinition", pfmd.getFieldID(), nm, DataConstants.IMPORT_MSG_WARNING, 1160, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
                            }
                        }
                    } else {
                        if (print) {
                            print("- " + "(" + id + ")  " + nm);
                        }
                    }
                } catch (Throwable t) {
                    ExtendedImportMessage message = createImportMessage("fielddefinition", id, nm, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                    // After a SQL error the connection is handed to handleSQLException. A null
                    // return ends the method, since no connection is left for the remaining
                    // definitions.
                    if(t instanceof SQLException) {
                        conn = Datastore.handleSQLException(conn, t);
                        if (conn == null) return;
                    }
                }
            }
        } catch (Throwable t) {
            // An error outside any one definition, such as failing to get the connection, ends the
            // method with a single CRITICAL message.
            if(t instanceof SQLException) {
                conn = Datastore.handleSQLException(conn, t);
            }
            ExtendedImportMessage message = createImportMessage("fielddefinition", id, nm, DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
            return;
        } finally {
            Datastore.releaseConnection(conn);
            ProfileDictionary.init();
        }
    }

    public static void installProfiles(Vector data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception {
        installProfiles(data, response, dbop, force, print, sim, null);
    }

    /**
     * Cloud variant. It clears the delivery queue of every profile whose queue is not among the
     * imported queue keys, then delegates. With no queue data at all, every profile's queue is
     * cleared. With queue data, profiles with an empty queue name are left alone.
     */
    public static void installProfiles(IData queueData, Vector data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim,
    								   List<AcdlAsset> acdlAssets) throws Exception {
        if (data != null && data.size() > 0) {
            String[] keys = (queueData != null) ?  ValuesEmulator.getKeys(queueData) : null;
            List<String> queueIDs = (keys != null) ? Arrays.asList(keys) : null;
            for (Iterator profileItr = data.iterator(); profileItr.hasNext();) {
                Profile prof = (Profile) profileItr.next();
                String queueName = (prof.getCorporation() != null) ? prof.getCorporation().getDeliveryQueue() : null;
                if (queueIDs == null || (!StringUtils.isEmpty(queueName) && !queueIDs.contains(queueName))) {// In case no deployables got selected, then undeployed asset should be set to null
                    if (prof.getCorporation() != null) {
                        prof.getCorporation().setDeliveryQueue(null);
                    }
                }
            }
        }
        installProfiles(data, response, dbop, force, print, sim, acdlAssets);
    }

	public static void installProfiles(Vector data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim, List<AcdlAsset> acdlAssets) throws Exception {
		if (data == null) 
		{
			return;
		}


		// This holds the hub's account data. Profiles in the main loop use their own userIData but
		// attach accounts through this IData's cursor.
		IData useraccounts = IDataFactory.create();
		// Set when anything is written or simulated. Outside simulation it triggers one cluster
		// notification and one summary refresh at the end.
		boolean savedAProfile = false;
		String id=null, profName=null, inputHubId=null;
		Profile prof = null;

		Profile inputHubProf=null;

		
		if(print) {
			print("\nPROFILES\n");
		}

		Connection conn = null;
		Hashtable contactTypes = null,revContactTypes = null,
				idTypes = null,revIdTypes = null,
				profileGroups=null,revProfileGroups = null;
		
		// The lookup tables are read once here. validateProfile may refresh its own parameters in
		// cloud mode, but being local copies those refreshed tables do not reach later calls.
		if(dbop) {			
			contactTypes = LookupStore.getContactTypes();
			idTypes = LookupStore.getExternalIDTypes();
			profileGroups=LookupStore.getProfileGroups();
			
			revContactTypes = reverseHash(LookupStore.getContactTypes());
			revIdTypes = reverseHash(LookupStore.getExternalIDTypes());
			
			revProfileGroups = reverseHash(LookupStore.getProfileGroups());
		}
		
		try {
			
			conn=Datastore.getConnection();
			
			boolean isInit = false;
			
			// A data set of exactly one profile whose partner ID equals this fixed literal skips
			// both the ACDL pass and the hub handling, and goes straight to the loop below.
			if (data.size() == 1) {
				prof = (Profile) data.elementAt(0);
				if ("000000000000000000000000".equals(prof.getCorporation().getPartnerID())) {
					isInit = true;
				}
			}
			
			// First pass. ACDL overrides are applied, and profiles with an invalid status are
			// removed. Every profile marked as self is taken out of the list; if there are
			// several, the last one becomes the hub.
			if (!isInit) {
				for (int i = 0; i < data.size(); i++)
				{
					prof = (Profile) data.elementAt(i);
					if (!replacePartnerVariables(response, prof, acdlAssets, print)) {
						data.remove(i);
						i--;
						continue;
					}
					if (prof.getCorporation().isSelf()) {
						inputHubProf=prof;
						inputHubId = inputHubProf.getCorporation().getPartnerID();
						data.remove(i);
						i--;
					}
				}
				if(dbop) {
					if(inputHubProf!=null) {
						id = inputHubProf.getCorporation().getPartnerID();
						profName= inputHubProf.getDisplayName();
						
						// Hub cases. With no hub on the server, the imported hub is inserted. With
						// a hub and force, the same ID is replaced, and a different ID with the
						// same display name takes over the stored ID. A different name gives
						// CONFLICT 4429, and without force the result is CONFLICT 4430.
						String existingHubId=ProfileStore.getMyID();
						if(existingHubId==null) { //there's not an existing hub profile => just do the insert
							if(print)  {
								print("(hub) "+inputHubId+"  "+inputHubProf.getDisplayName());
							}

							if(print)  {
								print("INSERTING "+inputHubProf.getDisplayName());
							}

							if(validateProfile(inputHubProf, contactTypes, revContactTypes, idTypes, revIdTypes,profileGroups, revProfileGroups, response, print,sim)) {
								if(sim) {
									simulatedProfileCache.put(inputHubProf.getCorporation().getPartnerID(), inputHubProf);
									dlsSimulatedProfileCache.put(inputHubProf.getCorporation().getDisplayName(), inputHubProf);
									ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);
		                            response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
								}else {
									// insertProfile returns the stored partner ID. Users are
									// registered under that ID and linked through insertUser even
									// when print suppressed account creation.
									String newHubID=ProfileInsertOps.insertProfile(conn, inputHubProf);
									
									DeployActivityLogLogger.logActivityLogEntry("Partner Profile", "INSERT", null, id, null,inputHubProf.toString());
									ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);
		                            response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
									IDataCursor cur = useraccounts.getCursor();
									ValuesEmulator.put(useraccounts,"partnerID", newHubID);
									ValuesEmulator.put(useraccounts,"callFrom", "import");
									Enumeration users = inputHubProf.getUsers();

									Vector usersV = new Vector();
									while (users.hasMoreElements()) {
										String username = (String)users.nextElement();
										if(!print) {
											ValuesEmulator.put(useraccounts,"username", username);
											Service.doInvoke("wm.tn.access", "createPartnerAccount", useraccounts);

											IData account = IDataFactory.create();
											IDataCursor icursor = account.getCursor();
											icursor.insertAfter("username", ValuesEmulator.getString(useraccounts,"username"));
											icursor.insertAfter("password",ValuesEmulator.getString(useraccounts,"password"));
											icursor.destroy();
											usersV.addElement(account);
										}	else {
											print("Warning : The Integration server / MWS user account '"+username+"' is not created. This needs to be done manually after import.");
										}
										ProfileUserOps.insertUser(newHubID, username, true);
										SystemLog2.log(5, SystemLog2.serverFormat(3, 3026, username));

									}

									if (usersV.size() > 0) {
										IData[] accounts = new IData[usersV.size()];
										usersV.copyInto(accounts);
										cur.insertAfter("users", accounts);
									}
									// The hub's groups are written through ProfileStore, not on
									// this connection.
									addProfileGroups(inputHubProf,conn,false);
									savedAProfile=true;
								}
							}
						}
						else { //there is an existing hub profile
							if(force) { //if force flag is true, then replace the existing profile
								// The stored hub is read before it is replaced, so the activity
								// log can record the old and new versions.
								Profile existingProf=ProfileStore.getProfile(existingHubId); //get the existing profile to use in the update activity logging

								if(existingHubId.equals(inputHubId)) { //if the existing hub ID is the same as the deployed profile's ID
									if( validateProfile(inputHubProf, contactTypes, revContactTypes, idTypes, revIdTypes,profileGroups, revProfileGroups, response, print, sim) && validateProfileForDuplicateExternalIds(inputHubProf,idTypes,response,print, null)) {
										if(sim) {
											simulatedProfileCache.put(inputHubProf.getCorporation().getPartnerID(), inputHubProf);
											dlsSimulatedProfileCache.put(inputHubProf.getCorporation().getDisplayName(), inputHubProf);
											ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_UPDATE, print);
				                            response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
											savedAProfile=true;
										}else {
											if(updateExistingProfile(inputHubProf,conn,response,print)) {
												ActivityLogLogger_UpdateOps.logPartnerUpdate(existingProf,inputHubProf,"Asset Deployment");
												ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_UPDATE, print);
					                            response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
												savedAProfile=true;
											}
										}
									}
								}
								else { //input hub id not same as the existing ID
									// The stored hub's name comes from the summary cache. A
									// ProfileStoreException leaves the name null, which counts as
									// a mismatch.
									String existingHubName=null;
									ProfileSummary sum = null;
									Profile oldProf=null;
									try {
										oldProf=ProfileStore.getProfile(existingHubId);
										 sum=ProfileStore.getProfileSummaryFromCache(existingHubId);
										if(sum!=null) {
											existingHubName=sum.getDisplayName();
										}
									}
									catch(ProfileStoreException e) {}

									if(existingHubName==null || !existingHubName.equals(inputHubProf.getDisplayName())) {

										String msg = SystemLog2.clientFormat(3, 4429, inputHubProf.getDisplayName(), inputHubId);
										ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
			                            response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.ERROR));
									}
									else {
										// When the names agree, the imported hub takes over the
										// stored hub's partner ID and then goes through the same
										// replacement as an ID match.
										Corporation corp = inputHubProf.getCorporation();
										if (corp != null)
											corp.setPartnerID(existingHubId);
										if(validateProfile(inputHubProf, contactTypes, revContactTypes, idTypes, revIdTypes,profileGroups, revProfileGroups, response, print, sim) && validateProfileForDuplicateExternalIds(inputHubProf,idTypes,response,print, null)) {
											if(sim) {
												simulatedProfileCache.put(inputHubProf.getCorporation().getPartnerID(), inputHubProf);
												dlsSimulatedProfileCache.put(inputHubProf.getCorporation().getDisplayName(), inputHubProf);
												ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_UPDATE, print);
					                            response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
												savedAProfile=true;
											}else {
												if(updateExistingProfile(inputHubProf,conn, response,print)) {
													ActivityLogLogger_UpdateOps.logPartnerUpdate(oldProf,inputHubProf,"Asset Deployment");
													ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_UPDATE, print);
						                            response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
													savedAProfile=true;
												}
											}
										}
									}
								}
							}
							else {
								String msg = SystemLog2.clientFormat(3, 4430, inputHubProf.getDisplayName(), inputHubId);
								ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
		                        response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.ERROR));
							}
						}
						// Delivery services are registered for the imported hub whichever case
						// applied, including conflicts.
						registerDeliveryServicesInfo(inputHubProf);
					}
					else { //no hub profile being deployed
						// No hub is imported and the server has none, so the whole profile import
						// stops with one MISSING_DEPENDENCY that refers to "Enterprise". In cloud
						// mode the message names the first profile with a non-empty partner ID, or
						// the last profile if none has one.
						if(ProfileStore.getMyID()==null) {
							String partnerId = null;
							String partnerName = null;
							
							if (ServerManager.isCloudMode())
							{
								for (int i = 0; i < data.size(); i++)
								{
									Profile profile = (Profile) data.elementAt(i);
									partnerId = profile.getCorporation().getPartnerID();
									partnerName = profile.getDisplayName();
									if (!Strings.isEmpty(partnerId))
										break;
								}
							}
							
							//fail if there's no hub profile being deployed and there's no hub profile on the server
							String msg  = SystemLog2.clientFormat(3, 4290);
							ExtendedImportMessage message = createImportMessage("partner", partnerId, partnerName, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
	                        response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", "Enterprise", "Enterprise"));
							return;
						}
					}
				}
			}

			// Main loop over the non-hub profiles. Each one is matched by partner ID, then, if
			// needed, by display name, and is then inserted or replaced. Every profile has its own
			// try, and a failure rolls back the shared connection.
			String replacedID = null;
			for (int i = 0; i < data.size(); i++)
			{
				try {

					id = null;
					profName= null;		
					replacedID = null;

					prof = (Profile) data.elementAt(i);
					id = prof.getCorporation().getPartnerID();
					profName= prof.getDisplayName();

					if(print)  {
						print("("+i+") "+id+"  "+prof.getDisplayName());
					}

					if(dbop) {
						Profile oldProf=null;
						ProfileSummary sum=null;

						try {
							// A ProfileStoreException from any of these lookups is swallowed, and
							// whatever sum then holds decides the path.
							sum=ProfileStore.getProfileSummaryFromCache(id);
							//with force set, a deleted summary is dropped when a profile of the same name exists
							sum = checkForDeletedProfile(force, prof, sum);
							
							//if the sum came back null using the PID, then it's possible that a different PID has the same name as the one we're about to insert.
							//getProfileByNameFromCache should pick up that PID, so we can attempt replacement below.
							if(sum==null) {
								sum=ProfileStore.getProfileSummaryByNameFromCache(prof.getDisplayName());

								//reuse the ID of the existing profile with the same name, so that it gets replaced below
								if(sum!=null) {
									// A match by name rewrites the imported partner ID to the
									// stored one, so the replacement below targets that profile.
									// In cloud mode the original ID is kept for messages.
									id = sum.getProfileID();
									if (ServerManager.isCloudMode())
									{
										replacedID = prof.getCorporation().getPartnerID();
									}
									prof.getCorporation().setPartnerID(id);
								}
							}
						}catch(ProfileStoreException e) {}

						// Insert only when validation passes. validateProfile may rewrite contact
						// type, external ID type and group IDs to the target's IDs before the
						// insert.
						if(sum==null) { //profile not currently installed, so just insert it
							if(validateProfile(prof, contactTypes, revContactTypes, idTypes, revIdTypes,profileGroups, revProfileGroups, response, print, sim) && validateProfileForDuplicateExternalIds(prof,idTypes,response,print, replacedID)) {
								if(sim) {
									simulatedProfileCache.put(prof.getCorporation().getPartnerID(), prof);
									dlsSimulatedProfileCache.put(prof.getCorporation().getDisplayName(), prof);
									ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);
		                            response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
								}else {
									// The returned partner ID is the one users and groups are
									// registered under, and the one the activity log records.
									String newPID=ProfileInsertOps.insertProfile(conn, prof);
									ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);
		                            response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
									DeployActivityLogLogger.logActivityLogEntry("Partner Profile", "INSERT", null, newPID, null,prof.toString());
									IData userIData=IDataFactory.create();
									IDataCursor cur = useraccounts.getCursor();
									ValuesEmulator.put(userIData,"partnerID", newPID);
									ValuesEmulator.put(userIData,"callFrom", "import");
									Enumeration users = prof.getUsers();

									Vector usersV = new Vector();
									while (users.hasMoreElements()) {
										String username = (String)users.nextElement();
										if(!print) {
											ValuesEmulator.put(userIData,"username", username);
											Service.doInvoke("wm.tn.access", "createPartnerAccount", userIData);

											IData account = IDataFactory.create();
											IDataCursor icursor = account.getCursor();
											icursor.insertAfter("username", ValuesEmulator.getString(userIData,"username"));
											icursor.insertAfter("password",ValuesEmulator.getString(userIData,"password"));
											icursor.destroy();
											usersV.addElement(account);
										}	else {
											print("Warning : The Integration server / MWS user account '"+username+"' is not created. This needs to be done manually after import.");
										}
										// Each user is linked to the partner even when print
										// suppressed account creation.
										ProfileUserOps.insertUser(newPID, username, true);
									}

									if (usersV.size() > 0) {
										IData[] accounts = new IData[usersV.size()];
										usersV.copyInto(accounts);
										cur.insertAfter("users", accounts);
									}
									addProfileGroups(prof,conn,false);

									savedAProfile=true;
								}
							}
						}
						else { //profile found
							// Without force, a deleted match is reported as a CONFLICT at ERROR
							// severity, using message 4298 when the corporation name equals the
							// display name and 4436 otherwise. A live match is reported as a
							// CONFLICT at INFO severity with code 1160.
							if(!force) { //if force flag is false, report a conflict and skip the profile
								if(sum.isDeleted()) {

									String msg = null;
									if (sum.getCorporationName().equals(profName)) {
										msg = SystemLog2.clientFormat(3, 4298, profName);
									}
									else {
										msg = SystemLog2.clientFormat(3, 4436);
									}
									ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
		                            response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.ERROR));
		                            continue;
								}
								else {
									ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_WARNING, 1160, print);
	                                response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
	                                continue;
								}
							}
							else { //force flag is true, replace the profile

								// With force the profile is replaced through
								// updateExistingProfile, which deletes it and inserts it again.
								// The old profile is read first for the activity log, and
								// simulation only updates the caches.
								if(validateProfile(prof, contactTypes, revContactTypes, idTypes, revIdTypes,profileGroups, revProfileGroups, response, print, sim) && validateProfileForDuplicateExternalIds(prof,idTypes,response,print, replacedID)) {

									String partnerID = prof.getCorporation().getPartnerID();

									// In cloud mode a profile matched by name is reported under
									// its original imported ID.
									if (replacedID != null && !Strings.isEmpty(replacedID) && ServerManager.isCloudMode())
										partnerID = replacedID;

									if(sim) {
										simulatedProfileCache.put(partnerID, prof);
										dlsSimulatedProfileCache.put(prof.getCorporation().getDisplayName(), prof);
										ExtendedImportMessage message = createImportMessage("partner", partnerID, profName, DataConstants.IMPORT_MSG_UPDATE, print);
			                            response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
										savedAProfile=true;
									}else {
										oldProf=ProfileStore.getProfile(id);
										if(updateExistingProfile(prof,conn,response,print)) {
											ActivityLogLogger_UpdateOps.logPartnerUpdate(oldProf,prof,"Asset Deployment");
											ExtendedImportMessage message = createImportMessage("partner", partnerID, profName, DataConstants.IMPORT_MSG_UPDATE, print);
				                            response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
											savedAProfile=true;
										}
									}
								}
							}
						}
					}
				}catch(Throwable t) {
					// The shared connection is rolled back, and after a SQL error it may be
					// replaced. The loop then moves on to the next profile.
					SQLWrappers.rollback(conn);
					if(t instanceof SQLException) {
						conn=Datastore.handleSQLException(conn, t);
					}

					//id, name, status, message and throwable
					ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
				}

				// Delivery services are registered for every profile that reaches this point,
				// including ones that failed or were reported as conflicts.
				registerDeliveryServicesInfo(prof);
			}

			// Cluster members are told to reload and the local summaries and ID map are refreshed,
			// but only when a profile was actually written.
			if(savedAProfile && !sim) {
				ClusterSyncUtil.notifyChange(ClusterSyncUtil.PROFILE_CHANGE, null);
				ClusterSyncUtil.notifyChange(ClusterSyncUtil.CLEAR_PROFILE_CACHE, null);

				ProfileStore.refreshSummaries();
				ProfileStore.refreshIDMap();
			}

		}catch(Throwable t) {
			SQLWrappers.rollback(conn);
			if(t instanceof SQLException) {
				conn=Datastore.handleSQLException(conn, t);
			}

			ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
            return;
		}finally {
			// Auto-commit was turned off by updateExistingProfile, so it is turned back on before
			// the connection returns to the pool.
			if(conn!=null) {
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	@B2BCloud
	private static boolean validateProfileForDuplicateExternalIds(Profile profile,
			Hashtable idTypes, List<ExtendedImportMessage> response, boolean print, String newID) throws SQLException, ProfileStoreException {
		return true;
	}

	/**
	 * With force, a deleted summary found by partner ID is dropped whenever any profile with the
	 * same display name exists. installProfiles then falls through to its lookup by name and
	 * replaces that profile instead. In every other case the summary is returned unchanged.
	 */
	private static ProfileSummary checkForDeletedProfile(boolean force, Profile prof, ProfileSummary sum) {
		//if we pulled a profile summary
		if (sum != null) {
			//if the summary that we pulled is set as deleted
			if (sum.isDeleted()) {
				//if the flag used for force deletion is turned on
				if (force) {
					if (ProfileStore.getProfileSummaryByNameFromCache(prof.getDisplayName()) != null) {
						//pretend that we did not find a profile via pull by PID in ProfileStore cache.
						sum = null;
					}
				}
			}
		}
		return sum;
	}

	/**
	 * Thin wrapper around com.wm.app.tn.db.Import.registerDeliveryServicesInfo.
	 */
	private static void registerDeliveryServicesInfo(Profile profile) {
		
		com.wm.app.tn.db.Import.registerDeliveryServicesInfo(profile);
	}

    /**
     * Installs extended fields contained in the specified Vector.
     */
    public static void installExtflds(Vector data, List<ExtendedImportMessage> response,
                                        boolean dbop, boolean force, boolean print, boolean sim,
                                        List<String> extFieldNamePartnerIDList)
    throws Exception
    {
        // For each extended field: the partner is resolved by ID or display name, and the field
        // definition by ID or group plus name. The field is then added, force-updated or reported
        // as a conflict. ADDED versus UPDATED on the add path comes from the snapshot taken before
        // profiles were installed.
        if(data == null)
            return;
        
        String id        = null;
        String name      = null;
        String groupName = null;
        ExtendedProfileField fld;
        ProfileDictionary p_dict = ProfileDictionary.getProfileDictionary(); 
        
        if (print)
            print("\nEXTENDED FIELDS\n");
        
        Connection conn = null;
        try
        {
            // One connection is shared by all fields. A SQL error inside the loop may give a fresh
            // one, and a null connection ends the method.
            conn = Datastore.getConnection();

            for (int i = 0; i < data.size(); i++)
            {
                try
                {
                    id   = null;
                    name = null;
                    fld  = (ExtendedProfileField)data.elementAt(i);

                    id       = fld.getMetaData().getFieldID();
                    name     = fld.getMetaData().getFieldName();
                    
                    // The group ID is needed both for the lookup by group ID and for comparing
                    // against the stored field's group.
                    int groupID = fld.getMetaData().getGroupID();
                    //When present, the group name is preferred over the group ID for the definition lookup.
                    groupName = fld.getMetaData().getGroupName();
                    
                    if (print) {            
                        print("(" + i + ") " +  id + "  " + name);
                    }
                    if (dbop)
                    {
                        // In simulation a profile added in this run counts, and the store is asked
                        // otherwise. A partner not found by ID is then looked up by display name.
                        ProfileSummary sum = null;
                        String partnerID = fld.getPartnerID();
                        if(sim){
                            Profile prf = simulatedProfileCache.get(partnerID);
                            if(prf != null){
                                sum = new ProfileSummary();
                                sum.setCorporationName(prf.getCorporation().toString());
                                sum.setProfileID(prf.getCorporation().getPartnerID());
                            }else{
                                sum = ProfileStore.getProfileSummaryFromCache(partnerID);
                            }
                        }else{
                            sum = ProfileStore.getProfileSummaryFromCache(partnerID);
                        }
                        if (sum == null)
                        {
                            //If the PartnerID did not match. Check Partner Name.
                            sum = ProfileStore.getProfileSummaryByNameFromCache(fld.getPartnerDisplayName());
                            
                            if(sum == null){
                                // An unresolved partner gives a MISSING_DEPENDENCY that refers to
                                // the partner, and the field is skipped.
                                String msg = SystemLog2.clientFormat(
                                    3, 4252, name, partnerID);
                                ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_ERROR, msg, null, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", fld.getPartnerID(), fld.getPartnerDisplayName()));
    
                                continue;
                            }else{
                                // A match by name replaces the partner ID used for every lookup
                                // and write that follows.
                                partnerID = sum.getProfileID();
                            }
                        }
                        
                       // The definition is looked up in simulatedFieldDefCache first in
                       // simulation, and then in the dictionary.
                       ProfileFieldMetaData pfmd = null;
                       if(sim){
                       	pfmd = simulatedFieldDefCache.get(id);
                           if(pfmd == null){
                       		pfmd = p_dict.getFieldDefinition(id);
                           }
                       }else{
                       	pfmd = p_dict.getFieldDefinition(id);
                       }
                        if (pfmd == null){
                            //If The Field Id doesnot match, Try by Group Name and field Name.
                            if(groupName!=null)
                            	pfmd = p_dict.getExtendedFieldDefinitionByGrpName(groupName,name);
                            else
                            	pfmd = p_dict.getExtendedFieldDefinition("Group-ID:" + groupID + name);
                            // An unresolved definition gives a MISSING_DEPENDENCY that names the
                            // group by name or, when there is no name, by ID.
                            if(pfmd == null){
                                String msg = null;
                                if(groupName!=null)
                                	msg = SystemLog2.clientFormat(3, 4464, name, groupName);
                                else
                                	msg = SystemLog2.clientFormat(3, 4464, name, groupID);
                                ExtendedImportMessage message = createImportMessage("extendedfield", id, name, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "extendedfield", id, name));
                                // In cloud mode, also warn that the field is ignored for the partner.
                                if(ServerManager.isCloudMode()){
                                    String warningMsg = SystemLog2.clientFormat(3, 8252, name, (groupName!=null?groupName:groupID), fld.getPartnerDisplayName());
                                    ExtendedImportMessage warningMessage = createImportMessage("partner", fld.getPartnerID(), fld.getPartnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, warningMsg, null, print);
                                    response.add(addExtendedImportDetails(warningMessage, ImportMessageStatus.IGNORED, ImportMessageSeverity.WARNING));
                                }
                                continue;
                            }else{
                                // A match by group and name rewrites the field's definition ID to
                                // the target's ID.
                                fld.getMetaData().setFieldID(pfmd.getFieldID());
                            }
                        }
                        
                        //The existing field is looked up by partner and field name and must match the group ID
                        ExtendedProfileField extPF = ProfileFldOps.getExtendedField(conn, partnerID, name);
                        //If the field does not exist and the extPF.getPartnerID() is null then the groupID will be invalid
                        boolean existingField = false;
                        // true when the field existed for this partner before profiles were
                        // installed. It is only set when force was on and extended fields were
                        // imported.
                        if(extFieldNamePartnerIDList != null) {
                            existingField = extFieldNamePartnerIDList.contains(name+":"+partnerID);
                        }
                        
                        // The field goes down the add path when no field of this name exists for
                        // the partner, when the stored field has no partner ID, or when its group
                        // ID differs from the imported one. Otherwise it already exists, and force
                        // decides between update and CONFLICT. For example, a field stored before
                        // the import but reached here through the add path is reported UPDATED.
                        if ((extPF == null || (extPF.getPartnerID() == null && extPF != null) || extPF.getMetaData().getGroupID() != groupID))
                        {
                            // Simulation records the field in the cache keyed by partner ID and
                            // writes nothing to the database.
                            if(sim){
                            	simulatedExtFieldCache.put(partnerID, fld);
                            	if(!existingField) {
                                    ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                            	}else {
                                    ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_UPDATE, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                            	}
                            }else{
                                ProfileFldOps.addExtendedField(conn, partnerID, fld);
                            	if(!existingField) {
                                    ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                            	}else {
                                    ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_UPDATE, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                            	}
                            }
                        }
                        else
                        {
                            // Existing field: force updates it in place, and without force
                            // CONFLICT is reported with code 1160.
                            if (force)
                            {
                                if(sim){
                                	simulatedExtFieldCache.put(partnerID, fld);
                                    ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_UPDATE, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                                }else{
                                    ProfileFldOps.updateExtendedField(conn, fld);
                                    ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_UPDATE, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                                }
                            }
                            else
                            {
                                ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_WARNING, 1160, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
                                
                            }
                        }
                    }
                }
                catch (Throwable t)
                {
                    ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_ERROR, null, t, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                    if (t instanceof SQLException)
                    {
                        conn = Datastore.handleSQLException(conn, t);
                        if (conn == null)
                        {
                            return;
                        }
                    }
                    
                }
            }
        }
        catch (Throwable t)
        {
            // A failure outside the per-field handling rolls back the connection and reports
            // CRITICAL.
            SQLWrappers.rollback(conn);
            if (t instanceof SQLException)
            {
                conn = Datastore.handleSQLException(conn, t);
            }
            ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
        } finally {
            // Auto-commit is set back on before the connection is released.
            if (conn != null)
            {
                conn.setAutoCommit(true);
                Datastore.releaseConnection(conn);
            }
         }
    }
    
    /**
     * Installs delivery suspend schedule contained in the specified Vector.
     */
    public static void installDeliverySuspendSchedules(Vector data, List<ExtendedImportMessage> response, boolean dbop,
            boolean force, boolean print, boolean sim) throws Exception {
        // Runs only for real writes. With sim set, or without dbop, nothing is done and no message
        // is produced. A schedule is added only when none with its ID exists; existing ones are
        // left alone whatever force says. Added schedules get no message.
        if (data == null || !dbop || sim)
            return;
        
        // Any failure ends the loop and is reported as critical, so later schedules in the Vector
        // are not installed.
        try {
            for (Enumeration e = data.elements(); e.hasMoreElements(); ) {
                DeliverySuspendData dsSchedule = (DeliverySuspendData)e.nextElement();
                DeliverySuspendData oldData = DeliverySuspendPersistFactory.getDefaultPersistStore().view(dsSchedule.getId());
                
                if(oldData == null) {
                    //Add the schedule
                    DeliverySuspendOps.addSchedule(dsSchedule);
                }
            }
        }
        catch (Throwable e) {
            ExtendedImportMessage message = createImportMessage("deliverysuspendschedule", null, null, DataConstants.IMPORT_MSG_ERROR, null, e, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
        }
    }

    /**
     * Installs delivery queues contained in the specified IData.
     */
    public static void installQueues(IData data, List<ExtendedImportMessage> response,
                                     boolean dbop, boolean force, boolean print, boolean sim)
    throws Exception
    {
       installQueues(data, response, dbop, force, print, sim, null);
    }
    
    /**
     * Installs delivery queues contained in the specified IData.
     */
    public static void installQueues(IData data, List<ExtendedImportMessage> response,
                                     boolean dbop, boolean force, boolean print, boolean sim, List<AcdlAsset> acdlAssets)
    throws Exception
    {
        if (data == null)
            return;
        
        // Each cursor value is one queue's IData; the keys themselves are not used.
        IDataCursor  cur   = data.getCursor();
        DeliveryQueue priorQ = null;
        
        if (print)
            print("\nQUEUES\n");
        
        Connection conn = null;
        String     nm   = null;
        
        try
        {
            IData        qdata;
            DeliveryQueue q;
            
            // One connection is used for inserts and updates. After a SQL error handleSQLException
            // may replace it, and a null connection ends the method.
            conn = Datastore.getConnection();
            
            queueLoop:
            while (cur.next())
            {
                try
                {
                    nm    = null;
                    qdata = (IData)cur.getValue();
                    // A fresh DeliveryQueue is loaded from each entry's IData.
                    q     = new DeliveryQueue();
                    q.setIData(qdata);
                    nm    = q.getQueueName();
                    
                    //Private queue handling
                    if("private".equals(q.getQueueType()))
                    {
                        // For a private queue the partner is checked first. validatePrivateQueue
                        // may rename the queue to the partner's target ID, so the name is read
                        // again afterwards.
                        if(!validatePrivateQueue(q, response, print, sim))
                        {
                            continue;
                        }
                        nm = q.getQueueName();
                    }
                    
                    List<AcdlAssetProperty> properties = null;
                    // The first ACDL asset whose display name equals the queue name supplies the
                    // properties. "Queue Status" accepts only the trimmed values "enabled",
                    // "disabled", "draining" and "suspended"; any other value reports CRITICAL and
                    // skips the queue.
                    if(acdlAssets != null && acdlAssets.size() > 0)
                    {
                        for(AcdlAsset acdlAsset : acdlAssets)
                        {
                            if(q.getQueueName().equals(acdlAsset.getDisplayName()))
                            {
                                properties = acdlAsset.getProperties();
                                break;
                            }
                        }
                        if(properties != null && properties.size() > 0)
                        {
                            for(AcdlAssetProperty property : properties)
                            {
                                if(property.getName().equals("Queue Status"))
                                {
                                    String state = (String)property.getValues().get(0);
                                    if(state != null &&  (state.trim().equals("enabled") || state.trim().equals("disabled")  ||  
                                            state.trim().equals("draining") ||  state.trim().equals("suspended")))
                                    {
                                        q.setState(state.trim());
                                    }
                                    else
                                    {
                                        ExtendedImportMessage message = createImportMessage("queue", q.getQueueName(), q.getQueueName(), DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2, 1177), null, print);
                                        response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                                        continue queueLoop;
                                    }
                                }
                            }
                        }
                    }   
                   
                    // Without dbop, queue names are only printed, and only when print is set.
                    if (dbop)
                    {
                        // check if the queue is already defined
                        if (QueueOperations.selectByName(nm) == null)
                        {
                            // Existence is checked by name in the database only. In simulation a
                            // private queue with a partner display name is reported under that
                            // display name instead of its queue name.
                            if(sim)
                            {
                                //Private queue handling
                                if("private".equals(q.getQueueType()) && q.getPartnerDisplayName() != null)
                                {
                                    ExtendedImportMessage message = createImportMessage("queue", q.getPartnerDisplayName(), q.getPartnerDisplayName(), DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                                }
                                else
                                {
                                    ExtendedImportMessage message = createImportMessage("queue", nm, nm, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                                }
                                continue;
                            }
                            
                            // A new queue that is enabled or draining gets a delivery schedule
                            // before the insert. If the scheduling service is missing, the queue
                            // is still inserted.
                            String qState = q.getState();
                            if ("enabled".equalsIgnoreCase(qState) || "draining".equalsIgnoreCase(qState))
                            {
                            	try {
                                QueuingUtils.scheduleDelivery(q, ScheduledArchivingUtils.OP_ADD);
                            }catch(UnknownServiceException e) {
                            	//Service Not available
                            }
                            } // no schedule is needed if disabled
                           
                            QueueOperations.insert(conn, q);
                            DeployActivityLogLogger.logActivityLogEntry("Queue", "INSERT", null, null, null, q.toString());
                            //Private queue handling
                            if("private".equals(q.getQueueType()) && q.getPartnerDisplayName() != null)
                            {
                                ExtendedImportMessage message = createImportMessage("queue", q.getPartnerDisplayName(), q.getPartnerDisplayName(), DataConstants.IMPORT_MSG_INSERT, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                            }
                            else
                            {
                                ExtendedImportMessage message = createImportMessage("queue", nm, nm, DataConstants.IMPORT_MSG_INSERT, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                            }
                        }
                        else
                        {
                            if (force)
                            {
                                if(sim)
                                {
                                    //Private queue handling
                                    if("private".equals(q.getQueueType()) && q.getPartnerDisplayName() != null)
                                    {
                                        ExtendedImportMessage message = createImportMessage("queue", q.getPartnerDisplayName(), q.getPartnerDisplayName(), DataConstants.IMPORT_MSG_UPDATE, print);
                                        response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                                    }
                                    else
                                    {
                                        ExtendedImportMessage message = createImportMessage("queue", nm, nm, DataConstants.IMPORT_MSG_UPDATE, print);
                                        response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                                    }
                                    continue;
                                }
                                
                                // Forced update. The stored queue's state and the new state decide
                                // the scheduling call: an active queue becoming inactive is
                                // suspended, and an inactive queue becoming active is validated
                                // and then resumed or added. An active queue that stays active is
                                // rescheduled.
                                priorQ = QueueOperations.selectByName(nm);
                                String priorState = priorQ.getState();
                                String newState   = q.getState();
                                // Active means enabled or draining, and inactive means suspended
                                // or disabled, ignoring case. A change between two inactive
                                // states, such as disabled to suspended, leaves scheduling
                                // untouched.
                                if (  (("enabled".equalsIgnoreCase(priorState) || "draining".equalsIgnoreCase(priorState)) && 
                                       ("suspended".equalsIgnoreCase(newState) || "disabled".equalsIgnoreCase(newState))
                                     )
                                   )
                                {
                                    // trying to suspend/disable queue
                                    // no new scheduling required - just remove
                                    try {
                                    	QueuingUtils.scheduleDelivery(q,ScheduledArchivingUtils.OP_SUSPEND);
                                    }catch(UnknownServiceException e) {}
                                }
                                else if(  (("suspended".equalsIgnoreCase(priorState) || "disabled".equalsIgnoreCase(priorState)) &&
                                           ("enabled".equalsIgnoreCase(newState) || "draining".equalsIgnoreCase(newState))
                                          )
                                        )
                               {
                                    // trying to enable a suspended queue
                                    try {
                                    QueuingUtils.validateSchedule(q);
                                
                                    // Resume is used only when a schedule already exists for the
                                    // queue name; otherwise a new one is added.
                                    if (QueuingUtils.scheduled(nm))
                                    {
                                        QueuingUtils.scheduleDelivery(q,ScheduledArchivingUtils.OP_RESUME);
                                    }
                                    else
                                    {
                                        QueuingUtils.scheduleDelivery(q,ScheduledArchivingUtils.OP_ADD);
                                    }
                                   }catch(UnknownServiceException e) {
                                    	//Service Not available
                                   }
                                }
                                else if (  (("enabled".equalsIgnoreCase(priorState) || "draining".equalsIgnoreCase(priorState)) && 
                                           ("enabled".equalsIgnoreCase(newState) || "draining".equalsIgnoreCase(newState))
                                          )
                                        )
                               {
                                    // queue is enabled/draining in both prior and new states
                                    // may need rescheduling
                                   try {
                                    QueuingUtils.validateSchedule(q);
                                    QueuingUtils.scheduleDelivery(q,ScheduledArchivingUtils.OP_UPDATE);
                                   }catch(UnknownServiceException e) {
                                   	//Service Not available
                                  }
                                }
                                                                
                                // The row is updated after the scheduling change, and the prior
                                // and new queues are passed to the activity log.
                                QueueOperations.update(conn, q);
                                ActivityLogLogger_UpdateOps.logQueueUpdate(priorQ, q, "Asset Deployment");
                                 //Private queue handling
                                if("private".equals(q.getQueueType()) && q.getPartnerDisplayName() != null)
                                {
                                    ExtendedImportMessage message = createImportMessage("queue", q.getPartnerDisplayName(), q.getPartnerDisplayName(), DataConstants.IMPORT_MSG_UPDATE, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                                }
                                else
                                {
                                    ExtendedImportMessage message = createImportMessage("queue", nm, nm, DataConstants.IMPORT_MSG_UPDATE, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
                                }
                            }
                            else
                            {
                                // Without force the stored queue is kept and a CONFLICT is
                                // reported with code 1160.
                                if (print)
                                {
                                    print("Delivery queue " + nm + " already defined; SKIPPING");
                                }
                               //Private queue handling
                                if("private".equals(q.getQueueType()) && q.getPartnerDisplayName() != null)
                                {
                                    ExtendedImportMessage message = createImportMessage("queue", q.getPartnerDisplayName(), q.getPartnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, 1160, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
                                }
                                else
                                {
                                    ExtendedImportMessage message = createImportMessage("queue", nm, nm, DataConstants.IMPORT_MSG_WARNING, 1160, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
                                }
                               
                            }
                        }
                    }
                    else if (print)
                    {
                        print("- " + nm);
                    }
                }
                catch (Throwable t)
                {
                    // A failure is recorded for this queue only. A SQL error may swap the
                    // connection, or end the method when no connection comes back.
                    ExtendedImportMessage message = createImportMessage("queue", nm, nm, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                    if (t instanceof SQLException)
                    {
                        conn = Datastore.handleSQLException(conn, t);
                        if (conn == null)
                            return;
                    }
                }
            }
        }
        catch(Throwable t)
        {
            ExtendedImportMessage message = createImportMessage("queue", nm, nm, DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
            if (t instanceof SQLException)
                conn = Datastore.handleSQLException(conn, t);
        }
        finally
        {
            // The connection and the cursor are released on every path.
            Datastore.releaseConnection(conn);
            
            if (cur != null)
            {
                cur.destroy();
            }
        }        
    }
    
    /**
     * Installs Architectural Services contained in the specified Vector.
     */
    public static void installArchSvcs(Vector data, List<ExtendedImportMessage> response,
                                     boolean dbop, boolean force, boolean print, boolean sim)
    throws Exception
    {
       installArchSvcs(data, response, dbop, force, print, sim, null);
    }

	public static void installArchSvcs(Vector data,
			 List<ExtendedImportMessage> response,
			 boolean dbop,
			 boolean force,
			 boolean print,
			 boolean sim,
			 List<AcdlAsset> acdlAssets
	) throws Exception {
		// Do nothing if there are no exported Archive Scheduled Services
		if(data == null || data.size() == 0) {
			return;
		}

		String archSvcName = null;
		try {
			if(print) {
				print("\nInstall Archive Scheduled Services");
			}

			// Loop through each exported Archive Scheduled Service
			Enumeration elems = data.elements();
			archLoop: while( elems.hasMoreElements()) {
				try {
					archSvcName = null;

					ScheduledArchivalService archSvc = 
						(ScheduledArchivalService)elems.nextElement();
					archSvcName=archSvc.getName();
					// Display-only mode prints sender, receiver and name when print is set, and
					// skips validation entirely.
					if(!dbop) {
						if(print) {
							print("- (senderID=" + archSvc.getSenderID() +
											" receiverID=" + archSvc.getReceiverID() +
											" " + "archiveScheduledServceName=" +
											archSvcName + ")");
						}
						continue;
					}
					// validateArchSvc may rewrite the sender, receiver and document type IDs to
					// the target's IDs before the existence check. A failure is already reported
					// there, and the service is skipped.
					if (!validateArchSvc(archSvc, response, print, sim)) {
						continue;
					}

					List<AcdlAssetProperty> properties = null;
					if(acdlAssets != null && acdlAssets.size() > 0) {
						//get the status of an archive schedule from acdlAsset instead of the exported file
						for (AcdlAsset acdlAsset: acdlAssets) {
							if (archSvcName.equals(acdlAsset.getDisplayName())) {
								properties = acdlAsset.getProperties();
								break;
							}
						}
						if(properties != null && properties.size() > 0) {
							for (AcdlAssetProperty property : properties) {
								if (property.getName().equals("Archive Schedule Status")) {
									// Only the first value of the property is read. Anything other
									// than "enabled" or "suspended" is reported as critical and
									// the service is skipped.
									String state = (String)property.getValues().get(0);
									if (state != null && (state.trim().equals("enabled")|| state.trim().equals("suspended"))) {
										archSvc.setState(state.trim());
									} else {
										ExtendedImportMessage message = createImportMessage(
													  "archiveschedule", archSvcName, archSvcName,
													  DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2, 1177), null, print
										);
										response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
										continue archLoop;
									}
								}                    
							}
						}
					}
					

					// Archive services are matched by name only, in the database, even in
					// simulation.
					ScheduledArchivalService priorArchSvc = ScheduledArchivalOperations.selectByName(archSvc.getName());
					if (priorArchSvc == null) {
						if (sim) {
							ExtendedImportMessage message = createImportMessage(
								"archiveschedule", archSvcName, archSvcName,
								DataConstants.IMPORT_MSG_INSERT, print
							);
							response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
						} else {
							// insert the archive schedule
							ScheduledArchivalOperations.insert(archSvc);

							// Log the addition
							DeployActivityLogLogger.logActivityLogEntry( "Scheduled Archival Service", "INSERT", null, null, null, archSvc.toString() );
							// After an insert only an "enabled" service is scheduled, and a
							// missing scheduling service is ignored.
							String qState = archSvc.getState();
							if ("enabled".equals(qState)){
								try {
									//Setup the service
									ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, ScheduledArchivingUtils.OP_ADD);
								} catch (UnknownServiceException e) {
								}
							}
							
							ExtendedImportMessage message = createImportMessage(
								"archiveschedule", archSvcName, archSvcName,
								DataConstants.IMPORT_MSG_INSERT, print
							);
							response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
						}
					} else if (force) {
						if (sim) {
							ExtendedImportMessage message = createImportMessage(
									"archiveschedule", archSvcName, archSvcName,
									DataConstants.IMPORT_MSG_UPDATE, print
							);
							response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
						} else {
							// reschedule according to the transition between prior and new state
							String priorState = priorArchSvc.getState();
							String newState = archSvc.getState();
							// Any other pair of states, for example suspended to suspended, leaves
							// scheduling untouched; the stored row is still updated.
							if ("enabled".equals(priorState) && "suspended".equals(newState)) {
								try {
									ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, ScheduledArchivingUtils.OP_SUSPEND);
								} catch (UnknownServiceException e) {}
							} else if ("suspended".equals(priorState) && "enabled".equals(newState)) {
								try {
									ScheduledArchivingUtils.validateSchedule(archSvc);
									// Resume is used when a schedule already exists under the
									// service name; otherwise one is added.
									if (ScheduledArchivingUtils.scheduled(archSvc.getName())) {
										ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, ScheduledArchivingUtils.OP_RESUME);
									} else {
										ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, ScheduledArchivingUtils.OP_ADD);
									}

								} catch (UnknownServiceException e) {}
							} else if ("enabled".equals(priorState) && "enabled".equals(newState)) {
								try {
									ScheduledArchivingUtils.validateSchedule(archSvc);
									ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, ScheduledArchivingUtils.OP_UPDATE);
								} catch (UnknownServiceException e) {}
							}
							ScheduledArchivalOperations.update(archSvc);
							ActivityLogLogger_UpdateOps.logArchiveSvcUpdate(priorArchSvc, archSvc, "Asset Deployment");
							ExtendedImportMessage message = createImportMessage(
									"archiveschedule", archSvcName, archSvcName,
									DataConstants.IMPORT_MSG_UPDATE, print
							);
							response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
						}
					} else {
						// Without force the stored service is kept and CONFLICT is reported with
						// code 1160.
						ExtendedImportMessage message = createImportMessage(
								"archiveschedule", archSvcName, archSvcName,
								DataConstants.IMPORT_MSG_WARNING, 1160, print
						);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
					}
				} catch (Throwable t) {
					ExtendedImportMessage message = createImportMessage(
							"archiveschedule", archSvcName, archSvcName,
							DataConstants.IMPORT_MSG_ERROR, null, t, print
					);
					response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
				}
			} // while( elems.hasMoreElements() )
		} catch (Throwable t) {
			// Reached only when something outside the per-service handling fails, and it is
			// reported under the last service name seen.
			ExtendedImportMessage message = createImportMessage(
					"archiveschedule", archSvcName, archSvcName,
					DataConstants.IMPORT_MSG_ERROR, null, t, print
			);
			response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
		}
	}

	public static void installImportedQueries(
			 IData data,
			 List<ExtendedImportMessage> importMessages,
			 boolean dbop,
			 boolean force,
			 boolean print,
			 boolean sim
	) throws Exception {
		// Do nothing if there are no exported queries
		if(data == null) {
			return;
		}

		// Saved queries live in a partner binary of type 8 belonging to the profile returned by
		// getMyID. They are read before the mode is checked.
		String profileID = ProfileStore.getMyID();
		byte[] queries = Lookup.getStoredQueries(
			8,
			profileID
		);

		if (print) {
			print("\nImporting Queries\n");
		}
		try{
			// Only a real write does anything. Simulation and display-only mode leave the stored
			// queries untouched and produce no message.
			if (!sim) {
				if(dbop){
					IDataCursor cur = data.getCursor();
					// Without an "exportedQueries" key the section is ignored.
					if (cur.first("exportedQueries")) {
						IData domesticQueries = null;
						if (queries != null) {
							// Stored queries, when present, are decoded so that they can be merged
							// with the imported set.
							domesticQueries = IDataCodingUtil.binDecode(queries);
						}
						/** 
						 * If there are no domestic queries, insert queries from import
						 * Otherwise, carry out the merge according to the force flag
						 */
						byte[] grandQueries = mergeQueries(domesticQueries,
							(IData) cur.getValue(), profileID, force);
						if (print) {
							print("-----------");
							DebugUtil.printIData(IDataCodingUtil.binDecode(grandQueries));
						}
						// The stored binary is first cleared with updatePartnerBinary(null), and
						// then the merged bytes are added as a new binary of the same type.
						if (grandQueries != null) {
							// update partner binary if there is any updates
							ProfileStore.updatePartnerBinary(
									profileID, 
									8, 
									null);
							ProfileStore.addPartnerBinary(
									profileID, 
									8,
									grandQueries);
						}
					}
					cur.destroy();
				}
			}
		} catch (Throwable t) {
			ExtendedImportMessage message = createImportMessage(
					"queries", null, null,
					DataConstants.IMPORT_MSG_ERROR, null, t, print
			);
			importMessages.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
		} finally {
			// Outside simulation the lookup store is refreshed, also after a failure.
			if (!sim) {
				LookupStore.forceRefresh();
			}
		}
	}
	
	private static byte[] mergeQueries(
		IData domesticQueries, 
		IData importedQueries,
		String partnerID,
		boolean force
	) throws Exception {
		// With nothing stored, the imported set is encoded unchanged. With a stored set but no
		// imported one, the stored set is re-encoded unchanged. Only when both exist are the six
		// categories merged.
		byte[] queries = null;
		if (domesticQueries == null) {
			queries = IDataCodingUtil.binEncode(importedQueries);
			return queries;
		}
		queries = IDataCodingUtil.binEncode(domesticQueries);
		
		// import query not empty; try merging queries
		if (importedQueries!=null) {
			TNQueryset dom_tnqset = new TNQueryset(partnerID);
			dom_tnqset.setIData(domesticQueries);

			TNQueryset imp_tnqset = new TNQueryset(partnerID);
			imp_tnqset.setIData(importedQueries);

			ExtendedVector ev1 = dom_tnqset.getXtnQueries();
			ExtendedVector ev2 = imp_tnqset.getXtnQueries();
			// Each category is merged by query name through merge. force decides whether the
			// imported or the stored version wins.
			ExtendedVector xtnQueries = merge(ev1, ev2, force);

			ev1 = dom_tnqset.getLogQueries();
			ev2 = imp_tnqset.getLogQueries();
			ExtendedVector logQueries = merge(ev1, ev2, force);

			ev1 = dom_tnqset.getProfileQueries();
			ev2 = imp_tnqset.getProfileQueries();
			ExtendedVector profileQueries = merge(ev1, ev2, force);

			ev1 = dom_tnqset.getRoutingQueries();
			ev2 = imp_tnqset.getRoutingQueries();
			ExtendedVector routingQueries = merge(ev1, ev2, force);

			ev1 = dom_tnqset.getTaskQueries();
			ev2 = imp_tnqset.getTaskQueries();
			ExtendedVector taskQueries = merge(ev1, ev2, force);

			ev1 = dom_tnqset.getTPAQueries();
			ev2 = imp_tnqset.getTPAQueries();
			ExtendedVector tpaQueries = merge(ev1, ev2, force);

	        // create IData from the merged query sets

			IData newQueries = IDataFactory.create();
			IDataCursor cur = newQueries.getCursor();
			
			// The selections in the rebuilt set are reset to 0 for "tpa" and
			// "transactionAnalysis", whatever either input held.
			IData selections = IDataFactory.create();
			IDataCursor selCur = selections.getCursor();
			selCur.insertAfter("tpa", 0);
			selCur.insertAfter("transactionAnalysis", 0);
			selCur.destroy();
		
			// The merged set is rebuilt with version "1.0" and the category keys listed below.
			cur.insertAfter("version", "1.0");
			cur.insertAfter("selections", selections);
			cur.insertAfter("transactionAnalysis", xtnQueries);
			cur.insertAfter("activityLog", logQueries);
			cur.insertAfter("tasks", taskQueries);
			cur.insertAfter("tpa", tpaQueries);
			cur.insertAfter("profiles", profileQueries);
			cur.insertAfter("routes", routingQueries);
			cur.destroy();

			queries = IDataCodingUtil.binEncode(newQueries);
		} 
		return queries;
	}

	private static ExtendedVector merge(
		ExtendedVector storedQueries, 
		ExtendedVector importedQueries,
		boolean force) {
		// Both lists are copied into fresh TNQuery objects and merged by name. With force,
		// imported queries win and stored ones are kept only under names not imported. Without
		// force, stored queries win and imported ones are added only under new names. For stored
		// {A,B} and imported {B,C}, force gives [B,C,A] and no force gives [A,B,C], with stored B
		// kept.
		ExtendedVector storedCopies = new ExtendedVector();
	
		Enumeration storedElements = storedQueries.elements();
		Enumeration importedElements = importedQueries.elements();

		Object storedElement=null, importedElement=null;
		TNQuery storedQuery, importedQuery;

		TreeSet storedNames = new TreeSet(),
				importedNames = new TreeSet();
		
		ExtendedVector importedCopies = new ExtendedVector(); // imported elements

		while (storedElements.hasMoreElements()) {
			storedElement = storedElements.nextElement();
			storedQuery = new TNQuery();
			storedQuery.setIData(((IDataCodable)storedElement).getIData());
			
			storedNames.add(storedQuery.getName());
			storedCopies.add(storedQuery);
			storedElement = null;
		}

		while (importedElements.hasMoreElements()) {
			importedElement = importedElements.nextElement();
			importedQuery = new TNQuery();
			importedQuery.setIData(((IDataCodable)importedElement).getIData());

			importedNames.add(importedQuery.getName());
			importedCopies.add(importedQuery);
			importedElement = null;
		}
		
		ExtendedVector queries = new ExtendedVector();
		TNQuery tnq = null;
		// With force the imported copies form the base list, and the stored queries are appended
		// after them.
		if (force) {
			queries = importedCopies;
			Iterator storedIterator = storedCopies.iterator();
			while(storedIterator.hasNext())	{
				tnq = (TNQuery) storedIterator.next();
				if (!importedNames.contains(tnq.getName())) {
					queries.add(tnq);
				}
				tnq = null;
			}
		} else {
			// Without force the stored copies form the base list, and the new imported queries are
			// appended after them.
			queries = storedCopies;
			tnq = null;
			Iterator importedIterator = importedCopies.iterator();
			while(importedIterator.hasNext())	{
				tnq = (TNQuery) importedIterator.next();
				if (!storedNames.contains(tnq.getName())) {
					queries.add(tnq);
				}
				tnq = null;
			}
		}
		return queries;
	}

  /**
   * Validate the queue for package level private properties.
   * Returns false and reports a missing dependency if the queue's partner cannot be found.
   */
  private static boolean validatePrivateQueue(
		  DeliveryQueue q,
		  List<ExtendedImportMessage> response,
          boolean print,
          boolean sim) throws Exception {
	// check if partner exists
	ProfileSummary sum = null;

	// try to see if it is in memory first...
	try {
		// The queue name is used as the partner ID. In simulation profiles added in this run are
		// checked first; a ProfileStoreException is treated as not found.
		if (sim) {
			//lookup profiles inserted in simulation mode
			Profile prf = simulatedProfileCache.get(q.getQueueName());
			if (prf != null) {
				sum = new ProfileSummary();
				sum.setCorporationName(prf.getCorporation().toString());
				sum.setProfileID(prf.getCorporation().getPartnerID());
			} else {
				//get it from profile store as usual
				sum = ProfileStore.getProfileSummaryFromCache(q.getQueueName());
			}
		} else {
			//get it from profile store as usual
			sum = ProfileStore.getProfileSummaryFromCache(q.getQueueName());
		}
	} catch (ProfileStoreException e) {
	}
 
	// try the partner display name if not found by id
	if (sum==null) {

		// If the partner is found by display name, the queue is renamed to that partner's target
		// ID, and installQueues uses the new name.
		sum = ProfileStore.getProfileSummaryByNameFromCache(q.getPartnerDisplayName());
		if (sum!=null) {
			// replace partnerid with the correct id
			q.setQueueName(sum.getProfileID());
		}        
	}

	// in cloud mode a deleted partner counts as missing
	boolean iscloudMode = ServerManager.isCloudMode();
	if(sum == null || (iscloudMode && sum.isDeleted())) {
    	// report prnid does not exist
        String queueName = (iscloudMode)?q.getPartnerDisplayName():q.getQueueName();

    	// Message 3067 names the queue by its name, or, in cloud mode, by the partner display
    	// name.
    	String msg = SystemLog2.clientFormat(
	    		5,
	    		3067,
	    		queueName, q.getPartnerDisplayName()
    	);
		ExtendedImportMessage message = createImportMessage(
				"queue",
				q.getQueueName(),
				queueName,
				DataConstants.IMPORT_MSG_ERROR,
				msg,
				null,
				print
		);
		response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", null, q.getPartnerDisplayName()));
		return false;
    }
    return true;
  }

	// retrieve the specified lookup store data
	private static Hashtable getLookupStoreData(String lookupType)
					throws Exception {
		// Returns null for any lookup kind other than the three that are handled.
		Hashtable lookup = null;

		if("binarytype".equals(lookupType)) {
			lookup = LookupStore.getBinaryTypes();
		} else if("contacttype".equals(lookupType)) {
			lookup = LookupStore.getContactTypes();
		} else if("externalidtype".equals(lookupType)) {
			lookup = LookupStore.getExternalIDTypes();
		}
		return lookup;
	}

	/**
	 * Validates the profile's referenced external id types, contact types and profile groups, consulting the simulated caches in simulation mode
	 * and adding missing contact and external id types to the DB in cloud mode outside simulation
	 * @param profile Profile to be validated
	 * @param contactTypes contactypes hashtable
	 * @param revContactTypes contactypes hashtable for reverse lookup
	 * @param idTypes idTypes hashtable
	 * @param revIdTypes idTypes hashtable for reverse lookup
	 * @param profileGroups Profile groups hashtable
	 * @param revProfileGroups revProfileGroups hashtable for reverse lookup
	 * @param response Response List
	 * @param print True if you want import messages to be printed to system log
	 * @param sim happening simulation mode
	 * @return True if validation is successful else False
	 * @throws SQLException
	 * @throws LookupStoreException
	 */
	private static boolean validateProfile(Profile profile, Hashtable contactTypes, Hashtable revContactTypes, Hashtable idTypes, Hashtable revIdTypes, Hashtable profileGroups, Hashtable revProfileGroups, List<ExtendedImportMessage> response, boolean print, boolean sim) throws SQLException, LookupStoreException {

		if (profile == null)
			return false;

		// Contacts are checked first, then external IDs, then groups. The first unresolved
		// reference reports MISSING_DEPENDENCY and returns false, and contacts and IDs already
		// rewritten stay rewritten.
		Enumeration contacts = profile.getContacts();
		Contact contact = null;
		String newTypeName = null, typename = null;

		while (contacts.hasMoreElements()) {
			contact = (Contact) contacts.nextElement();
			newTypeName = contact.getTypeName();

			if (newTypeName == null)
				continue;

			// The contact's type ID is looked up on the target, in simulation in the simulated
			// cache first.
			if (sim) {
				typename = simulatedContactTypesCache.get((int) contact.getType());
				if (typename == null)
					typename = (String) revContactTypes.get(contact.getType());
			} else
				typename = (String) revContactTypes.get(contact.getType());

			// A contact type ID that already names any type on the target is accepted as is, even
			// when that name differs. A contact of type 3 "Admin" stays 3 when the target's 3 is
			// "Billing".
			if (newTypeName.equals(typename) || (typename != null))
				continue;

			Integer typeId;
				
			if (sim) {
				typeId = revSimulatedContactTypesCache.get(newTypeName);
				if(typeId == null)
					typeId = (Integer) contactTypes.get(newTypeName);
			}
			else
				typeId = (Integer) contactTypes.get(newTypeName);

			// Type name unknown on the target. In cloud mode outside simulation the type is added
			// and the contact set to its new ID, and in cloud simulation it is accepted as is.
			// Elsewhere MISSING_DEPENDENCY is reported. A name known on the target rewrites the
			// contact's type ID to the target ID.
			if (typeId == null) {

				// Contact types are added with table index 0, and the local copies of the tables
				// are refreshed so that later contacts see the new type.
				if (ServerManager.isCloudMode()) {
					if (!sim) {
						typeId = Lookup.addLookupType(0, null, newTypeName);
						contact.setType(typeId.shortValue());
						LookupStore.forceContactTypeRefresh();
						contactTypes = LookupStore.getContactTypes();
						revContactTypes = reverseHash(LookupStore.getContactTypes());
					}
					continue;
				}

				String msg = SystemLog2.clientFormat(3, 4304, new Object[] { profile.getDisplayName(), newTypeName });
				ExtendedImportMessage message = createImportMessage("partner", profile.getCorporation().getPartnerID(), profile.getDisplayName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
				response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "contacttype", null, contact.getTypeName()));

				return false;
			} else
				contact.setType(typeId.shortValue());
		}

		// External IDs follow the same rules as contacts, with table index 1 for types added in
		// cloud mode.
		Enumeration ids = profile.getExternalIDs();
		ID id = null;

		newTypeName = null;
		typename = null;

		while (ids.hasMoreElements()) {
			id = (ID) ids.nextElement();
			newTypeName = id.getIDTypeName();

			if (newTypeName == null)
				continue;

			if (sim) {
				typename = simulatedExtIdtypesCache.get(id.getIDType());
				if (typename == null)
					typename = (String) revIdTypes.get(id.getIDType());
			} else
				typename = (String) revIdTypes.get(id.getIDType());

			// As for contacts, any existing name at this ID on the target is enough for the
			// external ID to be accepted.
			if (newTypeName.equals(typename) || (typename != null))
				continue;

			Integer typeId;
			
			if(sim){
				typeId = revSimulatedExtIdtypesCache.get(newTypeName);
				if(typeId == null)
					typeId = (Integer) idTypes.get(newTypeName);
			}
			else
				typeId = (Integer) idTypes.get(newTypeName);

			if (typeId == null) {

				if (ServerManager.isCloudMode()) {
					if (!sim) {
						typeId = Lookup.addLookupType(1, null, newTypeName);
						id.setIDType(typeId.shortValue());
						LookupStore.forceIDTypeRefresh();
						idTypes = LookupStore.getExternalIDTypes();
						revIdTypes = reverseHash(LookupStore.getExternalIDTypes());
					}
					continue;
				}

				String msg = SystemLog2.clientFormat(3, 4305, new Object[] { profile.getDisplayName(), newTypeName });
				ExtendedImportMessage message = createImportMessage("partner", profile.getCorporation().getPartnerID(), profile.getDisplayName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
				response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "externalidtype", null, newTypeName));

				return false;
			} else
				id.setIDType(typeId.shortValue());
		}

		/*
		 * Profile's group reset based on the valid profile groups in the target server
		 */

		Vector v = profile.getProfileGroupVector();
		// Group IDs are adjusted by name. A group whose ID is unknown on the target, but whose
		// name is known, gets the target's ID. A group that is unknown by both fails. Groups are
		// left untouched when the profile has no group names.
		if (v != null) {
			String[] pgroups = new String[v.size()];
			v.toArray(pgroups);

			String[] pgroupNames = profile.getProfileGroupNames();

			if ((pgroupNames == null) || (pgroupNames.length == 0))
				return true;

			String currentGroupName = null, currentGroupId = null;

			// The loop assumes the name array lines up with the ID vector, index for index.
			for (int i = 0; i < pgroups.length; i++) {
				if (pgroupNames[i] != null) {
					if (sim) {
						currentGroupName = simulatedProfGroupCache.get(pgroups[i]);
						if (currentGroupName == null)
							currentGroupName = (String) revProfileGroups.get(pgroups[i]);
					} else
						currentGroupName = (String) revProfileGroups.get(pgroups[i]);

					// An ID that already names a group on the target is kept as it is, even if
					// that name differs.
					if ((!pgroupNames[i].equals(currentGroupName)) && (currentGroupName == null)) {

						if (sim) {
							currentGroupId = revSimulatedProfGroupCache.get(pgroupNames[i]);
							if (currentGroupId == null)
								currentGroupId = (String) profileGroups.get(pgroupNames[i]);
						} else
							currentGroupId = (String) profileGroups.get(pgroupNames[i]);

						if (currentGroupId == null) {
							String msg = SystemLog2.clientFormat(3, 4306, new Object[] { profile.getDisplayName(), pgroupNames[i] });
							ExtendedImportMessage message = createImportMessage("partner", profile.getCorporation().getPartnerID(), profile.getDisplayName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
							response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "profilegroup", pgroups[i], pgroupNames[i]));
							return false;
						} else {
							pgroups[i] = currentGroupId;
							continue;
						}
					}
				}
			}
			// The rewritten array replaces the profile's group list.
			profile.setProfileGroups(pgroups);
		}
		return true;
	}

	/**
	 * Validate the basic fields required to add a rule
	 * @param rule Rule to be validated
	 * @param response Response List
	 * @param orgRuleId RuleId of this rule on original server
	 * @param print True if you want import messages to be printed to system log
	 * @param sim happening simulation mode
	 * @return True if validation is successful else False
	 * @throws Exception
	 */
	private static boolean validateRule(RoutingRule rule, List<ExtendedImportMessage> response, String orgRuleId,boolean print,boolean sim) throws Exception {
		
		String[] senders = rule.getSender();
		String[] receivers = rule.getReceiver();
		String[] types = rule.getMessageType();
		String[][] attributeConditions = rule.getAttribConditions();
		String msg = null;
		
		// A rule that names no senders, receivers, types or attribute conditions has nothing to
		// check.
		if (senders == null && receivers == null && types == null && attributeConditions == null){
			return true;
		}		
		
		ProfileSummary sum = null;		
		String[] senderNames = rule.getSenderDisplayName();
		boolean modified  = false;
		
		
		// Senders are checked one by one. Null entries and this fixed literal ID are skipped. In
		// simulation the store is asked only in cloud mode when the simulated cache misses. Then
		// the display name at the same index is looked up.
		if (senders != null && senderNames != null) {
			
			for (int i = 0; i < senders.length; i++) {
				sum = null;
				
				if (senders[i] == null)
					continue;
				
				if ("000000000000000000000127".equals(senders[i]))
					continue;
				
				if (sim) {
					Profile prf = simulatedProfileCache.get(senders[i]);

					if (prf != null) {
						sum = new ProfileSummary();
						sum.setCorporationName(prf.getCorporation().toString());
						sum.setProfileID(prf.getCorporation().getPartnerID());
					} else{
						if (ServerManager.isCloudMode())
							sum = ProfileStore.getProfileSummaryFromCache(senders[i]);
					}
				} else
					sum = ProfileStore.getProfileSummaryFromCache(senders[i]);
				
				// The first sender found by neither ID nor name stops validation with
				// MISSING_DEPENDENCY. A sender found by name is reported as a CONFLICT warning and
				// its ID is rewritten.
				if (sum == null) {
					// No profile found by id, so check whether a profile with the same name exists in the target server
					sum = ProfileStore.getProfileSummaryByNameFromCache(senderNames[i]);

					if (sum == null) {
						msg = SystemLog2.clientFormat(2, 1075, rule.getName(), senderNames[i]);
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", senders[i], senderNames[i]));

						return false;
					} else {

						msg = SystemLog2.clientFormat(2, 1078, rule.getName(), senderNames[i], senders[i], sum.getProfileID());
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", senders[i], senderNames[i]));

						senders[i] = sum.getProfileID();
						
						if(!modified)
							modified = true;
					}
				}
			}
			
			// The sender array is written back only if at least one entry was rewritten, and the
			// flag is reset for the receiver pass.
			if(modified){
				rule.setSender(senders);
				modified = false;
			}
		}

		String[] receiverNames = rule.getReceiverDisplayName();

		// Receivers are checked exactly like senders, with messages 1076 and 1079.
		if (receivers != null && receiverNames != null) {
			
			for (int i = 0; i < receivers.length; i++) {
				
				sum = null;
				
				if (receivers[i] == null)
					continue;
				
				if ("000000000000000000000127".equals(receivers[i]))
					continue;
				
				if (sim) {
					Profile prf = simulatedProfileCache.get(receivers[i]);

					if (prf != null) {
						sum = new ProfileSummary();
						sum.setCorporationName(prf.getCorporation().toString());
						sum.setProfileID(prf.getCorporation().getPartnerID());
					} else{
						if (ServerManager.isCloudMode())
							sum = ProfileStore.getProfileSummaryFromCache(receivers[i]);
					}
				} else
					sum = ProfileStore.getProfileSummaryFromCache(receivers[i]);

				if (sum == null) {
					// No profile found by id, so check whether a profile with the same name exists in the target server
					sum = ProfileStore.getProfileSummaryByNameFromCache(receiverNames[i]);

					if (sum == null) {
						msg = SystemLog2.clientFormat(2, 1076, rule.getName(), receiverNames[i]);
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", receivers[i], receiverNames[i]));

						return false;
					} else {

						msg = SystemLog2.clientFormat(2, 1079, rule.getName(), receiverNames[i], receivers[i], sum.getProfileID());
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", receivers[i], receiverNames[i]));

						receivers[i] = sum.getProfileID();
						
						if(!modified)
							modified = true;
					}
				}
			}
			
			if(modified){
				rule.setReceiver(receivers);
				modified = false;
			}
		}

		String[] typeNames = rule.getMessageTypeName();

		BizDocType type = null;

		// Message types are looked up by ID, in simulation in the simulated cache first, and then
		// by the name at the same index. A null name fails at once. A match by name rewrites the
		// type ID and reports a CONFLICT warning.
		if (types != null && typeNames != null) {
			for (int i = 0; i < types.length; i++) {

				if (types[i] == null)
					continue;

				type = null;

				if (sim) {
					type = simulatedDocTypesCache.get(types[i]);
					if (type == null)
						type = BizDocTypeStore.get(types[i], true, true);
				} else
					type = BizDocTypeStore.get(types[i], true, true);

				// Try checking with Name if ID not matches
				if (type == null) {
					if(typeNames[i] == null){
						msg = SystemLog2.clientFormat(2, 1170, rule.getName(), typeNames[i]);
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "documenttype", types[i], typeNames[i]));
						
						return false;
					}
					
					type = BizDocTypeStore.getByName(typeNames[i], true, true);

					if (type == null) {
						msg = SystemLog2.clientFormat(2, 1077, rule.getName(), typeNames[i]);
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "documenttype", types[i], typeNames[i]));

						return false;
					} else {
						msg = SystemLog2.clientFormat(2, 1080, rule.getName(), typeNames[i], types[i], type.getId());
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "documenttype", types[i], typeNames[i]));

						types[i] = type.getId();
						
						if(!modified)
							modified = true;
					}
				}
			}
			
			if(modified){
				rule.setMessageType(types);
				modified = false;
			}

			
		}
		
		// Cloud mode only. Each attribute condition holds the attribute ID at index 0 and, when it
		// has at least four elements, the attribute name at index 3. An empty ID is skipped. An ID
		// not found may be matched by name and rewritten, and otherwise validation fails.
		if (ServerManager.isCloudMode()) {
			
			BizDocAttribute attribute = null;
			
			if (attributeConditions != null) {
				for (String[] attributeCondition : attributeConditions) {
					
					attribute = null;
					
					if(Strings.isEmpty(attributeCondition[0]))
						continue;
					
					// In simulation the simulated cache comes first, and the store is asked
					// whenever it misses.
					if (sim)
						attribute = simulatedAttributesCache.get(attributeCondition[0]);
					if(attribute == null)
						attribute = BizDocAttributeStore.get(attributeCondition[0], true);
						
					if (attribute == null && attributeCondition.length >= 4 && !Strings.isEmpty(attributeCondition[3])){
						attribute = BizDocAttributeStore.getByName(attributeCondition[3], true);
						
						if (attribute != null) {
							msg = SystemLog2.clientFormat(2, 1189, rule.getName(), attributeCondition[3], attributeCondition[0], attribute.getId());
							ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
							response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "documentattribute", attributeCondition[0], attributeCondition[3]));
							
							attributeCondition[0] = attribute.getId();
						}
					}
					
					if(attribute == null){
						// The condition may carry no attribute name
						String attributeName = attributeCondition.length >= 4 ? attributeCondition[3] : null;
						msg = SystemLog2.clientFormat(2, 1190, rule.getName(),attributeName);
						ExtendedImportMessage message = createImportMessage("processingrule", orgRuleId, rule.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
						response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "documentattribute", attributeCondition[0], attributeName));

						return false;
					}
					
				}
			}
			// Any IDs rewritten in the conditions are stored back on the rule.
			rule.setAttribConditions(attributeConditions);
		}
		return true;
		
	}

  /** ----------------- validation -------------- */
  private static boolean validateTPA(TPA tpa,
                                     List<ExtendedImportMessage> response, boolean print, boolean sim) throws Exception {
    // The sender and the receiver are each resolved independently. Either may be null and is then
    // skipped.
    String senderId = tpa.getSenderID();
    String receiverId = tpa.getReceiverID();

    if (senderId == null && receiverId == null) {
      /*
       * both senderID and recieverID are null. Nothing to validate.
       */
      return true;
    }

    String tpaId = tpa.getTPAID();
    String tpaDesc = tpa.getAgreementID() + " - "
        + tpa.getSenderDisplayName() + " - "
        + tpa.getReceiverDisplayName();

    ProfileSummary sum = null;
    String msg = null;
    ExtendedImportMessage message = null;
    Profile prf = null;
    // In simulation only profiles added in this run count, plus, in cloud mode, the summary cache.
    // Outside simulation the cache is used. A miss falls back to the display name, and a match
    // rewrites the ID with a CONFLICT warning.
    if (senderId != null) {
      if (sim) {
        prf = simulatedProfileCache.get(senderId);
        if (prf != null) {
          sum = new ProfileSummary();
          sum.setCorporationName(prf.getCorporation().toString());
          sum.setProfileID(prf.getCorporation().getPartnerID());
        } else {
          if ( ServerManager.isCloudMode() ) {
            sum = ProfileStore.getProfileSummaryFromCache(senderId);
          }
        }
      } else {
        sum = ProfileStore.getProfileSummaryFromCache(senderId);
      }

      if (sum == null) {
        //try to map by name
        sum = ProfileStore.getProfileSummaryByNameFromCache(tpa.getSenderDisplayName());
        if (sum == null) {
          msg = SystemLog2.clientFormat(3, 6044, tpa.getSenderDisplayName());
          message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", tpa.getSenderID(), tpa.getSenderDisplayName()));

          return false;
        } else {
          msg = SystemLog2.clientFormat(3, 6046, tpa.getSenderDisplayName(), tpa.getSenderID(), sum.getProfileID());
          message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_WARNING, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", tpa.getSenderID(), tpa.getSenderDisplayName()));
          tpa.setSenderID(sum.getProfileID());
        }
      }
    }

    // The receiver is handled the same way as the sender, with messages 6045 and 6047.
    if (receiverId != null) {
      sum = null;
      if (sim) {
        prf = simulatedProfileCache.get(receiverId);
        if (prf != null) {
          sum = new ProfileSummary();
          sum.setCorporationName(prf.getCorporation().toString());
          sum.setProfileID(prf.getCorporation().getPartnerID());
        } else {
          if ( ServerManager.isCloudMode() ) {
            sum = ProfileStore.getProfileSummaryFromCache(receiverId);
          }
        }
      } else {
        sum = ProfileStore.getProfileSummaryFromCache(receiverId);
      }

      if (sum == null) {
        //try to find the parter by name
        sum = ProfileStore.getProfileSummaryByNameFromCache(tpa.getReceiverDisplayName());
        if (sum == null) {
          msg = SystemLog2.clientFormat(3, 6045, tpa.getReceiverDisplayName());
          message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", tpa.getReceiverID(), tpa.getReceiverDisplayName()));

          return false;
        } else {
          msg = SystemLog2.clientFormat(3, 6047, tpa.getReceiverDisplayName(), tpa.getReceiverID(), sum.getProfileID());
          message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_WARNING, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", tpa.getReceiverID(), tpa.getReceiverDisplayName()));
          tpa.setReceiverID(sum.getProfileID());
        }
      }
    }

    return true;
  }


  private static boolean validateFieldGroup(ProfileFieldMetaData pfmd,
                                            Hashtable fldGroupLookup, Hashtable fldGroupRevLookup,
                                            List<ExtendedImportMessage> response, boolean print, boolean sim) throws Exception {

    String oldGroupName = null;

    // The field's group ID must refer on the target to a group with the same name. Fields without
    // a group name are accepted. When the imported ID already names that group, nothing changes.
    // Otherwise the name is looked up and the ID is rewritten, so group "Billing" with ID 4
    // becomes 7 when the target's "Billing" is 7.
    int groupId = pfmd.getGroupID();
    String groupName = pfmd.getGroupName();

    if (groupName == null) {
      /*
       * no group is associated with field. So there is no problem here
       */
      return true;
    }

    // In simulation the simulated field groups come first, then the reverse table, which is keyed
    // by the ID as a string.
    if (sim) {
      oldGroupName = simulatedFieldGroupCache.get((short) groupId);
      if ( oldGroupName == null ) {
        oldGroupName = (String) fldGroupRevLookup.get(Integer.valueOf(groupId).toString());
      }

      if (groupName.equals(oldGroupName)) {
        /*
         * group name and id both matches to what is available in the system right now. No problem here.
         */
        return true;
      }
    } else {
      oldGroupName = (String) fldGroupRevLookup.get(Integer.valueOf(groupId).toString());
      if (groupName.equals(oldGroupName)) {
        /*
         * group name and id both matches to what is available in the system right now. No problem here.
         */
        return true;
      }
    }

    /*
     * we have at least group information. Let's check if this group name is available in the system
     */

    Short oldGroupId = null;

    if (sim) {
      oldGroupId = revSimulatedFieldGroupCache.get(groupName);
      if ( oldGroupId == null ) {
        oldGroupId = (Short) fldGroupLookup.get(groupName);
      }
    } else {
      oldGroupId = (Short) fldGroupLookup.get(groupName);
    }

    // A group name unknown on the target gives a MISSING_DEPENDENCY that refers to the field
    // group.
    if (oldGroupId == null) {
      String msg = SystemLog2.clientFormat(3, 4303, pfmd.getFieldName(), groupName);
      ExtendedImportMessage message = createImportMessage("fielddefinition", pfmd.getFieldID(), pfmd.getFieldName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
      response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "fieldgroup", String.valueOf(groupId), groupName));

      return false;
    }

    pfmd.setGroupID(oldGroupId.shortValue());
    return true;
  }

  private static boolean validateArchSvc(ScheduledArchivalService archSvc,
                                         List<ExtendedImportMessage> response, boolean print, boolean sim) throws Exception {

    String senderId = archSvc.getSenderID();
    String receiverId = archSvc.getReceiverID();
    String docTypeId = archSvc.getDocTypeID();
    String msg = null;

    // Sender, receiver and document type are each checked only when present.
    if (senderId == null && receiverId == null && docTypeId == null) {
      /*
       * senderID, recieverID and docTypeID all are null. Nothing to validate.
       */
      return true;
    }

    ProfileSummary sum = null;
    Profile prf = null;
    // In simulation only profiles added in this run are checked for the sender and receiver; the
    // store is not asked before the fallback by name.
    if (senderId != null) {
      if (sim) {
        prf = simulatedProfileCache.get(senderId);
        if (prf != null) {
          sum = new ProfileSummary();
          sum.setCorporationName(prf.getCorporation().toString());
          sum.setProfileID(prf.getCorporation().getPartnerID());
        }
      } else {
        sum = ProfileStore.getProfileSummaryFromCache(senderId);
      }

      if (sum == null) {
        // The sender's display name is stored Base64-encoded and is decoded before the lookup by
        // name. The receiver's name is used as it is.
        String senderName = Base64.decodeUTF8(archSvc.getSenderDisplayName());

        //try to map by name
        sum = ProfileStore.getProfileSummaryByNameFromCache(senderName);
        if (sum == null) {
          msg = SystemLog2.clientFormat(3, 6050, senderName);
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", archSvc.getSenderID(), senderName));


          return false;
        } else {
          msg = SystemLog2.clientFormat(3, 6052, senderName, archSvc.getSenderID(), sum.getProfileID());
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", archSvc.getSenderID(), senderName));

          archSvc.setSenderID(sum.getProfileID());
        }
      }
    }

    if (receiverId != null) {
      sum = null;
      if (sim) {
        prf = simulatedProfileCache.get(receiverId);
        if (prf != null) {
          sum = new ProfileSummary();
          sum.setCorporationName(prf.getCorporation().toString());
          sum.setProfileID(prf.getCorporation().getPartnerID());
        }
      } else {
        sum = ProfileStore.getProfileSummaryFromCache(receiverId);
      }

      if (sum == null) {
        String receiverName = archSvc.getReceiverDisplayName();

        //try to map by name
        sum = ProfileStore.getProfileSummaryByNameFromCache(receiverName);
        if (sum == null) {
          msg = SystemLog2.clientFormat(3, 6051, receiverName);
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", archSvc.getReceiverID(), receiverName));

          return false;
        } else {
          msg = SystemLog2.clientFormat(3, 6053, receiverName, archSvc.getReceiverID(), sum.getProfileID());
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", archSvc.getReceiverID(), receiverName));

          archSvc.setReceiverID(sum.getProfileID());
        }
      }
    }

    // The document type is looked up by ID, in simulation in the simulated cache first, and then
    // by display name. A match by name rewrites the ID with a CONFLICT warning.
    if (docTypeId != null) {
      BizDocType docType = null;
      if (sim) {
        docType = simulatedDocTypesCache.get(docTypeId);
        if (docType == null) {
          docType = BizDocTypeStore.get(docTypeId, true, true);
        }
      } else {
        docType = BizDocTypeStore.get(docTypeId, true, true);
      }
      if (docType == null) {
        docType = BizDocTypeStore.getByName(archSvc.getDocTypeDisplayName(), true, true);
        if (docType == null) {
          msg = SystemLog2.clientFormat(1, 9052, archSvc.getDocTypeDisplayName());
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_ERROR, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "documenttype", archSvc.getDocTypeID(), archSvc.getDocTypeDisplayName()));

          return false;
        } else {
          msg = SystemLog2.clientFormat(1, 9051, archSvc.getDocTypeDisplayName(), archSvc.getDocTypeID(), docType.getId());
          ExtendedImportMessage message = createImportMessage("archiveschedule", archSvc.getName(), archSvc.getName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
          response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "documenttype", archSvc.getDocTypeID(), archSvc.getDocTypeDisplayName()));

          archSvc.setDocTypeID(docType.getId());
        }
      }
    }

    return true;
  }

  /**
   * Validates the security entities, mapping owners and partners that are missing by id to existing ones by name.
   * @param data security section keyed by partner id; entries of remapped partners are renamed to the new id
   */

  private static void validateSecurities(IData data,
                                         List<ExtendedImportMessage> response, boolean print, boolean sim) throws Exception {

    // loop through the securitysection and check render the validation on each object
    IDataCursor securityCursor = data.getCursor();
    Hashtable partnerSection = null;
    String partnerID = null;
    String ownerID = null;
    boolean validatedOwner = false;
    Enumeration elements = null;
    CertData cd = null;
    ProfileSummary sum = null;
    String partnerName = null;
    ExtendedImportMessage message = null;
    String msg = null;
    Hashtable<String, String> idmap = new Hashtable<String, String>(); //contains the MAPPIN OF OLD AND NEW PARTNER, KEY - OLD PARTNER ID, VALUE THE NEW ONE.
    IData partnerData = null;
    Object value = null;
    // Each entry's value is either an IData that holds the table and a display name, or the table
    // itself.
    while (securityCursor.next()) {
      partnerID = securityCursor.getKey();
      value = securityCursor.getValue();
      if (value instanceof IData) {
        partnerData = (IData) value;//it's never null
        partnerSection = (Hashtable) ValuesEmulator.get(partnerData, "data");
        partnerName = ValuesEmulator.getString(partnerData, "displayName");
      } else
      // Otherwise the value is the partner's section table itself, without a display name
      {
        partnerSection = (Hashtable) value;
        partnerName = null;
      }
      // Entries without a security table are skipped.
      if (partnerSection == null) {
        continue;
      }
      //check whether the partner exists
      sum = null;
      // The partner is looked up by its key. In simulation only profiles added in this run count,
      // and a ProfileStoreException is treated as not found.
      try {
        if (sim) {
          Profile prf = simulatedProfileCache.get(partnerID);
          if (prf != null) {
            sum = new ProfileSummary();
            sum.setCorporationName(prf.getCorporation().toString());
            sum.setProfileID(prf.getCorporation().getPartnerID());
          }
        } else {
          sum = ProfileStore.getProfileSummaryFromCache(partnerID);
        }
      } catch (ProfileStoreException pEx) {
        //silently fail.
      }
      // A partner missing by ID but given a display name is looked up by name. If that fails too,
      // cloud mode reports it (when the name is not empty) and skips the entry, while other modes
      // throw and end the whole security import. A match records an old-to-new ID mapping.
      if (sum == null && partnerName != null) {
        //try to map by name
        sum = ProfileStore.getProfileSummaryByNameFromCache(partnerName);
        if (sum == null) {
          if ( ServerManager.isCloudMode() ) {
            if (!Strings.isEmpty(partnerName)) {
              msg = SystemLog2.clientFormat(6, 1201, partnerName);
              message = createImportMessage("security", partnerID, partnerName, DataConstants.IMPORT_MSG_WARNING, msg, null, print);

              response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.ERROR, "partner", partnerID, partnerName));
            }
            continue;
          } else {
            throw new Exception(SystemLog2.clientFormat(6, 1201, partnerName));
          }
        }
        //maintain the name here. later use it
        msg = SystemLog2.clientFormat(6, 1202, partnerName, partnerID, sum.getProfileID());
        message = createImportMessage("security", partnerID, partnerName, DataConstants.IMPORT_MSG_WARNING, msg, null, print);

        response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", partnerID, partnerName));
        idmap.put(partnerID, sum.getProfileID());
      }
      // Each element of the partner table is searched for a CertData, and the last one found in a
      // table is the one checked.
      elements = partnerSection.elements();
      while (elements.hasMoreElements()) {
        Object element = elements.nextElement();
        if (element instanceof Hashtable) {
          Hashtable<String, Object> certTable = (Hashtable) element;
          // get the certData from within this table
          Enumeration<Object> certElements = certTable.elements();
          cd = null;
          while (certElements.hasMoreElements()) {
            Object certObject = certElements.nextElement();
            if (certObject instanceof CertData) {
              cd = (CertData) certObject;
            }
          }
        }
        if (cd == null) {
          continue;
        }

        // The owner is resolved while validatedOwner is false. The flag is cleared only at the end
        // of an element that passes the partner check. For the "default" entry, which skips that
        // check, the first owner resolved is reused for later certificates.
        if (!validatedOwner) {
          validatedOwner = true;
          ownerID = cd.getOwnerID();
          sum = null;
          try {
            if (sim) {
              Profile prf = simulatedProfileCache.get(ownerID);
              if (prf != null) {
                sum = new ProfileSummary();
                sum.setCorporationName(prf.getCorporation().toString());
                sum.setProfileID(prf.getCorporation().getPartnerID());
              }
            } else {
              sum = ProfileStore.getProfileSummaryFromCache(ownerID);
            }
          } catch (ProfileStoreException pEx) {
            //silently fail.
          }
          // An owner found by neither ID nor name is reported in cloud mode and the element is
          // skipped; elsewhere it throws. A match by name replaces ownerID with the target ID.
          if (sum == null) {
            sum = ProfileStore.getProfileSummaryByNameFromCache(cd.getOwnerDisplayName());
            if (sum == null) {
                // Owner does not exist
                if ( ServerManager.isCloudMode() ) {
                  if (!Strings.isEmpty(cd.getOwnerDisplayName())) {
                    msg = SystemLog2.clientFormat(6, 1194, cd.getOwnerDisplayName());
                    message = createImportMessage("security", partnerID, partnerName, DataConstants.IMPORT_MSG_WARNING, msg, null, print);

                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.ERROR, "partner", partnerID, partnerName));
                  }
                  continue;
                } else {
                  throw new Exception(SystemLog2.clientFormat(6, 1194, cd.getOwnerDisplayName()));
                }
            } else {
              msg = SystemLog2.clientFormat(6, 1195, cd.getOwnerDisplayName(), ownerID, sum.getProfileID());
              message = createImportMessage("security", cd.getOwnerID(), cd.getOwnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);

              response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", cd.getOwnerID(), cd.getOwnerDisplayName()));
              ownerID = sum.getProfileID();
            }
          }
        }

        // The certificate's owner ID is rewritten only when it differs from the resolved one.
        if (!ownerID.equals(cd.getOwnerID())) {
          cd.setOwnerID(ownerID);
        }
        if ("default".equals(partnerID)) {
          // don't check partner if it is default
          continue;
        }

        // partner checking
        sum = null;
        // The partner is looked up again for each certificate. A miss falls back to the
        // certificate's partner display name, and a match rewrites the certificate's partner ID.
        try {
          if (sim) {
            Profile prf = simulatedProfileCache.get(partnerID);
            if (prf != null) {
              sum = new ProfileSummary();
              sum.setCorporationName(prf.getCorporation().toString());
              sum.setProfileID(prf.getCorporation().getPartnerID());
            }
          } else {
            sum = ProfileStore.getProfileSummaryFromCache(partnerID);
          }
        } catch (ProfileStoreException pEx) {
          //silently fail.
        }
        // A partner found neither in the simulated cache nor in the store is looked up by name.
        if (sum == null) {
          sum = ProfileStore.getProfileSummaryByNameFromCache(cd.getParnterDisplayName());
          if (sum != null) {
            msg = SystemLog2.clientFormat(6, 1197, cd.getOwnerDisplayName(), cd.getParnterDisplayName(), partnerID, sum.getProfileID());
            message = createImportMessage("security", cd.getOwnerID(), cd.getOwnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);

            response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.WARNING, "partner", cd.getPartnerID(), cd.getParnterDisplayName()));
              cd.setPartnerID(sum.getProfileID());
          } else {
            if ( ServerManager.isCloudMode() ) {
              if (!Strings.isEmpty(cd.getParnterDisplayName())) {
                msg = SystemLog2.clientFormat(6, 1196, cd.getOwnerDisplayName(), cd.getParnterDisplayName(), cd.getParnterDisplayName());
                message = createImportMessage("security", partnerID, cd.getOwnerDisplayName(), DataConstants.IMPORT_MSG_WARNING, msg, null, print);
                response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.ERROR, "partner", cd.getPartnerID(), cd.getParnterDisplayName()));
              }
              continue;
            } else {
              throw new Exception(SystemLog2.clientFormat(6, 1196, cd.getOwnerDisplayName(), cd.getParnterDisplayName(), cd.getParnterDisplayName()));
            }
          }
        }
        //reset the values
        validatedOwner = false;
        ownerID = null;
      }
    }
    //now you need to rename partenrs in securities
    Enumeration idKeys = idmap.keys();
    // Entries of partners remapped by name are moved from the old key to the new ID.
    // installSecurities then finds each partner in the summary cache under its target ID.
    String oldPartnerID = null;
    String newPartnerID = null;
    IData partnerEntry = null;
    while (idKeys.hasMoreElements()) {
      oldPartnerID = (String) idKeys.nextElement();
      newPartnerID = idmap.get(oldPartnerID);
      partnerEntry = (IData) ValuesEmulator.get(data, oldPartnerID);//could be IData or hashtable
      ValuesEmulator.remove(data, oldPartnerID);
      ValuesEmulator.put(data, newPartnerID, partnerEntry);
    }
  }

	/*
	 * Checks a DLS rule for import without storing it; the transaction is
	 * committed only when no errors were found.
	 */
	private static DLSOperations.AddResults simulateAddDLS(IData add, boolean update)
			throws SQLException {
		Connection conn = Datastore.getConnection();
		boolean done = false;
		String[] errors = null;
		String ruleID = null;
		try {
			Vector<String> tempErrors = new Vector<String>();
			// The connection is used only for lookups. The transaction is rolled back unless no
			// error was found.
			conn.setAutoCommit(false);

			String ruleName = null;
			String allowAny = null;
			String allowSelf = null;
			String allowAllTransactions = null;
			String allowAllProcessingRules = null;
			String excludePartners = null;
			String excludeDocTypes = null;
			String excludeProcessingRules = null;
			String description = null;
			IData[] rolesPerms = null;
			Object[] partners = null;
			Object[] groups = null;
			Object[] bizDocTypeDefs = null;
			Object[] processingRules = null;
			
			// Each expected field is read when it is present and stays null otherwise.
			IDataCursor cur = add.getCursor();
			if (cur.first("RuleName")) {
				ruleName = (String) cur.getValue();
			}
			if (cur.first("AllowAny")) {
				allowAny = (String) cur.getValue();
			}
			if (cur.first("AllowSelf")) {
				allowSelf = (String) cur.getValue();
			}
			if (cur.first("AllowAllTransactions")) {
				allowAllTransactions = (String) cur.getValue();
			}
			if (cur.first("AllowAllProcessingRules")) {
				allowAllProcessingRules = (String) cur.getValue();
			}
			if (cur.first("excludePartners")) {
				excludePartners = (String) cur.getValue();
			}
			if (cur.first("excludeDocTypes")) {
				excludeDocTypes = (String) cur.getValue();
			}
			if (cur.first("excludeProcessingRules")) {
				excludeProcessingRules = (String) cur.getValue();
			}
			if (cur.first("Description")) {
				description = (String) cur.getValue();
			}
			if (cur.first("Partners")) {
				partners = (Object[]) cur.getValue();
			}
			if (cur.first("ProfileGroups")) {
				groups = (Object[]) cur.getValue();
			}
			if (cur.first("RoleInfo")) {
				rolesPerms = (IData[]) cur.getValue();
			}
			if (cur.first("BizDocTypeDefs")) {
				bizDocTypeDefs = (Object[])cur.getValue();
			}
			if (cur.first("ProcessingRules")) {
				processingRules = (Object[])cur.getValue();
			}
			cur.destroy();

			if (ruleName != null) {
				ruleID = Counter.next();
				ruleID = simulatedDLSRulesCache.get(ruleName);
				if (ruleID == null) {
					ruleID = DLSOperations.getRuleID(ruleName);
				}
				
				// A rule that exists without the update flag is an error (4339). With update, the
				// rule's name and ID are recorded so later rules in the batch resolve it.
				if (ruleID != null && !update) {
					tempErrors.add(SystemLog2.clientFormat(3, 4339, ruleName));
				} else {
					if (ruleID != null) {
						//This is needed so that rules importing in the same batch will be resolved correctly
						simulatedDLSRulesCache.put(ruleName, ruleID);
					}
					// Roles are checked only for an existing rule. An existing role without update
					// gives 4340, a role without permissions gives 4431, and an entry without a
					// role name gives 4432.
					if (ruleID != null && rolesPerms != null) {
						for (IData rolePerm : rolesPerms) {
							IDataCursor curRP = rolePerm.getCursor();
							String roleName = null;
							String[] perm = null;
							if (curRP.first("RoleName")) {
								roleName = (String) curRP.getValue();
							}
							if (curRP.first("Permissions")) {
								perm = (String[]) curRP.getValue();
							}
							curRP.destroy();
							if (roleName != null) {
								String ruleRoleID = Counter.next();
								ruleRoleID = DLSOperations.getRuleRoleID(conn, roleName, ruleID);
								if (ruleRoleID != null && !update) {
									tempErrors.add(SystemLog2.clientFormat(3, 4340, roleName));
								} else if (perm == null){
									tempErrors.add(SystemLog2.clientFormat(3, 4431, ruleName, roleName));
								}
							} else {
								tempErrors.add(SystemLog2.clientFormat(3, 4432, ruleName));
							}
						}
					}
				}
				
				// Partner references are resolved by decoded corporation name through profiles
				// simulated in this run. Failing that, the database is searched by corporation and
				// org unit, and a partner still not found gives 4433.
				if (partners != null) {
					for (Object partner : partners) {
						if (partner instanceof IData) {
							IDataCursor pcur = ((IData)partner).getCursor();
							if (pcur.first("ID")) {
								String corp = null;
								String org = null;
								if (pcur.first("CorporationName")) {
									corp = Base64.decodeUTF8((String)pcur.getValue());
								}
								if (pcur.first("OrgUnitName")) {
									org = Base64.decodeUTF8((String)pcur.getValue());
								}

								String partnerid = null;
								Profile prof = dlsSimulatedProfileCache.get(corp);
								if (prof != null) {
									partnerid = prof.getCorporation().getPartnerID();
								}
								if (partnerid == null) {
									partnerid = DLSOperations.fetchPartnerID(conn, corp, org);
								}
								if (partnerid == null) {
									tempErrors.add(SystemLog2.clientFormat(3, 4433, ruleName, corp));
								}
							}
							pcur.destroy();
						}
					}
				}
				
				// Document type references are resolved by name through the simulated name map,
				// then through the database. A type still not found gives 4434.
				if (bizDocTypeDefs != null) {
					for (Object bizDocTypeDef : bizDocTypeDefs) {
						if (bizDocTypeDef instanceof IData) {
							IDataCursor pcur = ((IData)bizDocTypeDef).getCursor();
							if (pcur.first("ID")) {
								String dName = null;
								if (pcur.first("DocTypeName")) {
									dName = (String) pcur.getValue();
								}

								String bid = dlsSimulatedDocTypesCache.get(dName);
								if (bid == null) {
									bid = DLSOperations.fetchBizDocTypeDefID(conn, dName);
								}
								if (bid == null) {
									tempErrors.add(SystemLog2.clientFormat(3, 4434, ruleName, dName));
								}
							}
							pcur.destroy();
						}
					}
				}
				
				// Processing rule references are resolved by name through the simulated rule map,
				// then through the database. A rule still not found gives 4435.
				if (processingRules != null) {
					for (Object procRule : processingRules) {
						if (procRule instanceof IData) {
							IDataCursor pcur = ((IData)procRule).getCursor();
							if (pcur.first("ID")) {
								String procRuleName = null;
								if (pcur.first("ProcessingRuleName")) {
									procRuleName = (String) pcur.getValue();
								}
								
								String rid = simulatedProcRuleCache.get(procRuleName);
								if (rid == null) {
									rid = DLSOperations.fetchProcessingRuleByID(conn, procRuleName);
								}
								if (rid == null) {
									tempErrors.add(SystemLog2.clientFormat(3, 4435, ruleName, procRuleName));
								}
							}
							pcur.destroy();
						}
					}
				}
			} else {
				tempErrors.add(SystemLog2.clientFormat(2, 1001, "DLSRuleName", "DLSRuleName"));
			}
			DLSOperations.AddResults retval = null;
			// Any collected error makes the result carry the errors and leaves done false, so the
			// connection is rolled back. Without errors the result carries the rule ID, which is
			// null for a new rule.
			if (tempErrors.size() > 0) {
				done = false;
				errors = new String[tempErrors.size()];
				tempErrors.copyInto(errors);
				retval = new DLSOperations.AddResults(errors);
			} else {
				done = true;
				retval = new DLSOperations.AddResults(ruleID);
				if (ruleID == null) {
					// A new rule gets an id when it is added; later rules of this batch find it.
					simulatedDLSRulesCache.put(ruleName, Counter.next());
				}
			}
			return retval;
		} catch (SQLException sqlex) {
			// The connection is handed to handleSQLException and the exception rethrown. done is
			// still false, so finally rolls back.
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			if (conn != null) {
				if (done == true) {
					conn.commit();
				} else {
					conn.rollback();
				}
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	private static void simulateAddFP(IData modify) {
		String[] errors = null;
		Vector<String> errorsVec = new Vector<String>();
		IDataCursor modifyCur = null;
		Vector<ActivityLogEntry> logs = new Vector<ActivityLogEntry>();
		IData output = IDataFactory.create();
		IDataCursor outputCur = output.getCursor();
		IData[] associatedRoles = null;
		IDataCursor assoCur = null;
		int[] insertStatus = null;

		// Mirrors the FP modify call without writing. An empty "Add" array gives error 4345, a
		// missing one does nothing, and otherwise one simulated status per entry is stored under
		// "AddResponse" in the input.
		if (modify != null) {
			IData[] add = null;
			modifyCur = modify.getCursor();
			if (modifyCur.first("Add")) {
				add = (IData[]) modifyCur.getValue();
			}

			if (add != null && add.length == 0) {
				String error = SystemLog2.clientFormat(3, 4345, null);
				errorsVec.add(error);
			} else if ((add == null) || (add.length == 0)) {
				// Do nothing
				;
			} else {
				insertStatus = new int[add.length];
				for (int k = 0; k < add.length; k++) {
					insertStatus[k] = simulateAddFPops(add[k], errorsVec, logs);
				}

				ValuesEmulator.put(modify, "AddResponse", insertStatus);
			}

		} else {

			String error = SystemLog2.clientFormat(3, 4337, null);
			errorsVec.add(error);

		}

		// The error list is placed in a fresh IData, which is stored under "output" in the input
		// IData, not at its top level.
		errors = new String[errorsVec.size()];
		errorsVec.copyInto(errors);

		if (outputCur != null) {
			outputCur.insertAfter("errorMessages", errors);
		}
		if (modifyCur != null) {
			modifyCur.insertAfter("output", output);
		}

		if (outputCur != null) {
			outputCur.destroy();
		}
		if (modifyCur != null) {
			modifyCur.destroy();
		}
	}

	/*
	 * Returns whether the permission/role pair would be inserted or updated,
	 * or STATUS_ERROR when the lookup fails.
	 */
	private static int simulateAddFPops(IData add, Vector<String> errors,
			Vector<ActivityLogEntry> logs) {
		Connection conn = null;
		IDataCursor addCur = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String permission = null;
		String role = null;
		int status = -1;
		try {
			conn = Datastore.getConnection();
			if (add != null) {
				addCur = add.getCursor();
				if (addCur.first("Permission")) {
					permission = (String)addCur.getValue();
				}
				if (addCur.first("Role")) {
					role = (String)addCur.getValue();
				}

				String funcID = null;

				// A named statement checks whether the permission–role association exists. Any row
				// means it would be an update, and no row means an insert; the last row's value is
				// kept.
				stmt = SQLStatements.prepareStatement(conn,
				"fp.insert.checkPermRoleAssociation");

				SQLWrappers.setCharString(stmt, 1, permission);
				SQLWrappers.setCharString(stmt, 2, role);

				rs = stmt.executeQuery();
				while (rs.next()) {
					funcID = rs.getString(1);
				}
				rs.close();
				SQLStatements.releaseStatement(stmt);

				// With a null input the status stays -1, which matches none of the statuses
				// installFP checks, so no message is produced for that entry.
				if(funcID==null)
					status = STATUS_INSERT;
				else status=STATUS_UPDATE;
			}
		} catch (SQLException sqlex) {
			// A SQL error gives STATUS_ERROR and adds the exception text to the shared error list.
			status = STATUS_ERROR;
			Datastore.handleSQLException(conn, sqlex);
			String error = sqlex.getMessage();
			errors.add(error);
			return status;
		} finally {

			if (addCur != null) {
				addCur.destroy();
			}

			SQLStatements.releaseStatement(stmt);
			if (conn != null) {
				Datastore.releaseConnection(conn);
			}
		}
		return status;
	}
	/**
	 * With print, the summary line is printed here. The full overload is then called with print
	 * false, so the line is not printed a second time.
	 */
	private static ExtendedImportMessage createImportMessage(String assetType, String id, String name, int messageType, boolean print){
		if(print){
			print(assetType, id, name, messageType, null, null);
			return createImportMessage(assetType, id, name, messageType, null, null, false);
		}
		return createImportMessage(assetType, id, name, messageType, null, null, print);
	}

	/**
	 * The message text is message code messageCode, formatted through SystemLog2.clientFormat.
	 */
	private static ExtendedImportMessage createImportMessage(String assetType, String id, String name, int messageType,int messageCode, boolean print){
		String message = SystemLog2.clientFormat(2, messageCode);
		return createImportMessage(assetType, id, name, messageType, message, null, print);
	}
	
	/*
	 * Reverses keys and elements in a hash
	 * @param in the Hashtable to reversed
	 * @return a reversed Hashtable
	 */
	static Hashtable reverseHash(Hashtable in) {
		// Swaps keys and values and turns each value into its String form, so {"DUNS"→1} becomes
		// {"1"→"DUNS"}. Keys must be Strings. When two keys share a value, only one of them
		// survives.
		Hashtable out = new Hashtable();
		Enumeration e = in.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			out.put(in.get(key).toString(), key);
		}
		return out;
	}
	/*
	 * Converts the keys to upper case characters
	 * @param in the Hashtable to be updated
	 * @return a hashtable with updated keys
	 */
	static Hashtable updateKeysToUpperCase(Hashtable in) {
		// Copies the table with upper-cased keys. Names that differ only in case collapse into a
		// single key.
		Hashtable out = new Hashtable();
		Enumeration e = in.keys();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			out.put(key.toUpperCase(), in.get(key));
		}

		return out;
	}
	
	private static ExtendedImportMessage createImportMessage(String assetType, String id, String name, int messageType, String message, Throwable e, boolean print){
		if(assetType!=null){
			// Cloud mode fills in blanks. An empty message for an insert or update becomes 27202
			// or 27203, and an empty ID becomes "COULD_NOT_RESOLVE". An empty name replaces both
			// the message and the name with formatted texts that contain the asset type.
			if(ServerManager.isCloudMode()){
				if(Strings.isEmpty(message)){
					if (messageType == DataConstants.IMPORT_MSG_INSERT) {
						message = SystemLog2.clientFormat(2, 27202);
					} else if (messageType == DataConstants.IMPORT_MSG_UPDATE) {
						message = SystemLog2.clientFormat(2, 27203);
					}
				}
				if(Strings.isEmpty(id)){
					id = "COULD_NOT_RESOLVE";
				}
				// Order matters: the name on the next line is formatted from the message that was
				// just replaced.
				message = Strings.isEmpty(name) ? SystemLog2.clientFormat(2, 27201, assetType,message) : message;
				name = Strings.isEmpty(name) ? SystemLog2.clientFormat(2, 27200, assetType,message) : name;
			}
			ExtendedImportMessage msg = new ExtendedImportMessage(assetType, id, name, messageType, message, null);
			// Without print, an exception supplies the message text, taken from its cause when
			// there is one, and the stack trace. With print, the exception is printed instead and
			// is not stored in the message.
			if(!print){
				if(e!=null){
					msg.setMessage(e.getCause()!=null?e.getCause().getMessage(): e.getMessage());
					msg.setStackTrace(SystemLog2.getStackTrace(e)); 
				}
			}else{
				print(assetType, id, name, messageType, message, e);
			}
			return msg;
		}
		// A null asset type yields no message.
		return null;
	}
	
	private static void print(String assetType, String id, String name, int messageType, String message, Throwable e){
		String assetDesc = null;
		if(assetType!=null){
			assetDesc = "["+assetType + "] id: "+ id+" :Name : "+ name;
		}
		// Inserts and updates print only the header line. Errors and warnings also print the
		// message text and, when given, the stack trace. Any other message type prints just the
		// message text.
		if(messageType==DataConstants.IMPORT_MSG_INSERT){
			print("Inserted : "+ assetDesc);
		}else if(messageType==DataConstants.IMPORT_MSG_UPDATE){
			print("Updated : "+ assetDesc);
		}else{
			if(messageType==DataConstants.IMPORT_MSG_ERROR){
				print("Error : "+ assetDesc);
			}else if(messageType==DataConstants.IMPORT_MSG_WARNING){
				print("Warning : "+assetDesc);
			}
			print(message);
			if(e!=null){
				print("Stack Trace Details : ");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * All progress output goes to standard error.
	 */
	private static void print(String msg){
		System.err.println(msg);
	}
	
	/**
	 * Command-line entry. It parses options, prepares the embedded environment from args[0] and
	 * reads the data file. It may filter the data to selected assets, then runs installData with
	 * print on and simulation off. Success is decided by looking for any message with ERROR
	 * status.
	 */
	public static void main(String[] args) {
		boolean dbop = false;
		boolean force = false;
		String replaceRuleList = null;
		try {
			Map options = processArgs(args);
			if(options!=null){
				// Cache handling is switched to the export utility's mode for this server
				// directory before initialisation.
				EhCacheManager.enableExportUtil(true,args[0]);
				initTN(args[0],options);
				IData assetData = readDataFile(args[0], options);
				dbop = "true".equals(options.get("dbop"));
				force = "true".equals(options.get("force"));
				// Only REPLACE_LIST or null is passed. Null selects the default insert-or-update
				// merge in installRules.
				if("true".equals(options.get("replaceRuleList"))){
					replaceRuleList = "REPLACE_LIST";
				}else{
					replaceRuleList = null;
				}
				// When "all" is not "true", the selected assets from the options file are used to
				// cut the data down with createPartialData.
				boolean all = "true".equals(options.get("all"));
				if(!all){
					IData[] assetsFilter = (IData[])options.get("assets");
					if(assetsFilter!=null){
						assetData = AssetManager.createPartialData(assetData,assetsFilter);
					}
				}
				ProfileDictionary.init();
				// The version argument is null, so with dbop set installVersion receives null
				// metadata.
				IData output = installData(assetData, dbop, force, replaceRuleList, true, false, null);
				List<ExtendedImportMessage> messages = (List) ValuesEmulator.get(output,"importMessages");
				boolean status = true;
				for (ExtendedImportMessage message : messages) {
					if(message.getStatus()==DataConstants.IMPORT_MSG_ERROR){
						print("\nError occurred while importing Trading Networks assets. Check the output for the assets that failed during import.");
						status = false;
						break;
					}
				}
				if (status) {
					print("\nTrading Networks assets imported successfully.");
				}
			}else{
				print("\nImport terminated....");
			}

		} catch(CommandLineException exc){
			// A CommandLineException ends the process with its own error code.
			System.exit(exc.getErrorCode());
		} catch (Throwable e) {
			e.printStackTrace();
			print("\nImport terminated....");
		}
	}
	
	private static void initTN(String serverDir,Map options) throws Exception{
		Embedded.init(serverDir);
		print("*** initializing DB connection");		
		
		// The attribute, type, rule and profile stores are loaded before the import so that
		// lookups by ID and by name work.
		BizDocAttributeStore.fillCache(true);
		BizDocTypeStore.fillCache(true);
		RoutingRuleStore.load();
		ProfileStore.quietGetProfileStore();
	}
	
	/*
	 * Read the command line args check the validity.
	 * It is assumed that the first arg is the server root directory 
	 */
	private static Map processArgs(String[] args) throws Exception{
		// At least three arguments are needed: the server directory, a flag and a file. A "-f" or
		// "-file" flag reads options from XML, and any other flag is parsed as command-line
		// options.
		Map options = null;
		if(args.length < 3){
			printCommandLineHelp();
			return null;
		}
		if( "-f".equals(args[1]) || "-file".equals(args[1]) ){
			options = getOptionsFromFile(args);
		}else{
			options = getCommandLineOptions(args);
		}
		return options;
	}
	
	
	/*
	 * If a file is passed we will read the options from the file
	 */
	private static Map getOptionsFromFile(String[] args) throws Exception{
		HashMap options = new HashMap();
		String fileName = null;
		if("-f".equals(args[1]) || "-file".equals(args[1])){
			fileName = args[2];
			// A file name without a path separator is resolved against the packages bin directory
			// under the server root.
			if(fileName.indexOf(File.separatorChar)==-1){
				fileName = args[0] + "/packages/WmTN/bin/" + fileName;
			}	
			print("Options file name : "+ fileName);
		}
		File optionsFile = new File(fileName);
		SAXBuilder builder = new SAXBuilder();
		// external entities are not resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(optionsFile);
		if(doc!=null){
			Element root = doc.getRootElement();
			List<Element> optionElements = root.getChildren("option");
			// Only the six listed option names are accepted. Any other name aborts with a message
			// and a null result.
			for(Element option: optionElements){
				String param = option.getAttributeValue("name");
				if(!"importDataFileName".equals(param) && !"importType".equals(param) 
						&& !"all".equals(param)
						&& !"force".equals(param)
						&& !"replaceRuleList".equals(param)
						&& !"dbop".equals(param)
						){
					print("Invalid option specified : "+ param);
					return null;
				}
				options.put(param, option.getValue());
			}
			// Each asset element must have a type. It either selects all assets of that type with
			// all="true", or lists IDs as value children under ids; a missing or empty ids element
			// aborts.
			List<Element> assetOptions = root.getChildren("asset");
			if(assetOptions!=null){
				IData[] assets = new IData[assetOptions.size()];
				for(int i=0; i<assetOptions.size();i++){
					Element assetOption = assetOptions.get(i);
					assets[i] = IDataFactory.create();
					String assetType = assetOption.getAttributeValue("type");
					if(assetType == null){
						print("'type' attribute is not specified for 'asset' element. 'type' is mandatory.");
						return null;
					}
					ValuesEmulator.put(assets[i], "assetType", assetType);
					if("true".equals(assetOption.getAttributeValue("all"))){
						ValuesEmulator.put(assets[i], "all", "true");
					}else{
						Element id = assetOption.getChild("ids");
						if(id==null){
							print("'ids' element for the asset +'"+assetType+"' is empty or not speicfied.");
							print("Specify either ids or export all option for the asset type.");
							return null;
						}
						List<Element> idValues = id.getChildren("value");
						if(idValues==null || idValues.size()==0){
							print("'ids' element for the asset +'"+assetType+"' is empty or not specified.");
							print("Specify either ids or export all option for the asset type.");
							return null;
						}
						String[] ids = new String[idValues.size()];
						for(int j=0; j<ids.length; j++){
							ids[j] = idValues.get(j).getValue();
						}
						ValuesEmulator.put(assets[i], "ids",ids);
					}
				}
				options.put("assets", assets);
			}
		}
		return options;
	}

    /**
     * Gets the command line options.
     *
     * @param args
     *            the args
     * @return the command line options, or null if they are invalid
     */
    public static Map getCommandLineOptions(String[] args) {
        Map<String, Object> options = new HashMap<String, Object>();
        String fileName = null, fileType = null;
        if (args.length < 3) {
            print("Invalid command line options");
            printCommandLineHelp();
            return null;
        }
        // args[1] selects bin, xml or zip, ignoring case. args[2] is the file, and the remaining
        // flags must match exactly, for example "-replaceRulelist". All assets are always selected
        // in this mode.
        if (I18NUtil.isEqualIgnoreCase(args[1], "-bin")) {
            options.put("importType", "bin");
        } else if (I18NUtil.isEqualIgnoreCase(args[1], "-xml")) {
            options.put("importType", "xml");
        } else if (I18NUtil.isEqualIgnoreCase(args[1], "-zip")) {
            options.put("importType", "zip");
        } else {
            print("Invalid command line option : " + args[1]);
            printCommandLineHelp();
            return null;
        }
        options.put("importDataFileName", args[2]);
        String force = "false", replaceRuleList = "false", dbop = "false";
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("-db")) {
                dbop = "true";
            } else if (args[i].equals("-replaceRulelist")) {
                replaceRuleList = "true";
            } else if (args[i].equals("-force")) {
                force = "true";
            } else {
                print("Invalid command line option : " + args[i]);
                printCommandLineHelp();
                return null;
            }
        }
        options.put("all", "true");
        options.put("force", force);
        options.put("replaceRuleList", replaceRuleList);
        options.put("dbop", dbop);

        return options;
    }

    /**
     * Prints the command line help.
     */
    private static void printCommandLineHelp() {
        print("\nUsage: tnimport INFILE OPTIONS\n" + "       OR\n"
                + "       tnimport OPTIONSFILE\n" + "\n" + "  INFILE is one of the following:\n"
                + "    -bin <binfile> (imports from binary file)\n" + "    -xml <xmlfile> (imports from xml file)\n"
                + "    -zip <zipfile> (imports from zip file)\n" + "\n"

                + "  OPTIONS are among the following:\n" + "    -db (actually write data to datastore)\n"

                + "    -force\n" + "       Applies to inserting ID'd data only (attributes,\n"
                + "       types, profile field defs, profiles, tpas).  If an item\n"
                + "       exists in the database with the same ID, overwrite\n"
                + "       it (default is to fail).\n"

                + "    -replaceRulelist\n"
                + "       Applies only to inserting routing rules. With this option,\n"
                + "       imported routing rules COMPLETELY REPLACE the rules\n"
                + "       in the system datastore.  Without this option, the new\n" + "       rules are appended to the end of the existing list.\n"
                + "\n"
                + "  OPTIONSFILE (optional) is:\n"
                + "    -file <options file> (xml file that contains the import options.\n"
                + "                          For a sample file, refer to TNImport.xml located\n"
                + "                          in Integration Server directory/packages/WmTN/bin)\n");
        print(""); // White space line

        print("The type file should be a persisted IData, as per the tnexport\n"
                + "utility.\n\n" + "Running without the '-db' option will simply load and\n"
                + "print the data in your file (useful for testing).  With the\n" + "'-db' option specified, this program will attempt to insert\n"
                + "your data into the datastore.\n");
    }

  
    /**
     * Reads the Data File
     *
     * @return IData
     * @throws Exception
     */
    private static IData readDataFile(String serverDir, Map properties) throws Exception {

        // A bare file name, containing neither kind of slash, is resolved against the packages bin
        // directory.
        String fileName = (String) properties.get("importDataFileName");
        StringBuffer filepath = new StringBuffer();
        File file = null;
        // A bare file name is resolved against the WmTN bin directory
        if (fileName.indexOf('/') == -1 && fileName.indexOf('\\') == -1) {
            filepath.append(serverDir).append("/packages/WmTN/bin/").append(fileName);
        } else {
            filepath.append(fileName);
        }
        String type = (String) properties.get("importType");
        File f = new File(filepath.toString());
        IData data;
        IDataCoder coder = null;
        try {
            // A zip is extracted first, and its content has to be a .bin or .xml file, otherwise
            // the import stops with STATUS_ERROR.
            if ("zip".equals(type)) {
                file = FileUtils.readZipFile(f);
                if (!"bin".equalsIgnoreCase(FileUtils.getFileExtension(file))
                        && !"xml".equalsIgnoreCase(FileUtils.getFileExtension(file))) {
                    print("Not a valid file. Please provide the proper one.");
                    throw new CommandLineException("Not a valid file. Please provide the proper one.", STATUS_ERROR);
                }
            } else {
                file = f;
            }
            // The binary coder is used when the type is "bin" or the file ends in .bin. Otherwise
            // the XML coder is used when the type is "xml" or the file ends in .xml. With neither,
            // null is returned.
            if (!"bin".equals(type) && !"bin".equalsIgnoreCase(FileUtils.getFileExtension(file))) {
                if ("xml".equals(type) || "xml".equalsIgnoreCase(FileUtils.getFileExtension(file))) {
                    coder = new IDataXMLCoder();
                }
            } else {
                coder = new IDataBinCoder();
            }
            data = coder != null ? coder.readFromFile(file) : null;
            return data;
        } finally {
            // For zips, the extracted file and its parent directory are deleted, even when reading
            // fails.
            if ("zip".equals(type) && file != null) {
                file.delete();
                file.getParentFile().delete();
            }
        }
    }

    /**
     *
     * initializes data cache
     */
    private static void initializeCache() {

        // Every run starts with empty tables, so nothing simulated in an earlier call is visible.
        simulatedProfileCache = new Hashtable<String, Profile>();
        dlsSimulatedProfileCache = new Hashtable<String, Profile>();
        simulatedAttributesCache = new Hashtable<String, BizDocAttribute>();
        simulatedDocTypesCache = new Hashtable<String, BizDocType>();
        dlsSimulatedDocTypesCache = new Hashtable<String, String>();
        simulatedExtIdtypesCache = new Hashtable<Integer, String>();
        simulatedContactTypesCache = new Hashtable<Integer, String>();
        simulatedBinaryTypesCache = new Hashtable<Integer, String>();
        simulatedFieldGroupCache = new Hashtable<Short, String>();
        revSimulatedFieldGroupCache = new Hashtable<String, Short>();
        simulatedProfGroupCache = new Hashtable<String, String>();
        simulatedProcRuleCache = new Hashtable<String, String>();
        simulatedProcRuleByIdCache = new Hashtable<String, RoutingRule>();
        revSimulatedProfGroupCache = new Hashtable<String, String>();
        simulatedFieldDefCache = new Hashtable<String, ProfileFieldMetaData>();
        simulatedExtFieldCache = new Hashtable<String, ExtendedProfileField>();
        revSimulatedBinaryTypesCache = new Hashtable<String, Integer>();
        revSimulatedContactTypesCache = new Hashtable<String, Integer>();
        revSimulatedExtIdtypesCache = new Hashtable<String, Integer>();
        simulatedDLSRulesCache = new Hashtable<String, String>();

    }

    /**
     * Cleans up the cache references
     */
    private static void cleanUpCache() {

        // The references are dropped after each run. Any use of a cache outside installData would
        // meet null.
        simulatedProfileCache = null;
        dlsSimulatedProfileCache = null;
        simulatedAttributesCache = null;
        simulatedDocTypesCache = null;
        dlsSimulatedDocTypesCache = null;
        simulatedExtIdtypesCache = null;
        simulatedContactTypesCache = null;
        simulatedBinaryTypesCache = null;
        simulatedFieldGroupCache = null;
        revSimulatedFieldGroupCache = null;
        simulatedProfGroupCache = null;
        simulatedProcRuleCache = null;
        simulatedProcRuleByIdCache = null;
        revSimulatedProfGroupCache = null;
        simulatedFieldDefCache = null;
        simulatedExtFieldCache = null;
        revSimulatedBinaryTypesCache = null;
        revSimulatedContactTypesCache = null;
        revSimulatedExtIdtypesCache = null;
        simulatedDLSRulesCache = null;

    }

    /**
     * Replaces the variable value of the Routing rule deployable asset
     *
     * @return True : If successful
     */
    private static boolean replaceRuleVariables(List<ExtendedImportMessage> response, RoutingRule rule, List<AcdlAsset> acdlAssets, boolean print) {

        boolean success = true;
        List<AcdlAssetProperty> properties = null;
        // The first ACDL asset whose display name equals the rule name supplies the properties.
        // Only "Processing Rule Status" is acted on.
        if (acdlAssets != null && acdlAssets.size() > 0) {

            for (AcdlAsset acdlAsset : acdlAssets) {
                if (rule.getName().equals(acdlAsset.getDisplayName())) {
                    properties = acdlAsset.getProperties();
                    break;
                }
            }
            if (properties != null && properties.size() > 0) {
                for (AcdlAssetProperty property : properties) {
                    if (property.getName().equals("Processing Rule Status")) {
                        boolean isEnabled = true;
                        String status = (String) property.getValues().get(0);
                        // Only the trimmed values "enabled" and "disabled" are accepted. Any other
                        // value records a CRITICAL message and returns false, and installRules
                        // then drops the rule.
                        if (status == null || !(status.trim().equals("enabled") || status.trim().equals("disabled"))) {
                            // Set error in import message;
                            success = false;
                            ExtendedImportMessage message = createImportMessage("processingrule", rule.getID(), rule.getName(), DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2, 1177), null, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                            
                            break;
                        } else {
                            if (status.trim().equalsIgnoreCase("disabled")) {
                                isEnabled = false;
                            }
                            // A disabled status marks the rule disabled; an enabled one clears the
                            // flag.
                            rule.setDisabled(!isEnabled);
                        }

                    }
                }

            }

        }

        return success;
    }

    /**
     * Replaces the variable value of the partner profile deployable asset
     *
     * @return True : If successful
     */
    private static boolean replacePartnerVariables(List<ExtendedImportMessage> response, Profile profile, List<AcdlAsset> acdlAssets, boolean print) throws Exception {

        boolean success = true;
        String id = profile.getCorporation().getPartnerID(), name = profile.getDisplayName();
        String orgUnitName = null;
        List<AcdlAssetProperty> properties = null;
        if (acdlAssets != null && acdlAssets.size() > 0) {
            // An asset matches a profile when its decoded name has the profile's corporation name
            // at index 0 and a matching org unit at index 1.
            for (AcdlAsset acdlAsset : acdlAssets) {
                String[] assetInfo = RepoToRuntimeUtil.parseAsset(acdlAsset.getName());
                String[] assetName = RepoToRuntimeUtil.decodeAssetName(assetInfo[2]);
                if (!profile.getCorporation().getCorporationName().equals(assetName[0])) {
                    continue;
                }
                // Blank org units on either side are treated as null.
                if (assetName[1] != null && assetName[1].trim().length() == 0) {
                    assetName[1] = null;
                }
                if (profile.getCorporation().getOrgUnitName() != null && profile.getCorporation().getOrgUnitName().trim().length() == 0) {
                    orgUnitName = null;
                } else {
                    orgUnitName = profile.getCorporation().getOrgUnitName();
                }
                // Two org units match when both are null or both are equal. An asset with a blank
                // unit matches a profile without one, but not a profile whose unit is "East".
                if (!(assetName[1] == null && orgUnitName == null) && !(assetName[1] != null && orgUnitName != null && assetName[1].equals(orgUnitName))) {
                    continue;
                }
                properties = acdlAsset.getProperties();
                break;
            }
            if (properties != null && properties.size() > 0) {
                for (AcdlAssetProperty property : properties) {
                    if (property.getName().equals("Partner Profile Status")) {
                        String status = (String) property.getValues().get(0);
                        String dbStatus = null;
                        // "active" must match exactly, while "inactive" may use any case. They are
                        // stored as "Active" and "Inactive". Any other value records CRITICAL and
                        // returns false, so the profile is dropped.
                        if (status == null || !(status.trim().equals("active") || status.trim().equalsIgnoreCase("inactive"))) {
                            success = false;
                            // Set error in the response
                            ExtendedImportMessage message = createImportMessage("partner", id, name, DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2, 1177), null, print);
                            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));

                            break;
                        } else {
                            if ("active".equals(status.trim())) {
                                dbStatus = "Active";
                            } else if ("inactive".equalsIgnoreCase(status.trim())) {
                                dbStatus = "Inactive";
                            }
                            profile.getCorporation().setStatus(dbStatus);
                        }
                    } else {
                        // Every property other than the status is treated as a destination
                        // setting.
                        replaceDestInProfile(profile, property);
                    }
                }

            }

        }
        return success;
    }

    /**
     * Replaces the partner profile destinations with values from the deployable asset
     *
     * @param profile
     *            the partner profile to update
     * @param property
     *            the asset property in the form "delivery name:token"
     */
    private static void replaceDestInProfile(Profile profile, AcdlAssetProperty property) throws Exception {
        String deliveryName = null, host = null, port = null, uname = null, passwd = null, propName;
        String protocol = null;
        boolean isPrimary = false;

        propName = property.getName();
        // The property name has the form "delivery:field", split at the last colon. For "Primary
        // HTTP:Port" the delivery is "Primary HTTP", the protocol HTTP, isPrimary true, and the
        // value becomes the port.
        deliveryName = propName.substring(0, propName.lastIndexOf(":"));
        // The five known primary and secondary names map to their protocol. Any other delivery
        // name is used as the protocol itself.
        if ("Primary HTTP".equals(deliveryName) || "Secondary HTTP".equals(deliveryName)) {
            protocol = "HTTP";
        } else if ("Primary HTTPS".equals(deliveryName) || "Secondary HTTPS".equals(deliveryName)) {
            protocol = "HTTPS";
        } else if ("Primary FTP".equals(deliveryName) || "Secondary FTP".equals(deliveryName)) {
            protocol = "FTP";
        } else if ("Primary FTPS".equals(deliveryName) || "Secondary FTPS".equals(deliveryName)) {
            protocol = "FTPS";
        } else if ("Primary SFTP".equals(deliveryName) || "Secondary SFTP".equals(deliveryName)) {
            protocol = "SFTP";
        } else {
            protocol = deliveryName;
        }
        if ("Primary HTTP".equals(deliveryName) || "Primary HTTPS".equals(deliveryName) || "Primary FTP".equals(deliveryName) || "Primary FTPS".equals(deliveryName)
                || "Primary SFTP".equals(deliveryName)) {
            isPrimary = true;
        }

        // Only one field is set per property, chosen by the text after the colon. The password
        // value is decrypted through CipherUtil.
        if ("Host".equals(propName.substring(propName.lastIndexOf(":") + 1, propName.length()))) {
            host = (String) property.getValues().get(0);
        } else if ("Port".equals(propName.substring(propName.lastIndexOf(":") + 1, propName.length()))) {
            port = (String) property.getValues().get(0);
        } else if ("User Name".equals(propName.substring(propName.lastIndexOf(":") + 1, propName.length()))) {
            uname = (String) property.getValues().get(0);
        } else if ("Password".equals(propName.substring(propName.lastIndexOf(":") + 1, propName.length()))) {
            passwd = CipherUtil.decrypt((String) property.getValues().get(0));
        }
        // Destinations are scanned in the profile's order until the first one that matches.
        Enumeration dests = profile.getDestinations();
        while (dests.hasMoreElements()) {
            Destination dest = (Destination) dests.nextElement();
            // Only the first destination whose protocol matches, ignoring case, and, for the five
            // known protocols, whose primary flag matches the delivery is updated, because of the
            // break below. A null, empty or blank value leaves that destination's field unchanged.
            if (protocol.equalsIgnoreCase(dest.getProtocol()) && (dest.isPrimary() == isPrimary || protocol.equals(deliveryName))) {
                if (host != null && host.trim().length() > 0) {
                    dest.setHost(host);
                } else if (port != null && port.trim().length() > 0) {
                    dest.setPort(port);
                } else if (uname != null && uname.trim().length() > 0) {
                    dest.setUser(uname);
                } else if (passwd != null && passwd.trim().length() > 0) {
                    dest.setPassword(passwd);
                }
                // For the five known protocols, the destination's primary flag is set to match the
                // delivery name.
                if ("HTTP".equals(protocol) || "HTTPS".equals(protocol) || "FTP".equals(protocol)
                        || "FTPS".equals(protocol) || "SFTP".equals(protocol)) {
                    dest.setPrimary(isPrimary);
                }
                break;
            }
        }

    }

    /**
     * Sets the import status and severity on an import message
     *
     * @param message
     * @param importStatus
     * @param importSeverity
     * @return the same message
     */
    private static ExtendedImportMessage addExtendedImportDetails(ExtendedImportMessage message, ImportMessageStatus importStatus, ImportMessageSeverity importSeverity) {
        // The enums' toString values, such as "error" or "conflict", are what get stored. The same
        // message object is returned, so calls can be nested inside response.add.
        message.setSeverity(importSeverity.toString());
        message.setImportStatus(importStatus.toString());
        return message;
    }

    /**
     * Sets the import status, severity and referring asset on an import message
     *
     * @param message
     * @param importStatus
     * @param importSeverity
     * @param referenceAssetType
     * @param referenceAssetId
     * @param referenceAssetName
     * @return the same message
     */
    private static ExtendedImportMessage addExtendedImportDetails(ExtendedImportMessage message, ImportMessageStatus importStatus, ImportMessageSeverity importSeverity, String referenceAssetType,
            String referenceAssetId, String referenceAssetName) {
        // The referring ImportMessage records the asset that this message depends on, for example
        // the partner that a rule could not resolve.
        ImportMessage referredBy = new ImportMessage(referenceAssetType, referenceAssetId, referenceAssetName);
        message.setReferredBy(referredBy);
        return addExtendedImportDetails(message, importStatus, importSeverity);
    }
}
