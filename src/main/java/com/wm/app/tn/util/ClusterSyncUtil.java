/*
 * Propagates configuration and cache changes across a cluster of servers and applies such changes
 * when they arrive. On the sending side, notifyChange tags an IData payload with its change_type
 * code and checks per-type system properties through isNotificationEnabled. It then either hands a
 * copy to the JGroupClusterSync instance or invokes wm.tn.admin:processClusterSyncReq on each
 * configured remote alias as an administrator. On the receiving side, processChangeReq switches on
 * the code to reload the matching store or cache, add or delete users, set properties, restart a
 * job or run tasks, and passes any other code to registered ChangeListener objects. Password
 * handles travel in the payload under an opeNotify sub-document that addPwHandleData builds and
 * processPwNotification applies.
 */
package com.wm.app.tn.util;

import com.zallador.app.tn.cluster.ChangeListener;
import com.zallador.app.tn.cluster.ChangeType;
import com.zallador.app.tn.cluster.JGroupClusterSync;
import com.zallador.app.tn.cluster.ProcessHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.ProfileCacheOps;
import com.wm.app.tn.delivery.DeliveryUtils;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.doc.impl.BizDocTypeRegFactory;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.exception.RestartDeliveryException;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.onboarding.InviteUtils;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileDictionary;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.tpa.TPATemplateStore;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Base64;
import com.wm.util.Strings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
* This class is used to perform all cluster synchronization related methods.
**/
public class ClusterSyncUtil
{
	/**
	 * Change codes carried in the payload's change_type entry; the sender and every receiver must
	 * agree on these numbers, since processChangeReq and isNotificationEnabled both switch on
	 * them.
	 */
	public static final int DOC_TYPE_CHANGE	   = 1;
	public static final int RULE_CHANGE 	       = 2;
	public static final int ATTRIB_CHANGE 	   = 3;
	public static final int DELIVERY_SVC_CHANGE  = 4;
	public static final int PROFILE_CHANGE	   = 5;
	public static final int TPA_CHANGE		   = 6;	
	public static final int PROPERTY_CHANGE	   = 7;
	public static final int PROFILE_ADD_USER	   = 8;
	public static final int DELIVERY_JOB_CHANGE  = 9;
	public static final int QUEUE_SCHED_CHANGE   = 10;
	public static final int PROFILE_DEL_USER	   = 11;
	public static final int PROFILE_GRP_CHANGE   = 12;											
	public static final int CONTACT_TYPE_CHANGE  = 13;
	public static final int ID_TYPE_CHANGE	   = 14;
	public static final int DESTINATION_CHANGE   = 15;
	public static final int EDIIDTYPES_CHANGE              = 16;
	public static final int ROUTING_STATUS_CHANGE = 17;
	public static final int BINARY_TYPE_CHANGE = 18;
	public static final int FIELD_GRP_CHANGE = 19;
	public static final int ARCHIVE_SCHED_CHANGE = 20;
	public static final int EDITABLE_ATTR_CHANGE = 21; // B2B Editable attributes
	public static final int USER_STATUS_CHANGE = 22;
	public static final int INVITE_SCHEDULE_CHANGE = 23;
	public static final int CLEAR_PROFILE_CACHE = 24;
	public static final int DEL_FROM_PROFILE_CACHE = 25;
	public static final int EXTENDED_FIELD_CHANGE = 26;
	public static final int TPA_TEMPLATE_CHANGE = 27;
	//user defined change_type should start from 1000 so that no collision in the change_types
	public static final int CHANNEL_CHANGE		   = 1001;
	public static final int PARTNER_USER_CHANGE	   = 1002;
	/**
	 * Private code with no case in processChangeReq, so on receipt it reaches the external
	 * listeners like any other unlisted code.
	 */
	private static final int RUNTIME_CONFIGURATION_CHANGE	   = 1003;
	public static final int RESTART_JOB_CHANGE         = 1004;
	@B2BCloud
	public static final int TASKS_ACTION_NOTIFY         = 1005;
	private static final int DOCUMENT_STRUCTURE_CHANGE         = 1006;
	private static final int ROSETTANET_CACHE_UPDATE_CHANGE = 1007;
	/**
	 * Change codes that also trigger notifyActiveTransferForPartnerChange, mapped to the type
	 * string sent with it; only PROFILE_CHANGE is registered, as "partnerUpdate".
	 */
	public static final Map<Integer, String> activeTransferAssetSyncTypeMap = new HashMap<Integer, String>();
	//add changes to the white list for which active transfer aliases need to be local/remote
	//for example if partner sync is enabled, active transfer aliases need to be for the target also
	static
	{
		activeTransferAssetSyncTypeMap.put(PROFILE_CHANGE, "partnerUpdate");
	}
	/**
	 * Listeners that receive every change code processChangeReq has no case for; shared by all
	 * callers of this class.
	 */
	private static final List<ChangeListener> externalListeners = new LinkedList<>();
	
	/**
	 * Key of the nested sub-document that carries password handle data inside a change payload.
	 */
	private static final String KEY_HANDLE_DOC = "opeNotify";
	private static final String KEY_HANDLE = "handle";
	private static final String KEY_PW = "pw";
	private static final String KEY_ACTION = "action";
	private static final String KEY_HANDLE_ARRAY = "handleArray";

	// Some constants to indicate what type of action to perform.
	public static final int ACTION_STORE = 0;
	/**
	 * Action codes are written into the handle data as decimal strings, so ACTION_REMOVE travels
	 * as "1"; pwNotifyDetails reads them back as ints.
	 */
	public static final int ACTION_REMOVE = 1;
	public static final int ACTION_REMOVE_ALL = 2;
	
	/**
	 * Null listeners are ignored, so the list never holds null and processExternalListener can
	 * call each entry without a check.
	 */
	public static void registerListener(ChangeListener listener)
	{
		if(listener != null)
			externalListeners.add(listener);
	}
	
	/**
	 * Removes the first entry equal to the listener; a listener registered twice stays registered
	 * once.
	 */
	public static void unregisterListener(ChangeListener listener)
	{
		if(listener != null)
			externalListeners.remove(listener);
	}
	
	/**
	 * Broadcasts one change to the other cluster members; every failure is caught and logged, so
	 * callers never see an exception from here. The input is modified in place: $TNinternal and
	 * change_type are added, and on the remote-invoke path $service is added as well. A null input
	 * is replaced by an empty document, so codes with no payload can still be sent.
	 */
	public static void notifyChange(int change_type, IData input)
	{
		// The caller's user and session are captured first because doRemoteInvoke may switch the
		// identity to Administrator; the finally block puts the captured user back.
		User currUser = null;
		Session session = null;	
		try
		{
			currUser = InvokeState.getCurrentUser();
			session = InvokeState.getCurrentSession();
			// Runs before the enablement check, so a PROFILE_CHANGE reaches the
			// invokeActiveTransfer hook even when cluster cache notification is switched off.
			if (DeliveryUtils.isActiveTransferEnabled() && activeTransferAssetSyncTypeMap.containsKey(change_type))
			{
				notifyActiveTransferForPartnerChange(activeTransferAssetSyncTypeMap.get(change_type));	
			}
			
			// Disabled codes end here with only an info log; for example PROPERTY_CHANGE returns
			// unless the system property tn.cluster.notifyPropertyChange is "true".
			if(!isNotificationEnabled(change_type))
			{
				SystemLog2.logInfo("Notification not enabled for change_type:"+change_type);
				return;
			}
			
			if(input == null)
			{
				input = IDataFactory.create();
			}
			IDataCursor cursor = input.getCursor();
			cursor.insertAfter("$TNinternal", "true");
			cursor.insertAfter("change_type", change_type);
			cursor.destroy();
			
			// The JGroups path sends a clone, so later changes to the caller's input do not reach
			// the message.
			if(Config.useJGroupsCluster())
				JGroupClusterSync.getInstance().send(IDataUtil.clone(input));
			else			
				doRemoteInvoke(change_type, input, session);
			
		}
		catch(Throwable t)
		{
			SystemLog2.logInfo(2, 1051, SystemLog2.getMessage(t));
			SystemLog2.logInfo(t);
		}
		finally
		{
			// Restores the captured user on the session when one exists, otherwise on the invoke
			// state, undoing any switch to Administrator made in doRemoteInvoke.
			if(session != null)
				session.setUser(currUser);
			else
				InvokeState.setCurrentUser(currUser);
		}
	}
	
	/**
	 * Invokes wm.mft.external.tn:notifyAssetUpdate with the given type. The returned document
	 * holds the running call under "callThread", and its result is read on a separate daemon
	 * thread so this method returns without waiting. Errors thrown here or on that thread are
	 * logged, not rethrown.
	 */
	public static void notifyActiveTransferForPartnerChange(final String type)
	{
		try
		{
			IData input = IDataFactory.create();
			input.getCursor().insertAfter("type",type);
			IData atOutputInThread = DeliveryUtils.invokeActiveTransfer("wm.mft.external.tn:notifyAssetUpdate", input, true);			
			if (atOutputInThread != null)
			{		  
			  final ServiceThread serviceThread = (ServiceThread)ValuesEmulator.get(atOutputInThread, "callThread");
			  Runnable runnable = new Runnable()
			  {
				  @Override
				  public void run()
				  {
					  try
					  {					 
						  IData atOutput = serviceThread.getIData();
						  if (atOutput != null)
						  {
							  // A success value other than "true", compared case-insensitively, is
							  // turned into an exception carrying the returned message, so it is
							  // logged as an error below.
							  String successFlag = (String) ValuesEmulator.get(atOutput, "success");
							  String message = (String) ValuesEmulator.get(atOutput, "message");
							  if (!"true".equalsIgnoreCase(successFlag))
							  {
								  throw new RuntimeException(message);
							  } else   
							  {
								  SystemLog2.logInfo("ActiveTransfer: " + message);
							  }
						  }
					   }
					   catch (Throwable e)
					   {
							 SystemLog2.logError("Error notifying ActiveTransfer alias/local for " + type);
							 SystemLog2.logError(e);
					   }
				}
			  };
			  ServerThread notifyRunner = new ServerThread(runnable);
			  // As a daemon thread, the result reader does not keep the JVM alive during shutdown.
			  notifyRunner.setDaemon(true);
			  notifyRunner.start();
			}
		}
		catch(Throwable e)
		{
			SystemLog2.logError("Error notifying ActiveTransfer alias/local for " + type);
			SystemLog2.logError(e);
		}
	}
	
	/**
	 * Receiver side of notifyChange: each known code reloads or updates its own store, and most
	 * cases log message 1053 with a label for what was refreshed. Any Throwable, including one
	 * from a listener, is caught and logged under 1052, so one bad payload does not reach the
	 * caller.
	 */
	public static void processChangeReq(int change_type, IData input)
	{
		try
		{
			switch (change_type)
			{
				case DOC_TYPE_CHANGE :
				{
					// With JGroups the caches are refilled directly; otherwise the doc type list
					// service is invoked with refresh and includeDeleted set, and the EDI schemas
					// are then loaded from the payload.
					if (Config.useJGroupsCluster())
					{
						BizDocTypeStore.fillCache(true);
						BizDocTypeRegFactory.getBizDocTypeReg(ServerManager.getInstallMode(), true).init();
					}
					else
					{
						//doctypes
						IData in = IDataFactory.create();
						ValuesEmulator.put(in, "refresh", "true");
						ValuesEmulator.put(in, "includeDeleted", "true");
						Service.doInvoke("wm.tn.doctype", "list", in);
						//schemas
						EDIUtil.getEDISchema(input);
					}
					SystemLog2.logInfo(2, 1053, "document type");	
					break;
				}
				
				case ClusterSyncUtil.RULE_CHANGE :
				{
					RoutingRuleStore.load();
					SystemLog2.logInfo(2, 1053, "processing rule");
					break;
				}
				
				case ClusterSyncUtil.ATTRIB_CHANGE :
				{
					BizDocAttributeStore.fillCache(true);
					SystemLog2.logInfo(2, 1053, "attribute");
					break;
				}
				
				case ClusterSyncUtil.DELIVERY_SVC_CHANGE :
				{
					// Password handles in the payload are stored or removed before the service
					// cache refresh, so the refresh runs after those password changes.
					processPwNotification(input);
					Service.doInvoke("wm.tn.delivery", "refreshServiceCache", input);
					SystemLog2.logInfo(2, 1053, "delivery services");
					break;
				}
				
				case ClusterSyncUtil.PROFILE_CHANGE :
				{
					ProfileStore.refreshSummaries();
					ProfileStore.refreshIDMap();
					SystemLog2.logInfo(2, 1053, "TNProfileSummary and TNProfileId");
					break;
				}
				case ClusterSyncUtil.TPA_CHANGE :
				{
					TPAStore.fillCache();
					SystemLog2.logInfo(2, 1053, "TPA");
					break;
				}
				case ClusterSyncUtil.PROPERTY_CHANGE :
				{ // Note: do not clear the variable cache if a property change            
					processPropChange(input);
					break;  
				}
				
				case ClusterSyncUtil.PROFILE_ADD_USER : 
				{
					createUserAccount(input);
					break;
				}
				
				case ClusterSyncUtil.PROFILE_DEL_USER : 
				{
					deleteUserAccount(input);
					break;
				}        
				case ClusterSyncUtil.DELIVERY_JOB_CHANGE :
				{
					refreshJobCache(input);
					SystemLog2.logInfo(2, 1053, "delivery job");
					break;
				}
				case ClusterSyncUtil.PROFILE_GRP_CHANGE : 
				{
					LookupStore.forceProfileGroupRefresh();
					SystemLog2.logInfo(2, 1053, "profile groups");
					break;
				}      
				
				case ClusterSyncUtil.CONTACT_TYPE_CHANGE : 
				{
					LookupStore.forceContactTypeRefresh();
					SystemLog2.logInfo(2, 1053, "contact types");
					break;
				}           
				case ClusterSyncUtil.ID_TYPE_CHANGE : 
				{
					LookupStore.forceIDTypeRefresh();
					SystemLog2.logInfo(2, 1053, "profile idtypes");
					break;
				}
				
				case ClusterSyncUtil.DESTINATION_CHANGE :
				{
					processPwNotification(input);
					break;
				}
				
				case ClusterSyncUtil.QUEUE_SCHED_CHANGE:
				{
					QueuingUtils.updateQueueSched(input);
					SystemLog2.logInfo(2, 1053, "delivery queues");
					break;
				}
				case ClusterSyncUtil.EDIIDTYPES_CHANGE : 
				{
					// A payload replaces the EDI ID type descriptions; a null payload removes
					// them.
					if(input != null)
					{
					LookupStore.registerEDIIDTypeDescriptions(input);	
					}
					else
					{
						LookupStore.deRegisterEDIIDTypeDescriptions();
					}
					
					SystemLog2.logInfo(2, 1053, "edi idtypes");
					break;
				} 
				
				case ClusterSyncUtil.ROUTING_STATUS_CHANGE : 
				{
					                             
					// Without a payload nothing is reloaded or logged; with a payload but no
					// "status" string, the reload is skipped but the info line is still logged.
					if (input !=null)   // Sanity
					{

					   // The routing status is taken from the "status" entry of the input
					   String profile_status = null;
					   IDataCursor cursor = input.getCursor();
					   if (cursor.first("status"))
					   {
						   profile_status = (String)cursor.getValue();
					   }
					   
					   if (profile_status != null)
					   {
						  BizDocStore.loadRoutingStatus(profile_status);
					   }

					   SystemLog2.logInfo(2, 1053, "routing status");

					
					}
					break;

				}      

				
				case ClusterSyncUtil.BINARY_TYPE_CHANGE : 
				{
					LookupStore.forceBinaryTypeRefresh();
					break;
				}

				case ClusterSyncUtil.FIELD_GRP_CHANGE : 
				{
					LookupStore.forceFieldGrpRefresh();
					break;
				}

				case ClusterSyncUtil.ARCHIVE_SCHED_CHANGE : 
				{
					ScheduledArchivingUtils.updateArchiveSched(input);
					SystemLog2.logInfo(2, 1053, "scheduled archive services");
					break;
				}
				
				case ClusterSyncUtil.EDITABLE_ATTR_CHANGE : // B2B Editable attributes
				{
					LookupStore.clusterSyncForAttrChange(input);
					SystemLog2.logInfo(2, 1053, "Editiable attributes");
					break;
				}
				
				case ClusterSyncUtil.USER_STATUS_CHANGE :
				{
					if (input != null)
					{
						String profileStatus = null;
						IDataCursor cursor = input.getCursor();
						// Takes the value of the first entry, whatever its key; a non-String value
						// throws ClassCastException, which the outer catch logs. loadUserStatus
						// itself takes no argument, so the value only gates the reload.
						if (cursor.first())
						{
							profileStatus = (String)cursor.getValue();
						}
						if (profileStatus != null)
						{
							BizDocStore.loadUserStatus();
						}
						SystemLog2.logInfo(2, 1053, "user status");
					}
					break;
				}
				case ClusterSyncUtil.INVITE_SCHEDULE_CHANGE :
				{
					InviteUtils.updateInviteSchedule(input);
					SystemLog2.logInfo(2, 1053, "invite archive services");
					break;
				}
				case ClusterSyncUtil.CLEAR_PROFILE_CACHE : 
				{
					ProfileCacheOps.clearProfiles();
					SystemLog2.logInfo(2, 1168, "TNProfile");
					break;
				}
				case ClusterSyncUtil.DEL_FROM_PROFILE_CACHE : 
				{
					if (input != null)
					{
						String profileIdentifer = ValuesEmulator.getString(input, "profileid");
						ProfileCacheOps.removeFromProfiles(profileIdentifer);
						SystemLog2.logInfo(2, 1169, profileIdentifer);
					}
					break;
				}
				case ClusterSyncUtil.EXTENDED_FIELD_CHANGE : 
				{
					ProfileDictionary.quietGetProfileDictionary().clusterSyncForExtendedFieldChange(input);
					SystemLog2.logInfo(2, 1053, "Profile Extended Fields");
					break;
				}
				case ClusterSyncUtil.TPA_TEMPLATE_CHANGE : 
				{
					// Template cache is refilled only in cloud mode; elsewhere the change is
					// ignored without a log line.
					if (ServerManager.isCloudMode())
					{
						TPATemplateStore.fillCache();
						SystemLog2.logInfo(2, 1053, "TPATemplate");
					}
					break;
				}
				case ClusterSyncUtil.RESTART_JOB_CHANGE:
				{							
					validateServerAndRestartJob(input);
					SystemLog2.logInfo(2, 1053, "Restart Job Change");
					break;
				}
				case ClusterSyncUtil.TASKS_ACTION_NOTIFY:
				{
					SystemLog2.logInfo("Received cluster notificatin for processing the task actions:" + input);
					processTasks(input);
					break;
				}
				default:
				{
					// Codes with no case here, such as CHANNEL_CHANGE or 1006, go to the external
					// listeners; with none registered they are dropped silently.
					if(!externalListeners.isEmpty())
						processExternalListener(change_type, input);
				}
			}
		}
		catch(Throwable t)
		{
			SystemLog2.logInfo(2, 1052, SystemLog2.getMessage(t));
			SystemLog2.logInfo(t);
		}
	}
	
	/**
	 * Runs the task IDs meant for this server only. For example, with tasksByServer {"s1": [t1,
	 * t2], "s2": [t3]}, the server whose job manager ID is "s2" processes t3 alone. The archive
	 * flag is set on Config for the duration of the call.
	 */
	@B2BCloud
	private static void processTasks(IData input)
	{
		JobMgr jobManager = null;
		
		try
		{
			jobManager = JobMgr.getJobMgr();

			// The finally block still runs after this return, which resets the archive flag while
			// jobManager stays null and is not released.
			if(jobManager == null)
			{
				SystemLog2.logError("JobManager is not initialized.");
				return;
			}
			
			Map<String, List<String>> tasksByServer = (Map<String, List<String>>) ValuesEmulator.get(input, TaskVariables.TASKS_BY_SERVER);

			if (tasksByServer != null && tasksByServer.size() > 0)
			{
				List<String> currentServerTasks = tasksByServer.get(jobManager.getServerId());
				// taskIds in each Map.Entry are task Ids which need to process in this server
				if (currentServerTasks != null && currentServerTasks.size() > 0)
				{
					boolean isArchive = ValuesEmulator.getBoolean(input, TaskVariables.TASK_ARCHIVE);
					Config.setB2BArchiveQuery(isArchive);
					jobManager.processJobsAsync(currentServerTasks, ValuesEmulator
							.getString(input, TaskVariables.USER_NAME), (JobMgr.Action) ValuesEmulator
							.get(input, TaskVariables.TASK_ACTION), isArchive);
				}
			}
		}
		finally
		{
			// Resets the archive query flag on every exit path, so a true value set for one task
			// batch does not remain on Config afterwards.
			Config.setB2BArchiveQuery(false);
			if (jobManager != null)
			{
				jobManager.release();
			}
		}
	}
	
	/**
	* Checks if server received the restart notification is the one to process it, if yes, further proceed with
	* restarting the required Job and send response back. Else, just send the response back.
	*
	* @param input
	*/
	private static void validateServerAndRestartJob(IData input)
	{
		// Every server receives the notification; only the one whose job manager ID equals
		// targetServerID restarts the job, and the others just log message 5015.
		String targetServerID = ValuesEmulator.getString(input, "targetServerID");
		if(Strings.isEmpty(targetServerID)) 
		{
			SystemLog2.logError(2, 1012, "targetServerID");
			return;
		}
		
		JobMgr jobMgr = JobMgr.getJobMgr();
		
		if (jobMgr != null) 
		{
			String serverID = jobMgr.getServerId();
			String msg;
			
			if(targetServerID.equals(serverID)) 
			{
				String jobID = ValuesEmulator.getString(input, "jobID");
				
				if(Strings.isEmpty(jobID))
				{
					SystemLog2.logError(2, 1012, "jobID");
					return;
				}
				
				// The message is formatted before the restart, so it is logged whether the restart
				// succeeds or throws RestartDeliveryException.
				msg = SystemLog2.serverFormat(5, 5014, serverID, jobID);
				try 
				{
					jobMgr.restartAnyJob(jobID);
				} catch(RestartDeliveryException exception) 
					{
						SystemLog2.logError(exception.getMessage(), exception);
					}
				
			} else 
				{
					msg = SystemLog2.serverFormat(5, 5015, serverID);
				}
			
			// Releases the job manager before the final log line, on both the matching and
			// non-matching paths.
			jobMgr.release();
			SystemLog2.log(6, msg);
			
		} 
		else 
		{
			SystemLog2.logError(new IllegalStateException("Job Manager is not accessible"));
		}
		
	}
	
	/**
	 * Builds a fresh ProcessHandler and ChangeType for each listener in registration order; an
	 * exception from one listener stops the loop and is caught by processChangeReq.
	 */
	private static void processExternalListener(int change_type, IData input) throws Exception
	{
		externalListeners.forEach(listener -> new ProcessHandler().process(listener, new ChangeType(change_type, input)));
	}
	
   /**
    * Does nothing when no cluster sync aliases are configured. Otherwise it names the remote
    * service in the input, makes sure the caller runs as Administrator, and sends one clone per
    * alias to pub.remote:invoke. The user it switches to is not restored here; notifyChange
    * restores it.
    */
   private static void doRemoteInvoke(int change_type, IData input, Session session)
   {
	   String[] aliases = Config.getClusterSyncAliases();	   
	   if (aliases != null && aliases.length != 0)
	   {
		   //insert service name		   
		   IDataCursor cursor = input.getCursor();
		   cursor.insertAfter("$service", "wm.tn.admin:processClusterSyncReq");
		   cursor.destroy();
           // While the server is not running, a session with no user gets the invoke-state user,
           // so the session.getUser() call below has a user to check.
           if (!Server.isRunning() && session != null)
		     {
               User current_user = InvokeState.getCurrentUser();
               User sess_user = session.getUser();
               if (sess_user == null && current_user != null)
			{				
				  session.setUser(current_user);	
			}
		     }
		   
		   User user = null;
		   User userSess = null;	
		   if (session != null)
		   {
			   userSess = session.getUser();
				// A non-admin session gets Administrator; when the session user is already an
				// administrator it is left as is.
				if(!userSess.isAdministrator())
				{
					session.setUser(UserManager.getUser("Administrator"));
				}
				else
				{
					userSess = null;
				}
			   
		   }
		   else
		   {
				user = InvokeState.getCurrentUser();
				if(user == null || !user.isAdministrator())
				{
					InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
				}
				else
				{
					user = null;
				}
		   }
		   for(int i=0; i<aliases.length; i++)
		   {
			   // Each alias gets its own clone, so setting $alias for one call does not change the
			   // copy used for the next; $close is set to "false" on every clone.
			   IData input_clone = IDataFactory.create();
			   input_clone = IDataUtil.clone(input);
			   ValuesEmulator.put(input_clone, "$close", "false");
			   ValuesEmulator.put(input_clone, "$alias", aliases[i]);		
			   Service.doThreadInvoke("pub.remote", "invoke", input_clone);
		   }
   	   }
   }

	/**
	 * Adds the user described by the payload through wm.server.access:userAdd, running as
	 * Administrator and restoring the previous user in the finally block. Payloads that are null,
	 * lack a username or name an existing user are skipped, so repeating a notification is
	 * harmless.
	 */
	private static void createUserAccount(IData user) throws Exception
	{
		if(user == null) 
			return;
			
		String uname = ValuesEmulator.getString(user, "username");
		if(uname == null)
			return;
			
		// but check first this user is not already defined
		User u = UserManager.getUser(uname);
		if(u != null)
		{
			return;
		}
	
		User usrCurr = InvokeState.getCurrentUser();
		User usrAdmin = UserManager.getUser("Administrator");

		InvokeState.setCurrentUser(usrAdmin);
		try
		{
			Service.doInvoke("wm.server.access", "userAdd", user);
		}
		finally
		{
			InvokeState.setCurrentUser(usrCurr);
		}

		SystemLog2.logInfo(2, 1054, uname);
	}

	/**
	 * Deletes the named user as Administrator and restores the previous user even if the delete
	 * throws; unlike createUserAccount, it does not first check whether the user exists.
	 */
	private static void deleteUserAccount(IData user) throws Exception
	{
		if(user == null) 
			return;
			
		String username = ValuesEmulator.getString(user, "username");
		if(username == null)
			return;
			
		User usrCurr = InvokeState.getCurrentUser();
		User usrAdmin = UserManager.getUser("Administrator");
	
		InvokeState.setCurrentUser(usrAdmin);
		try
		{
			UserManager.deleteUser(username);
			SystemLog2.logInfo(3, 4057, username); 
		}
		finally
		{
			InvokeState.setCurrentUser(usrCurr);
		}
	}
	
	/* process clusterSync Prop change Notify */
	private static void processPropChange(IData props) throws Exception
	{
	   User usrCurr = InvokeState.getCurrentUser();
	   User usrAdmin = UserManager.getUser("Administrator");
	
	   InvokeState.setCurrentUser(usrAdmin);
	   try
	   {
		   // Marks the properties as arriving through cluster sync before
		   // wm.tn.admin:setProperties receives them; the caller's document is changed in place.
		   ValuesEmulator.put(props, "$TNclusterSync", "true");
		   Service.doInvoke("wm.tn.admin", "setProperties", props);
	   }
	   finally
	   {
		   InvokeState.setCurrentUser(usrCurr);
	   }

		SystemLog2.logInfo(2,1055);
	}

   /**
	* This method refresh delivery job cache of particular server.
	* 
	* @param data
	* @throws Exception
	*/
   private static void refreshJobCache(IData data) throws Exception
   {
	    // The job cache is refreshed only on the server named by "toServer". This server's name is
	    // the tn.jm.serverId system property, or ServerAPI.getServerName() when that is unset. For
	    // example, toServer "nodeB" on a server whose name is "nodeA" returns without refreshing.
	    if (data == null)
		{
			return;
		}	  
		String host = ValuesEmulator.getNonEmptyString(data, "toServer");
		if (host == null)
		{
			return;
		}		  
		String serverId = System.getProperty("tn.jm.serverId", ServerAPI.getServerName());
		if (!host.equals(serverId))
		{
			return;
		}
		
	   try
	   {
		   DeliveryStore.refreshJobCache();	
	   }
	   catch(DatastoreException e){}
   }

	/**
	 * Decides per change code whether notifyChange may broadcast it. Boolean.getBoolean is true
	 * only when the named system property equals "true", ignoring case, so the three
	 * property-gated groups are off by default. Codes from 1001 to 1007 are always on, and any
	 * code not listed, such as 1008, returns false.
	 */
	@SuppressWarnings("fallthrough")
	private static boolean isNotificationEnabled(int change_type)
	{
		boolean rtnValue = false;		
		switch (change_type)
		{
			case DOC_TYPE_CHANGE	 :
			case RULE_CHANGE 	     :
			case ATTRIB_CHANGE 	     :
			case DELIVERY_SVC_CHANGE :
			case PROFILE_CHANGE	     :
			case TPA_CHANGE		     :	 
			case DELIVERY_JOB_CHANGE :
			case QUEUE_SCHED_CHANGE  :
			case PROFILE_GRP_CHANGE  :											
			case CONTACT_TYPE_CHANGE :
			case ID_TYPE_CHANGE	     :
			case DESTINATION_CHANGE  :
			case EDIIDTYPES_CHANGE     :
			case ROUTING_STATUS_CHANGE : 
			case BINARY_TYPE_CHANGE    :
			case FIELD_GRP_CHANGE      :
			case ARCHIVE_SCHED_CHANGE  :
			case EDITABLE_ATTR_CHANGE  :
			case USER_STATUS_CHANGE    :
			case INVITE_SCHEDULE_CHANGE :
			case CLEAR_PROFILE_CACHE   :
			case DEL_FROM_PROFILE_CACHE  :
			case EXTENDED_FIELD_CHANGE   :
			case TPA_TEMPLATE_CHANGE     :
			{
				rtnValue = Boolean.getBoolean("tn.cluster.notifyCacheChange");
				break;
			}			
			case PROPERTY_CHANGE:
			{
				rtnValue = Boolean.getBoolean("tn.cluster.notifyPropertyChange");
				break;
			}			
			case PROFILE_ADD_USER:
			case PROFILE_DEL_USER : 
			{
				rtnValue = Boolean.getBoolean("tn.cluster.notifyProfileAddUser");
				break;
			}			
			//for defined types return true by default
			case CHANNEL_CHANGE:
			case PARTNER_USER_CHANGE:
			case RESTART_JOB_CHANGE:
			case DOCUMENT_STRUCTURE_CHANGE:
			case ROSETTANET_CACHE_UPDATE_CHANGE:
			case TASKS_ACTION_NOTIFY:
			case RUNTIME_CONFIGURATION_CHANGE:
			{
				rtnValue = true;
				break;
			}
		}
		return rtnValue;
	}
	
	/**
	* Generate a Data Packet wrapper for the handle.
	* 
	* @param inData The IData document to add the handle data to.
	* @param inHandle The handle to insert into the IData document.
	* @param inActionCode The action this data represents.
	*/
	public static void addPwHandleData(IData inData, String inHandle, int inActionCode)
	{
		// Overload for a single handle with no password, as used for ACTION_REMOVE.
		addPwHandleData(inData, inHandle, null, null, inActionCode);
	}
	
	/**
	 * Overload for a single handle with a password, as used for ACTION_STORE.
	 */
	public static void addPwHandleData(IData inData, String inHandle, String inPw, int inActionCode)
	{
		addPwHandleData(inData, inHandle, inPw, null, inActionCode);
	}
	
	/**
	 * Overload for an array of handles, as used for ACTION_REMOVE_ALL.
	 */
	public static void addPwHandleData(IData inData, final String [] inHandles, int inActionCode)
	{
		addPwHandleData(inData, null, null, inHandles, inActionCode);
	}
	
	/**
	 * Adds the handle data under opeNotify with insertAfter; a null document is ignored, and
	 * nothing here removes an opeNotify entry already present.
	 */
	private static void addPwHandleData(IData inData, String inOneHandle, String inPw, final String [] inHandles, int inActionCode)
	{
		if (inData != null) {
			IDataCursor csr = inData.getCursor();
			IData handleData = makeHandleData(inOneHandle, inPw, inHandles, inActionCode);
			csr.insertAfter(KEY_HANDLE_DOC, handleData);
			csr.destroy();
		}
	}
	
	/**
	 * Generate an IData object containing String values representing the handle,
	 * password, and action for the inserted action.
	 * The password String is converted into Base64 format.
	 * 
	 * @param inOneHandle The handle to insert into the IData document.
	 * @param inPw The password to be inserted into the IData document.
	 * @param inHandles The handles to insert into the IData document.
	 * @param inActionCode The action this data represents.
	 * @return the IData holding the handle data
	 */
	private static IData makeHandleData(String inOneHandle, String inPw, final String [] inHandles, int inActionCode)
	{
	   IData returnData = IDataFactory.create();
	   IDataCursor csr = returnData.getCursor();
	   if (inOneHandle != null)
	   {
		   // Only the arguments that are non-null get keys, so the receiver can tell a missing
		   // password (null) from an empty one.
		   csr.insertAfter(KEY_HANDLE, inOneHandle);
	    }
	   if (inPw != null)
       {
		   // An empty password is stored as an empty string rather than encoded, and
		   // pwNotifyDetails treats a zero-length value as an empty password instead of decoding
		   // it.
		   if (inPw.length() == 0)
		   {
			   csr.insertAfter(KEY_PW, "");
		   } 
		   else 
		   {
			   csr.insertAfter(KEY_PW, Base64.encodeUTF8(inPw));
		   }
	    }
	   
	   if (inHandles != null)
	   {
		   csr.insertAfter(KEY_HANDLE_ARRAY, inHandles);
	    }
	   
	   csr.insertAfter(KEY_ACTION, String.valueOf(inActionCode));
	   csr.destroy();
	   return returnData;
	}
	
	/**
	 * Frees up the resources within the received synchronization data
	 * packet. This is the method that actually deletes the and/or
	 * decodes the handle and password information that is passed
	 * in the IData object.
	 * 
	 * @param inData The IData object wrapping the handle and password
	 *    password information.
	 * @throws PasswordManagerException If an error occurs when removing
	 *    a password from the password manager.
	 */
	private static void processPwNotification(IData inData) throws PasswordManagerException
	{
		if (inData != null) {
			IDataCursor csr = inData.getCursor();
			// Only payloads that carry the opeNotify sub-document touch the password store; other
			// payloads pass through unchanged.
			IData opeData = IDataUtil.getIData(csr, KEY_HANDLE_DOC);
			if (opeData != null) {
				pwNotifyDetails(opeData);
			}
			csr.destroy();
		}
	}
	
	/**
	 * Using the received IData objects, removes and/or
	 * decodes the handle and password information that is passed
	 * in the IData object.
	 * 
	 * @param inData The IData object wrapping the handle and password
	 *    password information.
	 * @throws PasswordManagerException If an error occurs when removing
	 *    a password from the password manager.
	 */
	private static void pwNotifyDetails(IData inData) throws PasswordManagerException
	{
		if(inData != null)
		{
	        IDataCursor csr = inData.getCursor();
	        String oneHandle = IDataUtil.getString(csr, KEY_HANDLE);
	        String dataStr = IDataUtil.getString(csr, KEY_PW);
	        String[] handles = IDataUtil.getStringArray(csr, KEY_HANDLE_ARRAY);
	        String pw = null;
	        // Reverses makeHandleData: an absent pw key gives null, an empty one gives "", and
	        // anything else is Base64-decoded as UTF-8.
	        if (dataStr != null && dataStr.length() == 0)
	        {
	        	pw = ""; // If we have a zero length value then the pw is zero length
	        }
	        else
	        {
	        	// Otherwise use the retrieved string or null if string is null.
	        	pw = (dataStr == null) ? null : Base64.decodeUTF8(dataStr);
	        }
	        // A missing action reads as -1, which matches no case, so such handle data is ignored.
	        int action = IDataUtil.getInt(csr, KEY_ACTION, -1);
	
	        csr.destroy();
	        switch (action)
	        {
	        	case ACTION_STORE :
	        	{
	        		// Storing requires a non-empty handle and a non-null password; an empty
	        		// password is still stored.
	        		if (oneHandle != null && oneHandle.length() > 0 && pw != null)
	        		{
	        			PasswordHelper.storePassword(oneHandle, pw);
	        		}
	        		break;
	        	}
	        	case ACTION_REMOVE :
	        	{
	        		if (oneHandle != null && oneHandle.length() > 0)
	        		{
	        			PasswordHelper.removePassword(oneHandle);
	        		}
	        		break;
	        	}
	        	case ACTION_REMOVE_ALL :
	        	{
					// Each handle in the array is removed in order, with no check for empty
					// entries.
					if (handles != null && handles.length > 0) 
					{
						for (int ndx = 0; ndx < handles.length; ndx++) 
						{
							PasswordHelper.removePassword(handles[ndx]);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * String keys that processTasks reads from a TASKS_ACTION_NOTIFY payload: the map of task IDs
	 * per server, the user name, the JobMgr.Action and the archive flag.
	 */
	@B2BCloud
	public class TaskVariables
	{
		public static final String TASKS_BY_SERVER = "tasksByServer";
		public static final String USER_NAME = "userName";
		public static final String TASK_ACTION = "taskAction";
		public static final String TASK_ARCHIVE = "taskArchive";
	}
}
