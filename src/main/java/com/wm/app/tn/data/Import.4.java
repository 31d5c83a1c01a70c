package com.wm.app.tn.data;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.wm.app.tn.deployer.RepoToRuntimeUtil;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingException;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.security.CertUtil;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAStore;
import com.wm.app.tn.tpa.TPATemplateDef;
import com.wm.app.tn.tpa.TPATemplateStore;
import com.wm.app.tn.util.B2BCloud;
import com.wm.app.tn.util.IDMaker;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.ValuesEmulator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class Import {

    /**
     * toString gives the lower-case label, not the constant name, wherever the severity is turned
     * into a string.
     */
    public static enum ImportMessageSeverity {
        INFO("info"),
        WARNING("warning"),
        ERROR("error");

        private final String label;
        private ImportMessageSeverity(String label){
            this.label = label;
        }

        @Override
        public String toString(){
            return label;
        }
    };

    /**
     * As with severity, string conversion yields the label, for example "missing-dependency".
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
        private ImportMessageStatus(String label){
            this.label = label;
        }

        @Override
        public String toString(){
            return label;
        }
    };

    /**
     * Simulation state is static, so it is shared by every call until replaced. This cache maps a
     * partner ID to its profile.
     */
    private static Hashtable<String, Profile> simulatedProfileCache = null;

    /**
     * Rule name to rule ID, filled while simulating.
     */
    private static Hashtable<String, String> simulatedProcRuleCache = null;

    /**
     * Rule ID to rule, so later simulated lookups find rules "added" earlier in the same run.
     */
    private static Hashtable<String, RoutingRule> simulatedProcRuleCache1 = null;

    /**
     * Installs routing rules in one of three modes chosen by ruleImportOptions: REPLACE_LIST,
     * APPEND_TO_LIST, or by default insert new rules and update existing ones only when force is
     * set. The method changes data itself. It removes rules, reorders them and may change their
     * IDs. Nothing happens unless dbop is set.
     */
    public static void installRules(RoutingRuleList data, List<ExtendedImportMessage> response, boolean dbop, String ruleImportOptions, boolean force, boolean print, boolean sim, List<AcdlAsset> acdlAssets) throws Exception {

        // bail immediately if no data or no db operation
        if (data == null || data.size() == 0 || !dbop) return;

        for(int i = 0; i < data.size(); i ++){
            if (!replaceRuleVariables(response, data.getRule(i), acdlAssets, print)){
                // Removing shifts the following rules down one place, so the index steps back to
                // look at the rule that moved into this slot. Rules whose variables cannot be
                // replaced are dropped from the import and never reach validation or the store.
                data.remove(i);
                i--;
            }
        }


        // data is ok; dive right in
        try {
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
                if (print) print("** replacing existing rules");


                // Every rule is validated before anything is written. The first failure ends the
                // whole call, so a replace never leaves a partly replaced list.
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
                    for (i = 0; i < data.size(); i++) {
                        RoutingRule r = data.getRule(i);
                        simulatedProcRuleCache.put(r.getName(), r.getID());
                    }

                    ExtendedImportMessage message = createImportMessage("processingrule", "", "", DataConstants.IMPORT_MSG_MESSAGE, 1162, print);
                    response.add(message);
                    return;
                }

                // The current list has to be read before the bulk save replaces it. It is the only
                // record left of the rules that get logged as deleted below.
                RoutingRuleList ruleListTobedeleted = RoutingRuleStore.getList();

                // clear old data by using "bulk" save
                RoutingRuleStore.save(data);

                //Log to activity
                for (i = 0; i < ruleListTobedeleted.size(); i++) {
                    RoutingRule r = ruleListTobedeleted.getRule(i);
                    DeployActivityLogLogger.logActivityLogEntry("Processing Rule", "DELETE", null, null, r.getID(), r.toString());
                }

                for (i = 0; i < data.size(); i++) {
                    RoutingRule r = data.getRule(i);
                    DeployActivityLogLogger.logActivityLogEntry("Processing Rule", "INSERT", null, null, r.getID(), r.toString());
                }


                ExtendedImportMessage message = createImportMessage("processingrule", "", "", DataConstants.IMPORT_MSG_MESSAGE, 1162, print);
                response.add(message);
                return;
            }

            // append the imported rules to the existing rule list
            if (appendList) {
                // handle potential clashes in ID
                Hashtable existingIDs = new Hashtable();
                String dummyVal = "";
                // The ID of every imported rule goes into this table, so the check below always
                // matches. Each appended rule therefore gets a fresh ID from IDMaker and never
                // collides with a rule already stored.
                for (int i = 0; i < data.size(); i++) {
                    RoutingRule r = data.getRule(i);
                    String d = r.getDescription();
                    // Long descriptions are cut to 59 characters plus "...". A 75-character
                    // description prints as 62 characters.
                    if (d != null && d.length() > 60) d = d.substring(0, 59) + "...";
                    if (print) print("(" + i + ") " + d);
                    existingIDs.put(r.getID(), dummyVal);
                    if (sim) simulatedProcRuleCache.put(r.getName(), r.getID());
                }
                RoutingRuleList l2 = RoutingRuleStore.getList();
                for (int i = 0; i < data.size(); i++) {
                    RoutingRule r = data.getRule(i);
                    if (existingIDs.containsKey(r.getID())) {
                        r.setID(IDMaker.get());
                    }
                    l2.addElement(r);
                }
                if (print) print("** appending to create " + l2.size() + "-element rule list");
                // In simulation the combined list is built and printed but not saved.
                if (dbop && !sim) RoutingRuleStore.save(l2);
                return;
            }
            // asList is a view over the rules array, so sorting it reorders the array. data is
            // then refilled in ascending index order, and rules are inserted or updated in that
            // order.
            RoutingRule[] rules = data.list();
            List<RoutingRule> rulesList = java.util.Arrays.asList(rules);
            Comparator<RoutingRule> ruleComparator = new Comparator<RoutingRule>() {
                public int compare(RoutingRule rule0, RoutingRule rule1)
                {
                    return (int)(rule0.getIndex() - rule1.getIndex());
                }
            };
            Collections.sort(rulesList, ruleComparator);
            data.removeAllElements();
            data.addAll(rulesList);

            // default merge method: "insert if new, update if forced"
            RoutingRule r = null;
            RoutingRule r2 = null;
            // Messages report this ID, even when a name match replaces r's ID below.
            String orgRuleId = null;            // original ID of the imported rule

            for (int i = 0; i < data.size(); i++) {
                r = data.getRule(i);
                if (dbop) {
                    // do we already have this rule?
                    orgRuleId = r.getID();
                    r2 = null;
                    // In simulation, rules added or updated earlier in this run are found in the
                    // cache before the real store is asked.
                    try {
                        if(sim){
                            r2 = simulatedProcRuleCache1.get(r.getID());
                            if(r2 == null)
                                r2 = RoutingRuleStore.getRule(r.getID());
                        }
                        else
                            r2 = RoutingRuleStore.getRule(r.getID());
                    } catch (RoutingException e) {
                        // A lookup failure counts as "not found", so the rule falls through to the
                        // name lookup.
                        r2 = null;
                    }

                    if (r2 != null) {
                        // keep the index and change ID of the existing rule
                        r.setIndex(r2.getIndex());
                        r.setLastChangeID(r2.getLastChangeID());

                    } else {
                        try {
                            // The name lookup always asks the real store, also in simulation.
                            r2 = RoutingRuleStore.getRuleByName(r.getName());
                        } catch (RoutingException e) {
                            r2 = null;
                        }
                        // With r2 set, this rule takes the update or conflict path under the
                        // stored rule's ID.
                        if (r2 != null) {
                            // matched by name: take over the existing rule's ID, change ID and index
                            r.setID(r2.getID());
                            r.setLastChangeID(r2.getLastChangeID());
                            r.setIndex(r2.getIndex());
                        }
                    }

                    if (r2 == null) {
                        // new Rule, so insert
                        if(validateRule(r, response, orgRuleId, print, sim))
                        {
                            if (sim) {
                                simulatedProcRuleCache.put(r.getName(), r.getID());
                                simulatedProcRuleCache1.put(r.getID(), r);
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
                        // Without force an existing rule is left unchanged and a conflict is
                        // reported.
                        if (force) {
                            // conflict with existing rule, and user has forced update
                            if (sim) {
                                simulatedProcRuleCache.put(r.getName(), r.getID());
                                simulatedProcRuleCache1.put(r.getID(), r);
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
            // Any failure stops the remaining rules. Rules already added or updated stay in place,
            // and a single critical message without an ID is reported.
            ExtendedImportMessage message = createImportMessage("processingrule", null, null, DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
        }

    }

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
                // The per-element try means a bad element, a failed cast included, is reported and
                // the loop moves on. Null elements are skipped without a message.
                TPATemplateDef tpaTemplate = (TPATemplateDef) elems.nextElement();

                if(tpaTemplate != null){
                    tpaTemplateId = tpaTemplate.getTemplateID();
                    tpaTemplateName = tpaTemplate.getTemplateName();
                    if(dbop){
                        // An existing template is recognised by template ID only.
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
        // Without assets no TPA status is overridden.
        installTPAs(data, response, dbop, force, print, sim, null);
    }

    /**
     * Adds new TPAs and replaces existing ones only when force is set. Before that, a status from
     * the matching asset's "TPA Status" property can override the TPA's status.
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
                tpaDesc = tpa.getAgreementID() + " - " + tpa.getSenderDisplayName() + " - " + tpa.getReceiverDisplayName();
                List<AcdlAssetProperty> properties = null;

                if (acdlAssets != null && acdlAssets.size() > 0) {
                    for (AcdlAsset acdlAsset : acdlAssets) {
                        // The first asset whose decoded name starts with this TPA's agreement ID
                        // supplies the properties. Later matches are ignored.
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
                                // Only the first value counts. An empty value list throws, and the
                                // outer catch reports that TPA as critical.
                                String status = (String) property.getValues().get(0);
                                // After trimming, only "agreed", "proposed" and "disabled" are
                                // accepted. Null or any other value rejects the TPA.
                                if (status != null && (status.trim().equals("agreed") || status.trim().equals("proposed") || status.trim().equals("disabled"))) {
                                    tpa.setStatus(status);
                                }else{

                                    // invalid status: skip this TPA
                                    ExtendedImportMessage message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, SystemLog2.serverFormat(2, 1177), null, print);
                                    response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
                                    // The labelled continue skips the whole TPA. A plain continue
                                    // would only move on to the next property and still import the
                                    // TPA.
                                    continue tpaLoop;
                                }
                            }
                        }
                    }
                }

                if (dbop) {

                    // A TPA that fails validation is neither stored nor given an added, updated or
                    // conflict message here.
                    if(validateTPA(tpa, response, print, sim))
                    {
                        // do we already have this TPA?
                        TPA oldTPA = TPAStore.current().getTPA(tpa.getSenderID(), tpa.getReceiverID(), tpa.getAgreementID());

                        if (oldTPA == null) {
                            // new TPA, so we can add it
                            if (sim) {
                                ExtendedImportMessage message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_INSERT, print);
                                response.add(addExtendedImportDetails(message, ImportMessageStatus.ADDED, ImportMessageSeverity.INFO));
                            }
                            else {
                                TPAStore.current(); // forces initialization if it has not yet happened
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
                    print("-" + tpaDesc);
                }


            } catch (Throwable t){
                ExtendedImportMessage message = createImportMessage("tpa", tpaId, tpaDesc, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
            }
        }
        return;
    }

    /**
     * data maps each partner ID to an IData whose "data" entry holds that partner's security
     * table. Certificates are set only for partners found in the profile cache.
     */
    public static void installSecurities (IData data, List<ExtendedImportMessage> response, boolean dbop, boolean force, boolean print, boolean sim) throws Exception {

        // bail immediately if no recognizable data
        if (data == null)
            return;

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
            // Runs once over all partners before the loop. If it throws, the outer catch reports
            // the failure and no partner is processed.
            validateSecurities(data, response, print, sim);

            while (cSecurity.next()) {  // for each partner
                try {
                    partnerID = null;
                    partnerName = null;

                    partnerID = cSecurity.getKey();
                    ptnrData = (IData) cSecurity.getValue();
                    ptnrSec = (Hashtable) ValuesEmulator.get(ptnrData, "data"); /* access the hashtable of security data */
                    // Partners with no "data" table are skipped silently.
                    if (ptnrSec == null)
                        continue;

                    if (print) print("security data for (" + partnerID + ")");

                    if (dbop) {
                        // validate partner ID
                        if(sim){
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
                    // Each partner's failure is logged and reported, and the loop goes on with the
                    // next partner.
                    SystemLog2.logError(t);
                    // In cloud installs an EXMLException is reported by its info string rather
                    // than by the throwable.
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
            // partnerID and partnerName still hold the last partner reached, or null if the loop
            // never started.
            ExtendedImportMessage message = createImportMessage("security", partnerID, partnerName, DataConstants.IMPORT_MSG_ERROR, null, t, print);
            response.add(addExtendedImportDetails(message, ImportMessageStatus.CRITICAL, ImportMessageSeverity.ERROR));
        }

    }
}
