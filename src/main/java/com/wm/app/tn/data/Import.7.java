package com.wm.app.tn.data;

import com.zallador.app.tn.scheduler.deliverysuspend.DeliverySuspendData;
import com.zallador.app.tn.scheduler.deliverysuspend.DeliverySuspendOps;
import com.zallador.app.tn.scheduler.persist.deliverysuspend.DeliverySuspendPersistFactory;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.ProfileFldOps;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.delivery.QueuingUtils;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.ExtendedProfileField;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileDictionary;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Installs the various types of Trading Networks assets.
 */
public class Import
{

    /**
     * Represents Severity of the Import message
     */
    public enum ImportMessageSeverity{
        /**
         * toString returns these labels, e.g. WARNING prints as "warning".
         */
        INFO("info"),
        WARNING("warning"),
        ERROR("error");
        
        private final String label;
        
        ImportMessageSeverity(String label) {
            this.label = label;
        }

        /* (non-Javadoc)
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return this.label;
        }
    };
    
    /**
     * Represents Status of the Import message
     *
     */
    public enum ImportMessageStatus{
        ADDED("added"),
        UPDATED("updated"),
        SKIPPED("skipped"),
        /**
         * MISSING_DEPENDENCY prints as "missing-dependency", not as the constant name.
         */
        MISSING_DEPENDENCY("missing-dependency"),
        CONFLICT("conflict"),
        CRITICAL("critical"),
        IGNORED("ignored");
        
        private final String label;
        
        ImportMessageStatus(String label) {
            this.label = label;
        }

        /* (non-Javadoc)
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return this.label;
        }
    };
    
    /**
     * Simulation Profile Cache.
     * Enabled while simulating Import
     */
    private static Hashtable<String,Profile> simulatedProfileCache = null;
    
    /**
     * Simulation Extended field definitions Cache.
     * Enabled while simulating Import
     */
    private static Hashtable<String, ProfileFieldMetaData> simulatedFieldDefCache = null;
    
    /**
     * Simulation Extended fields Cache.
     * Enabled while simulating Import
     */
    private static Hashtable<String, ExtendedProfileField> simulatedExtFieldCache = null;
    
    /**
     * Installs extended fields contained in the specified Vector.
     */
    public static void installExtflds(Vector data, List<ExtendedImportMessage> response,
                                        boolean dbop, boolean force, boolean print, boolean sim,
                                        List<String> extFieldNamePartnerIDList)
    throws Exception
    {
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
            conn = Datastore.getConnection();

            for (int i = 0; i < data.size(); i++)
            {
                try
                {
                    // These are reset before each item so that an error in this item is not
                    // reported under the previous item's ID and name.
                    id   = null;
                    name = null;
                    fld  = (ExtendedProfileField)data.elementAt(i);

                    id       = fld.getMetaData().getFieldID();
                    name     = fld.getMetaData().getFieldName();
                    
                    // The group ID is used in the fallback key only when the group name is null.
                    int groupID = fld.getMetaData().getGroupID();
                    //When present, the group name is preferred over the group ID for the definition lookup.
                    groupName = fld.getMetaData().getGroupName();
                    
                    if (print) {            
                        print("(" + i + ") " +  id + "  " + name);
                    }
                    // With dbop off, fields are only listed when print is set, and no lookup or
                    // write happens.
                    if (dbop)
                    {
                        ProfileSummary sum = null;
                        String partnerID = fld.getPartnerID();
                        // In simulation the simulated profile cache is checked first, so partners
                        // added earlier in the same simulated run resolve. It must be non-null
                        // whenever sim is true, or this line throws.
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
                                String msg = SystemLog2.clientFormat(
                                    3, 4252, name, partnerID);
                                ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_ERROR, msg, null, print);
                                // A partner that matches by neither ID nor name stops this field
                                // only; the loop continues with the next one.
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.MISSING_DEPENDENCY, ImportMessageSeverity.ERROR, "partner", fld.getPartnerID(), fld.getPartnerDisplayName()));
    
                                continue;
                            }else{
                                partnerID = sum.getProfileID();
                            }
                        }
                        
                       ProfileFieldMetaData pfmd = null;
                       if(sim){
                       	// As with partners, a simulated definition wins over the dictionary.
                       	// simulatedFieldDefCache must be set whenever sim is true.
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
                                // The matched definition's ID is written back into the field's
                                // metadata, so the following add or update uses the ID known to
                                // this server.
                                fld.getMetaData().setFieldID(pfmd.getFieldID());
                            }
                        }
                        
                        //The existing field is looked up by partner and field name and must match the group ID
                        ExtendedProfileField extPF = ProfileFldOps.getExtendedField(conn, partnerID, name);
                        //If the field does not exist and the extPF.getPartnerID() is null then the groupID will be invalid
                        boolean existingField = false;
                        if(extFieldNamePartnerIDList != null) {
                            // The key is the field name and partner ID joined by a colon, e.g.
                            // "Region" for partner "P1" gives "Region:P1". It only decides whether
                            // an ADDED or an UPDATED message is reported; addExtendedField is
                            // called either way.
                            existingField = extFieldNamePartnerIDList.contains(name+":"+partnerID);
                        }
                        
                        // A field counts as new when no field of that name exists for the partner,
                        // when the stored one has no partner ID, or when its group ID differs from
                        // the imported one; only a same-name, same-group field reaches the force
                        // or conflict branch.
                        if ((extPF == null || (extPF.getPartnerID() == null && extPF != null) || extPF.getMetaData().getGroupID() != groupID))
                        {
                            if(sim){
                            	// The simulated cache is keyed by partner ID, so a later field for
                            	// the same partner replaces the earlier entry.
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
                                // A conflict without force is reported with INFO severity and
                                // leaves the stored field untouched.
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
                        // handleSQLException may hand back a different connection, which replaces
                        // conn for the remaining items. If it returns null, the method stops at
                        // once and the remaining fields are not processed.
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
            // Reached only for failures outside the per-item handler, such as getting the
            // connection. Work already done on this connection is rolled back.
            SQLWrappers.rollback(conn);
            if (t instanceof SQLException)
            {
                conn = Datastore.handleSQLException(conn, t);
            }
            ExtendedImportMessage message = createImportMessage("extendedfield", id , name , DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
        } finally {
            if (conn != null)
            {
                // Auto-commit is turned back on before the connection is released.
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
        if (data == null)
            return;
        
        // Any failure ends the loop without adding anything to response, so later schedules in the
        // Vector are not installed.
        try {
            for (Enumeration e = data.elements(); e.hasMoreElements(); ) {
                DeliverySuspendData dsSchedule = (DeliverySuspendData)e.nextElement();
                DeliverySuspendData oldData = DeliverySuspendPersistFactory.getDefaultPersistStore().view(dsSchedule.getId());
                
                // A schedule is added only when no schedule with its ID is stored. An existing one
                // is left as it is, whatever force is set to.
                if(oldData == null) {
                    //Add the schedule
                    DeliverySuspendOps.addSchedule(dsSchedule);
                }
            }
        }
        catch (Throwable e) {
            //Errors are ignored.
        }
    }

    /**
     * Installs delivery queues contained in the specified IData.
     */
    public static void installQueues(IData data, List<ExtendedImportMessage> response,
                                     boolean dbop, boolean force, boolean print, boolean sim)
    throws Exception
    {
       // A null asset list means no queue state is overridden.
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
            
            conn = Datastore.getConnection();
            
            queueLoop:
            while (cur.next())
            {
                try
                {
                    nm    = null;
                    qdata = (IData)cur.getValue();
                    q     = new DeliveryQueue();
                    q.setIData(qdata);
                    nm    = q.getQueueName();
                    
                    //Private queue handling
                    if("private".equals(q.getQueueType()))
                    {
                        if(!validatePrivateQueue(q, response, print, sim))
                        {
                            continue;
                        }
                        // The name is read again after validatePrivateQueue, so lookups and
                        // messages use the queue name as it stands after validation.
                        nm = q.getQueueName();
                    }
                    
                    List<AcdlAssetProperty> properties = null;
                    if(acdlAssets != null && acdlAssets.size() > 0)
                    {
                        for(AcdlAsset acdlAsset : acdlAssets)
                        {
                            // The asset is matched by display name against the queue name, and the
                            // first match wins. A queue with no matching asset, or no "Queue
                            // Status" property, keeps the state from its IData.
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
                                    // Only the first value of the "Queue Status" property is read.
                                    // After trimming it must be enabled, disabled, draining or
                                    // suspended; any other value, or null, rejects the queue as
                                    // CRITICAL.
                                    String state = (String)property.getValues().get(0);
                                    if(state != null &&  (state.trim().equals("enabled") || state.trim().equals("disabled")  ||  
                                            state.trim().equals("draining") ||  state.trim().equals("suspended")))
                                    {
                                        q.setState(state);
                                    }
                                    else
                                    {
                                        ExtendedImportMessage message = createImportMessage("queue", q.getQueueName(), q.getQueueName(), DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2, 1177), null, print);
                                        response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                                        // The labeled continue skips the whole queue. A plain
                                        // continue would only move to the next property, and the
                                        // queue would still be installed with its old state.
                                        continue queueLoop;
                                    }
                                }
                            }
                        }
                    }   
                   
                    if (dbop)
                    {
                        // check if the queue is already defined
                        if (QueueOperations.selectByName(nm) == null)
                        {
                            // A simulated insert only reports ADDED. It neither schedules delivery
                            // nor writes the queue.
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
                            
                            String qState = q.getState();
                            // Delivery is scheduled before the insert, and only for enabled or
                            // draining queues. An UnknownServiceException from scheduling is
                            // swallowed, so the queue is still inserted.
                            if ("enabled".equalsIgnoreCase(qState) || "draining".equalsIgnoreCase(qState))
                            {
                            	try {
                                QueuingUtils.scheduleDelivery(q, 0);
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
                                
                                // The stored queue is read again here. It cannot be null unless it
                                // was removed since the check above, because that check just found
                                // it.
                                priorQ = QueueOperations.selectByName(nm);
                                String priorState = priorQ.getState();
                                String newState   = q.getState();
                                // Going from enabled or draining to suspended or disabled uses
                                // mode 3. State pairs not covered by the three branches, such as
                                // suspended to disabled, change no schedule but are still updated
                                // below.
                                if (  (("enabled".equalsIgnoreCase(priorState) || "draining".equalsIgnoreCase(priorState)) && 
                                       ("suspended".equalsIgnoreCase(newState) || "disabled".equalsIgnoreCase(newState))
                                     )
                                   )
                                {
                                    // trying to suspend/disable queue
                                    // no new scheduling required - just remove
                                    try {
                                    	QueuingUtils.scheduleDelivery(q,3);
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
                                
                                    // When re-enabling, mode 4 is used if a schedule already
                                    // exists under this name, and mode 0 otherwise.
                                    if (QueuingUtils.scheduled(nm))
                                    {
                                        QueuingUtils.scheduleDelivery(q,4);
                                    }
                                    else
                                    {
                                        QueuingUtils.scheduleDelivery(q,0);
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
                                    // This path is taken when the queue is enabled or draining
                                    // both before and after, and uses mode 1.
                                    QueuingUtils.validateSchedule(q);
                                    QueuingUtils.scheduleDelivery(q,1);
                                   }catch(UnknownServiceException e) {
                                   	//Service Not available
                                  }
                                }
                                                                
                                // The update runs after any scheduling change, and the activity
                                // log compares the stored queue with the imported one.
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
                                if (print)
                                {
                                    // Without force an existing queue is never changed; it is
                                    // reported as a CONFLICT with INFO severity.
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
                    ExtendedImportMessage message = createImportMessage("queue", nm, nm, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                    if (t instanceof SQLException)
                    {
                        // As with extended fields, a null connection from handleSQLException ends
                        // the method and the remaining queues are not processed.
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
            // The connection is released even when it is null, and the cursor is always destroyed.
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
       // Delegates with a null asset list, so no asset-driven settings apply.
       installArchSvcs(data, response, dbop, force, print, sim, null);
    }

}
