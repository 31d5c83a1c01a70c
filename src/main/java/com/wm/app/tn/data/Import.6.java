package com.wm.app.tn.data;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.ProfileInsertOps;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.B2BCloud;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.text.Strings;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class Import
{
	/**
	 * Severity written into each import message; toString returns the lowercase label rather than
	 * the constant name.
	 */
	public static enum ImportMessageSeverity {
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
	 * Outcome status per imported asset; toString gives the hyphenated label, e.g.
	 * MISSING_DEPENDENCY becomes "missing-dependency".
	 */
	public static enum ImportMessageStatus {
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
	
	
	

	private static Hashtable<String, Profile> simulatedProfileCache=null;
	private static Hashtable<String, Profile> dlsSimulatedProfileCache=null;
	
	


	/**
	 * Imports partner profiles from data. The hub (self) profile is handled first, then the rest.
	 * Each outcome, including failures, is added to response rather than thrown. With sim,
	 * profiles go into the simulated caches instead of the database. With print, user accounts are
	 * not created.
	 */
	public static void installProfiles(Vector data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim, List<AcdlAsset> acdlAssets) throws Exception {
		// A null vector adds nothing to response.
		if (data == null) 
		{
			return;
		}


		IData useraccounts = IDataFactory.create();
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
		
		// Lookup tables and their reversed maps are only loaded when database work is requested;
		// otherwise they stay null.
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
			
			// A lone profile whose partner ID equals this fixed value marks an init import. It
			// skips variable replacement, hub extraction and the hub-existence check.
			if (data.size() == 1) {
				prof = (Profile) data.elementAt(0);
				if ("000000000000000000000000".equals(prof.getCorporation().getPartnerID())) {
					isInit = true;
				}
			}
			
			if (!isInit) {
				for (int i = 0; i < data.size(); i++)
				{
					prof = (Profile) data.elementAt(i);
					// A profile whose partner variables cannot be replaced is dropped. The i--
					// keeps the index on the element that shifted into this slot.
					if (!replacePartnerVariables(response, prof, acdlAssets, print)) {
						data.remove(i);
						i--;
						continue;
					}
					// The self profile is taken out of data so the main loop below never processes
					// it as an ordinary partner. If several are marked self, the last one wins.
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
									String newHubID=ProfileInsertOps.insertProfile(conn, inputHubProf);
									
									DeployActivityLogLogger.logActivityLogEntry("Partner Profile", "INSERT", null, id, null,inputHubProf.toString());
									ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);
		                            response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
									IDataCursor cur = useraccounts.getCursor();
									// partnerID and callFrom stay set on useraccounts for every
									// user; only username changes per pass.
									ValuesEmulator.put(useraccounts,"partnerID", newHubID);
									ValuesEmulator.put(useraccounts,"callFrom", "import");
									Enumeration users = inputHubProf.getUsers();

									Vector usersV = new Vector();
									while (users.hasMoreElements()) {
										String username = (String)users.nextElement();
										// In print mode no server account is created, but the user
										// row is still inserted below.
										if(!print) {
											ValuesEmulator.put(useraccounts,"username", username);
											Service.doInvoke("wm.tn.access", "createPartnerAccount", useraccounts);

											IData account = IDataFactory.create();
											IDataCursor icursor = account.getCursor();
											// Username and password are read back from the
											// pipeline after createPartnerAccount has run.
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

									// The accounts array is attached only when at least one
									// account was created.
									if (usersV.size() > 0) {
										IData[] accounts = new IData[usersV.size()];
										usersV.copyInto(accounts);
										cur.insertAfter("users", accounts);
									}
									addProfileGroups(inputHubProf,conn,false);
									savedAProfile=true;
								}
							}
						}
						else { //there is an existing hub profile
							if(force) { //if force flag is true, then replace the existing profile
								Profile existingProf=ProfileStore.getProfile(existingHubId); //get the existing profile to use in the update activity logging

								// Same ID as the installed hub: a plain update.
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
									String existingHubName=null;
									ProfileSummary sum = null;
									Profile oldProf=null;
									try {
										oldProf=ProfileStore.getProfile(id);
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
						// Runs for the hub whatever the outcome of the insert or update above.
						registerDeliveryServicesInfo(inputHubProf);
					}
					else { //no hub profile being deployed
						// With no hub in the import and none on the server, the whole import fails
						// before any partner is processed. The finally block still releases the
						// connection.
						if(ProfileStore.getMyID()==null) {
							String partnerId = null;
							String partnerName = null;
							
							// In cloud mode the error names the first profile with a non-empty
							// partner ID. Otherwise ID and name stay null.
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

			// Holds a profile's original partner ID when cloud mode reuses an existing profile's
			// ID; it is reset for every profile.
			String replacedID = null;
			for (int i = 0; i < data.size(); i++)
			{
				try {

					// Cleared first so an error reported in the catch below names this profile,
					// not the previous one.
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
							sum=ProfileStore.getProfileSummaryFromCache(id);
							//with force set, a deleted summary is dropped when a profile of the same name exists
							sum = checkForDeletedProfile(force, prof, sum);
							
							//if the sum came back null using the PID, then it's possible that a different PID has the same name as the one we're about to insert.
							//getProfileByNameFromCache should pick up that PID, so we can attempt replacement below.
							if(sum==null) {
								sum=ProfileStore.getProfileSummaryByNameFromCache(prof.getDisplayName());

								//reuse the ID of the existing profile with the same name, so that it gets replaced below
								if(sum!=null) {
									// Adopting the existing profile's ID makes the force path
									// update that profile. Without force it is reported as a
									// conflict.
									id = sum.getProfileID();
									if (ServerManager.isCloudMode())
									{
										replacedID = prof.getCorporation().getPartnerID();
									}
									prof.getCorporation().setPartnerID(id);
								}
							}
						}catch(ProfileStoreException e) {}

						if(sum==null) { //profile not currently installed, so just insert it
							if(validateProfile(prof, contactTypes, revContactTypes, idTypes, revIdTypes,profileGroups, revProfileGroups, response, print, sim) && validateProfileForDuplicateExternalIds(prof,idTypes,response,print, replacedID)) {
								if(sim) {
									String iD = prof.getCorporation().getPartnerID();
									simulatedProfileCache.put(iD, prof);
									String corpN = prof.getCorporation().getDisplayName();
									dlsSimulatedProfileCache.put(corpN, prof);
									ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);
		                            response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
								}else {
									String newPID=ProfileInsertOps.insertProfile(conn, prof);
									ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_INSERT, print);
		                            response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
									DeployActivityLogLogger.logActivityLogEntry("Partner Profile", "INSERT", null, newPID, null,prof.toString());
									IData userIData=IDataFactory.create();
									IDataCursor cur = useraccounts.getCursor();
									ValuesEmulator.put(useraccounts,"partnerID", newPID);
									ValuesEmulator.put(useraccounts,"callFrom", "import");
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
							// The continue statements in this branch also skip
							// registerDeliveryServicesInfo at the end of the loop body.
							if(!force) { //if force flag is false, report a conflict and skip the profile
								if(sum.isDeleted()) {

									String msg = null;
									// A deleted profile with the same name gets message 4298;
									// otherwise it gets the generic message 4436.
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
									// An existing live profile is reported as an informational
									// conflict and left unchanged.
									ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_WARNING, 1160, print);
	                                response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
	                                continue;
								}
							}
							else { //force flag is true, replace the profile

								if(validateProfile(prof, contactTypes, revContactTypes, idTypes, revIdTypes,profileGroups, revProfileGroups, response, print, sim) && validateProfileForDuplicateExternalIds(prof,idTypes,response,print, replacedID)) {

									String iD = prof.getCorporation().getPartnerID();

									// In cloud mode the update is reported and cached under the
									// profile's original partner ID.
									if (replacedID != null && !Strings.isEmpty(replacedID) && ServerManager.isCloudMode())
										iD = replacedID;

									if(sim) {
										simulatedProfileCache.put(iD, prof);
										String corpN = prof.getCorporation().getDisplayName();
										dlsSimulatedProfileCache.put(corpN, prof);
										ExtendedImportMessage message = createImportMessage("partner", iD, profName, DataConstants.IMPORT_MSG_UPDATE, print);
			                            response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
										savedAProfile=true;
									}else {
										// Read before the update so the activity log can record
										// the old and new state.
										oldProf=ProfileStore.getProfile(id);
										if(updateExistingProfile(prof,conn,response,print)) {
											ActivityLogLogger_UpdateOps.logPartnerUpdate(oldProf,prof,"Asset Deployment");
											ExtendedImportMessage message = createImportMessage("partner", iD, profName, DataConstants.IMPORT_MSG_UPDATE, print);
				                            response.add(addExtendedImportDetails(message, ImportMessageStatus.UPDATED, ImportMessageSeverity.INFO));
											savedAProfile=true;
										}
									}
								}
							}
						}
					}
				}catch(Throwable t) {
					// A failure affects only this profile. Its work is rolled back, an SQL error
					// may swap in a new connection, and the loop continues with the next profile.
					SQLWrappers.rollback(conn);
					if(t instanceof SQLException) {
						conn=Datastore.handleSQLException(conn, t);
					}

					//id, name, status, message and throwable
					ExtendedImportMessage message = createImportMessage("partner", id, profName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
				}

				// Also reached after a caught failure, for the profile that failed.
				registerDeliveryServicesInfo(prof);
			}

			// Cluster notification and cache refresh happen only when something was actually
			// written.
			if(savedAProfile && !sim) {
				ClusterSyncUtil.notifyChange(5, null);
				ClusterSyncUtil.notifyChange(24, null);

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
			if(conn!=null) {
				// Auto-commit is restored before the connection goes back to the pool.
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
	 * With force, a deleted summary is discarded (null returned) when a cached profile has the
	 * same display name, so the caller falls through to the name lookup and reuses that profile's
	 * ID. In every other case sum is returned unchanged.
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
	 * Delegates to the database-layer Import with the same name.
	 */
	private static void registerDeliveryServicesInfo(Profile profile) {
		
		com.wm.app.tn.db.Import.registerDeliveryServicesInfo(profile);
	}


}
