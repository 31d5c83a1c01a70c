package com.wm.app.tn.data;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.FPOperations;
import com.wm.app.tn.db.ProfileFldDefOps;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.FunctionalPrivilegeSet;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileDictionary;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class Import {
    /**
     * Caches for simulation runs. They are read only when sim is true and take precedence over the
     * stored data, so items added earlier in the same simulated run count as existing.
     */
    private static Hashtable<String, Short> revSimulatedFieldGroupCache = null;
    private static Hashtable<String, ProfileFieldMetaData> simulatedFieldDefCache = null;
    private static Hashtable<String, String> simulatedDLSRulesCache = null;

    /**
     * Installs each DLS rule in turn and reports every outcome into response instead of throwing.
     * Without dbop it only lists rule names. An existing rule is replaced only when force is set;
     * otherwise it is reported as a conflict and skipped.
     */
    public static void installDLS(IData [] data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception {
        if (data == null || data.length == 0) return;
        String ruleName = null;
        String ruleId = null;
        boolean isUpdate = false;
        if (print) {
            print("\nDLS\n");
        }
        for (IData rule : data) {
            try {
                // Cleared on every pass so the catch block below reports the current rule, never
                // the previous one.
                ruleName = null;
                ruleId = null;
                isUpdate = false;

                ruleName = (String) ValuesEmulator.get(rule, "RuleName");
                if (ruleName == null) {
                    String msg = SystemLog2.clientFormat(2, 1001, "DLSRuleName", "DLSRuleName");
                    ExtendedImportMessage message = createImportMessage("dls", null, null, DataConstants.IMPORT_MSG_ERROR, msg, null, print);
                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                } else if (!dbop) {
                    if (print) {
                        print("- " + ruleName);
                    }
                } else {
                    if (sim) {
                        // The simulated cache is checked before the store, so a rule added earlier
                        // in this simulated run is treated as an update.
                        ruleId = simulatedDLSRulesCache.get(ruleName);
                        if (ruleId == null) {
                            ruleId = DLSOperations.getRuleID(ruleName);
                        }
                    } else {
                        ruleId = DLSOperations.getRuleID(ruleName);
                    }
                    // No id means insert. An id with force means update. An id without force is a
                    // conflict, and the rule is left untouched.
                    if (ruleId == null) {
                        isUpdate = false;
                    } else if (force) {
                        isUpdate = true;
                    } else {
                        ExtendedImportMessage message = createImportMessage("dls", ruleId, ruleName, DataConstants.IMPORT_MSG_WARNING, 1160, print);
                        response.add(addExtendedImportDetails(message, ImportMessageStatus.CONFLICT, ImportMessageSeverity.INFO));
                        continue;
                    }
                    // In a real run an update deletes the stored rule first, then adds it again.
                    // The delete always happens before the add.
                    if (isUpdate && !sim) {
                        DLSOperations.deleteRules(new String[] {ruleId}, new TreeSet(), "Asset Deployment");
                    }
                    if(sim) {
                        DLSOperations.AddResults res = simulateAddDLS(rule, isUpdate);
                        ruleName = (String) ValuesEmulator.get(rule, "RuleName");
                        ruleId = res.getRuleID();
                        if (res != null) {
                            String[] errors = res.getErrors();
                            // If any errors come back, one critical message is written per error
                            // and no insert or update message is added.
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

    /**
     * Sends all role permissions in one call. Per-item results come back in addFP under
     * "AddResponse", in the same order as data. force is not consulted here: an existing
     * permission is always reported as a conflict.
     */
    public static void installFP(IData[] data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception {
        if (data == null || data.length == 0) return;
        if (print) {
            print("\nFunctional Permissions\n");
        }
        // Without dbop each name is listed and the method returns without touching the store.
        if( !dbop) {
            for(IData rolePermission : data) {
                String role = ValuesEmulator.getString(rolePermission, "Role");
                String permission = ValuesEmulator.getString(rolePermission, "Permission");
                String fpName = FunctionalPrivilegeSet.getFPPermissionNameForImport(permission) + " - " + role;
                print("- " + fpName);
            }
            return;
        }

        IData addFP = IDataFactory.create();
        ValuesEmulator.put(addFP, "Add", data);
        if(sim) {
            simulateAddFP(addFP);
        } else {
            FPOperations.modify(addFP, "Asset Deployment");
        }

        // insertStatus[i] describes data[i]. A status other than insert, update or error produces
        // no message.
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

        // These errors are not tied to a single permission, so they are reported with no id or
        // name.
        String [] errors = (String[]) ValuesEmulator.get(addFP, "errorMessages");
        if (errors != null) {
            for (String error : errors) {
                ExtendedImportMessage message = createImportMessage("functionalpermission", null, null, DataConstants.IMPORT_MSG_ERROR, error, null, print);
                response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
            }
        }
    }

    /**
     * Installs field definitions over one connection. Failures are recorded per field. After a
     * SQLException the connection comes from handleSQLException, and a null return ends the
     * import. The connection is always released, and ProfileDictionary is reloaded so later
     * lookups see the changes.
     */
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

        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            Hashtable lookup = LookupStore.getFieldGroups();
            // Reverse of the field group table. validateFieldGroup receives both directions.
            Hashtable revlookup = reverseHash(LookupStore.getFieldGroups());

            for (int i = 0; i < data.size(); i++) {
                try {
                    id = null;
                    nm = null;
                    pfmd=(ProfileFieldMetaData)data.elementAt(i);
                    id = pfmd.getFieldID();
                    nm = pfmd.getFieldName();
                    if (dbop) {
                        // The field is looked up by id first. If that fails, it is matched by
                        // group name and field name when it has no table or column, or by table
                        // and column for a standard field.
                        pfmd2=p_dict.getFieldDefinition(id);
                        if(pfmd2==null){
                            if(pfmd.getTable()==null && pfmd.getColumn()==null){
                                Object group_id=null;
                                if(sim){
                                    // In simulation, groups added earlier in the run are found
                                    // before the stored groups.
                                    group_id = revSimulatedFieldGroupCache.get(pfmd.getGroupName());
                                    if(group_id==null){
                                        group_id = lookup.get(pfmd.getGroupName());
                                    }
                                }
                                else{
                                    group_id = lookup.get(pfmd.getGroupName());
                                }
                                // group_id must be a Short. An unknown group name leaves it null,
                                // this line throws, and the catch below reports the field as
                                // critical.
                                int groupID=(Short.valueOf( ((Short)group_id).shortValue() )).shortValue();
                                groupName=pfmd.getGroupName();
                                if(groupName!=null) {
                                    pfmd2 = p_dict.getExtendedFieldDefinitionByGrpName(groupName,nm);
                                } else {
                                    // The key has no separator between parts, e.g. group 3 and
                                    // name "Phone" give "Group-ID:3Phone".
                                    pfmd2 = p_dict.getExtendedFieldDefinition("Group-ID:" + groupID + nm);
                                }
                            }
                            else{
                                pfmd2 = p_dict.getStandardFieldDefinition(pfmd.getTable(),pfmd.getColumn());
                            }
                            if(pfmd2 != null) {
                                // The matched id is copied onto the incoming definition so that an
                                // update targets the existing row.
                                pfmd.setFieldID(pfmd2.getFieldID());
                            }
                        }
                        // Only definitions whose group passes validation are inserted, updated or
                        // reported as conflicts.
                        if (validateFieldGroup(pfmd, lookup, revlookup, response, print, sim) == true) {

                            if (pfmd2 == null) {
                                if(sim){
                                    // Keyed by the incoming id, so later simulated lookups in this
                                    // run find it.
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

                                    // The stored definition (pfmd2) and the incoming one (pfmd)
                                    // are both logged.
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
                    // handleSQLException may hand back a replacement connection for the remaining
                    // fields. A null return ends the import, and the finally block still runs.
                    if(t instanceof SQLException) {
                        conn = Datastore.handleSQLException(conn, t);
                        if (conn == null) return;
                    }
                }
            }
        } catch (Throwable t) {
            // A failure outside the per-field loop is reported under the last id and name seen,
            // then the method returns.
            if(t instanceof SQLException) {
                conn = Datastore.handleSQLException(conn, t);
            }
            ExtendedImportMessage message = createImportMessage("fielddefinition", id, nm, DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
            return;
        } finally {
            Datastore.releaseConnection(conn);
            // Runs even after a failure, so the dictionary never keeps definitions from before
            // this import.
            ProfileDictionary.init();
        }
    }

    public static void installProfiles(Vector data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception {
        // Same as the full overload with no ACDL assets.
        installProfiles(data, response, dbop, force, print, sim, null);
    }

    /**
     * Clears the corporation's delivery queue on each profile when queueData is null or has no
     * keys, or when the profile's queue is not among the queueData keys. When keys are present, a
     * profile with an empty queue name is left unchanged. The profiles are then handed to the main
     * overload.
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

    /**
     * toString returns the lowercase label, e.g. MISSING_DEPENDENCY gives "missing-dependency".
     * Import messages show these labels.
     */
    public enum ImportMessageStatus {

        ADDED("added"),
        UPDATED("updated"),
        SKIPPED("skipped"),
        MISSING_DEPENDENCY("missing-dependency"),
        CONFLICT("conflict"),
        CRITICAL("critical"),
        IGNORED("ignored")
        ;

        private final String label;

        ImportMessageStatus(String l) {
            label = l;
        }

        public String toString() {
            return label;
        }
    }


    /**
     * toString returns the lowercase label, e.g. ERROR gives "error".
     */
    public enum ImportMessageSeverity {

        INFO("info"),
        WARNING("warning"),
        ERROR("error")
        ;


        private final String label;

        ImportMessageSeverity(String l) {
            label = l;
        }


        public String toString() {
            return label;
        }
    }
}
