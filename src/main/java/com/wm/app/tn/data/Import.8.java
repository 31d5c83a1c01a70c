package com.wm.app.tn.data;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.db.Lookup;
import com.wm.app.tn.db.ScheduledArchivalOperations;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.DebugUtil;
import com.wm.app.tn.util.ExtendedVector;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.qm.TNQuery;
import com.wm.app.tn.util.qm.TNQueryset;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

public class Import {

	/**
	 * The label is what toString returns, so it appears in import messages.
	 */
	public enum ImportMessageSeverity {
		INFO("info"),
		WARNING("warning"),
		ERROR("error");
		
		private final String label;
		
		ImportMessageSeverity(String label) {
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * Labels are lowercase, for example "missing-dependency".
	 */
	public enum ImportMessageStatus {
		ADDED("added"),
		UPDATED("updated"),
		SKIPPED("skipped"),
		MISSING_DEPENDENCY("missing-dependency"),
		CONFLICT("conflict"),
		CRITICAL("critical"),
		IGNORED("ignored");
		
		private final String label;
		
		ImportMessageStatus(String label) {
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * a lookup usedin simulation mode. When Import is in simulation mode,
	 * no real profile get inserted to the database. However, some other assets
	 * that is defined on those profiles will need to be validated (e.g. certificates.
	 * endpoints, etc.).  To facilitate this step, we keep all "inserted"
	 * profiles in the table so that they can be referred by dependent assets.
	 */
	private static Hashtable<String, Profile> simulatedProfileCache = null;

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
			// Null or empty input returns without any message.
			return;
		}

		String archSvcName = null;
		try {
			if(print) {
				print("\nInstall Archive Scheduled Services");
			}

			// Loop through each exported Archive Scheduled Service
			Enumeration elems = data.elements();
			while( elems.hasMoreElements()) {
				// Each service has its own try so one failure is reported as critical and the loop
				// goes on with the next service.
				try {
					// Reset on each pass so an error caught below never names the service from the
					// previous pass.
					archSvcName = null;

					ScheduledArchivalService archSvc = 
						(ScheduledArchivalService)elems.nextElement();
					archSvcName=archSvc.getName();
					// Without a database operation the services are only listed when printing;
					// nothing is validated, matched to assets or written.
					if(!dbop) {
						if(print) {
							print("- (senderID=" + archSvc.getSenderID() +
											" receiverID=" + archSvc.getReceiverID() +
											" " + "archiveScheduledServceName=" +
											archSvcName + ")");
						}
						continue;
					}
					if (!validateArchSvc(archSvc, response, print, sim)) {
						continue;
					}

					List<AcdlAssetProperty> properties = null;
					if(acdlAssets != null && acdlAssets.size() > 0) {
						//get the status of an archive schedule from acdlAsset instead of the exported file
						for (AcdlAsset acdlAsset: acdlAssets) {
							// The asset is matched by display name against the service name, and
							// the first match wins.
							if (archSvcName.equals(acdlAsset.getDisplayName())) {
								properties = acdlAsset.getProperties();
								break;
							}
						}
						if(properties != null && properties.size() > 0) {
							for (AcdlAssetProperty property : properties) {
								if (property.getName().equals("Archive Schedule Status")) {
									// Only the first value of the property is read. Anything other
									// than "enabled" or "suspended" keeps the exported state and
									// is reported as critical, but the service is still inserted
									// or updated below.
									String state = (String)property.getValues().get(0);
									if (state != null && (state.trim().equals("enabled")|| state.trim().equals("suspended"))) {
										archSvc.setState(state);
									} else {
										ExtendedImportMessage message = createImportMessage(
													  "archiveschedule", archSvcName, archSvcName,
													  DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2, 1177), null, print
										);
										response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
									}
								}                    
							}
						}
					}
					

					ScheduledArchivalService priorArchSvc = ScheduledArchivalOperations.selectByName(archSvc.getName());
					if (priorArchSvc == null) {
						// In simulation nothing is written, but the message reports the service as
						// added.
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
							// Only an enabled schedule is put on the scheduler at insert time. An
							// UnknownServiceException is ignored, so the inserted record stays
							// even if scheduling fails.
							String qState = archSvc.getState();
							if ("enabled".equals(qState)){
								try {
									//Setup the service
									ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 0);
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
							// The scheduler is called before the record is updated, so any other
							// exception skips the update and is reported as critical. Transitions
							// not listed here, such as suspended to suspended, leave the scheduler
							// alone and only update the record.
							if ("enabled".equals(priorState) && "suspended".equals(newState)) {
								try {
									ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 3);
								} catch (UnknownServiceException e) {}
							} else if ("suspended".equals(priorState) && "enabled".equals(newState)) {
								try {
									ScheduledArchivingUtils.validateSchedule(archSvc);
									// A service that is already scheduled gets a different call
									// from one that is not.
									if (ScheduledArchivingUtils.scheduled(archSvc.getName())) {
										ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 4);
									} else {
										ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 0);
									}

								} catch (UnknownServiceException e) {}
							} else if ("enabled".equals(priorState) && "enabled".equals(newState)) {
								try {
									ScheduledArchivingUtils.validateSchedule(archSvc);
									ScheduledArchivingUtils.scheduleArchivalSvc(archSvc, 1);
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
						// An existing service without force is left unchanged and reported as a
						// conflict with info severity.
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
			// Only null is checked; an entry without exported queries is handled below.
			return;
		}

		String profileID = ProfileStore.getMyID();
		// Read before the simulation check, although nothing below uses it in simulation.
		byte[] queries = Lookup.getStoredQueries(
			8,
			profileID
		);

		if (print) {
			print("\nImporting Queries\n");
		}
		try{
			// Simulation does nothing here and adds no message.
			if (!sim) {
				if(dbop){
					IDataCursor cur = data.getCursor();
					// Without an "exportedQueries" entry nothing is written.
					if (cur.first("exportedQueries")) {
						IData domesticQueries = null;
						if (queries != null) {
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
						// The type 8 binary is first updated with null and then the merged bytes
						// are added for the same profile and type.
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
			// The lookup store is refreshed even after a failure, but never in simulation.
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
		byte[] queries = null;
		// With no stored queries the imported set is encoded as is, without merging.
		if (domesticQueries == null) {
			queries = IDataCodingUtil.binEncode(importedQueries);
			return queries;
		}
		// With no imported queries the stored set is returned unchanged.
		queries = IDataCodingUtil.binEncode(domesticQueries);
		
		// import query not empty; try merging queries
		if (importedQueries!=null) {
			TNQueryset dom_tnqset = new TNQueryset(partnerID);
			dom_tnqset.setIData(domesticQueries);

			TNQueryset imp_tnqset = new TNQueryset(partnerID);
			imp_tnqset.setIData(importedQueries);

			ExtendedVector ev1 = dom_tnqset.getXtnQueries();
			ExtendedVector ev2 = imp_tnqset.getXtnQueries();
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
			
			IData selections = IDataFactory.create();
			IDataCursor selCur = selections.getCursor();
			selCur.insertAfter("tpa", 0);
			selCur.insertAfter("transactionAnalysis", 0);
			selCur.destroy();
		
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

	/**
	 * Merges two query lists by name. With force, imported queries come first, followed by stored
	 * ones whose names are not imported. Otherwise stored queries come first, followed by imported
	 * ones with new names. Stored [A, B] and imported [B', C] give [B', C, A] with force and [A,
	 * B, C] without. Duplicate names within one list are all kept. Neither list may be null.
	 */
	private static ExtendedVector merge(
		ExtendedVector ev1, 
		ExtendedVector ev2,
		boolean force) {
		ExtendedVector res = new ExtendedVector();
	
		Enumeration enum1 = ev1.elements();
		Enumeration enum2 = ev2.elements();

		Object o1=null, o2=null;
		TNQuery tnq1, tnq2;

		TreeSet names1 = new TreeSet(),
				names2 = new TreeSet();
		
		ExtendedVector s2 = new ExtendedVector(); // imported elements

		while (enum1.hasMoreElements()) {
			o1 = enum1.nextElement();
			tnq1 = new TNQuery();
			// Each element is copied into a new TNQuery through its IData.
			tnq1.setIData(((IDataCodable)o1).getIData());
			
			names1.add(tnq1.getName());
			res.add(tnq1);
			o1 = null;
		}

		while (enum2.hasMoreElements()) {
			o2 = enum2.nextElement();
			tnq2 = new TNQuery();
			tnq2.setIData(((IDataCodable)o2).getIData());

			names2.add((tnq2.getName()));
			s2.add(tnq2);
			o2 = null;
		}
		
		ExtendedVector queries = new ExtendedVector();
		TNQuery tnq = null;
		if (force) {
			queries = s2;
			Iterator resIterator = res.iterator();
			while(resIterator.hasNext())	{
				tnq = (TNQuery) resIterator.next();
				if (!names2.contains(tnq.getName())) {
					queries.add(tnq);
				}
				tnq = null;
			}
		} else {
			queries = res;
			tnq = null;
			Iterator s2Iterator = s2.iterator();
			while(s2Iterator.hasNext())	{
				tnq = (TNQuery) s2Iterator.next();
				if (!names1.contains(tnq.getName())) {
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
		// In simulation the cache must already be filled, because it is read without a null check.
		// Profiles "inserted" by the simulation are found here by queue name.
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

		// This fallback reads only the profile store, never the simulated cache.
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

    	String msg = SystemLog2.clientFormat(
	    		5,
	    		3067,
	    		queueName, q.getPartnerDisplayName()
    	);
		// The entry is keyed by queue name, but in cloud mode it is shown by partner display name.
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
		Hashtable lookup = null;

		// Any other lookup type gives null.
		if("binarytype".equals(lookupType)) {
			lookup = LookupStore.getBinaryTypes();
		} else if("contacttype".equals(lookupType)) {
			lookup = LookupStore.getContactTypes();
		} else if("externalidtype".equals(lookupType)) {
			lookup = LookupStore.getExternalIDTypes();
		}
		return lookup;
	}
}
