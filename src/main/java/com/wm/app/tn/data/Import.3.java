package com.wm.app.tn.data;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.db.Lookup;
import com.wm.app.tn.db.ProfileGroupOps;
import com.wm.app.tn.db.ProfileUserOps;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class Import {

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
            // The lowercase label is returned instead of the constant name, so MISSING_DEPENDENCY
            // prints as "missing-dependency".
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
    /** FieldGroup lookup table (for "simulate" only)*/
    private static Hashtable<Short, String> simulatedFieldGroupCache = null;

    /** Reversed FieldGroup lookup table (for "simulate" only)*/
    private static Hashtable<String, Short> revSimulatedFieldGroupCache = null;

    /** Group lookup table (for "simulate" only)*/
    private static Hashtable<String, String> simulatedProfGroupCache = null;

    /** Reversed Group lookup table (for "simulate" only)*/
    private static Hashtable<String, String> revSimulatedProfGroupCache = null;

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

        // A null data map returns without adding any message to the response.
        if (data == null)
            return;

        if (print)
            print("\nFIELD GROUPS\n");

        IDataCursor dataC = data.getCursor();

        Hashtable lookup = null;
        Hashtable revlookup = null;
        String newS = null;
        Short newI = null;

        try {
            if (dbop) {
                lookup = LookupStore.getFieldGroups();
                revlookup = reverseHash(LookupStore.getFieldGroups());
            }

            while (dataC.next()) {
                try {
                    if (dbop) {
                        newS = null;
                        newI = null;
                        newS = dataC.getKey();
                        newI = (Short)dataC.getValue();

                        Short oldI = null;
                        String oldS = null;

                        // if simulate add simulated hash tables to check for existence
                        if(sim){
                            // In simulate mode the simulated tables are checked first, so a group
                            // "added" earlier in this run counts as existing; only when they have
                            // no entry does the check fall back to the database lookup.
                            oldI = (Short) revSimulatedFieldGroupCache.get(newS);
                            oldS = (String)simulatedFieldGroupCache.get(newI.shortValue());
                            if(oldI == null){
                                oldI=(Short)lookup.get(newS);
                            }
                            if(oldS == null){
                                // The reversed table is keyed by the id's string form, so id 5 is
                                // looked up as "5".
                                oldS=(String)revlookup.get(newI.toString());
                            }
                        }else{
                            // Both tables are read again for every record, so a field group
                            // inserted earlier in this loop is seen when a later record is
                            // checked.
                            lookup = LookupStore.getFieldGroups();
                            revlookup = reverseHash(LookupStore.getFieldGroups());
                            oldI=(Short)lookup.get(newS);
                            oldS=(String)revlookup.get(newI.toString());
                        }

                        if (oldI == null) {
                            if (oldS == null) {
                                // name->id and id->name are both null, simply add to database and report ADDED
                                if(sim) {
                                    simulatedFieldGroupCache.put(newI.shortValue(), newS);
                                    revSimulatedFieldGroupCache.put(newS,newI.shortValue());
                                } else {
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
                                    // The id is already taken, so only the name-to-id table is
                                    // updated; the id-to-name entry keeps its current owner.
                                    revSimulatedFieldGroupCache.put(newS,newI.shortValue());
                                    ExtendedImportMessage message = createImportMessage("fieldgroup",String.valueOf(newI), newS, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message,ImportMessageStatus.ADDED,ImportMessageSeverity.INFO));
                                    continue;
                                } else {
                                    // No id is passed here, so the group is stored under an id
                                    // chosen by Lookup; the message below still shows the imported
                                    // id.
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
                            // An existing name is never rewritten here: force only decides whether
                            // it is reported as UPDATED or as a CONFLICT warning (1160), and the
                            // database is left as it is either way.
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
                        // Without dbop nothing is written or reported; the entries are only
                        // printed.
                        if (print)
                            print("- " + (Short)dataC.getValue() + ": " +
                                    dataC.getKey());
                    }
                } catch (Throwable t) {
                    // if we got here we had a problem adding this record
                    ExtendedImportMessage message = createImportMessage("fieldgroup",String.valueOf(newI), newS, DataConstants.IMPORT_MSG_ERROR, null, t, print);
                    // Each record has its own catch, so one failing record is reported as CRITICAL
                    // and the loop goes on with the next.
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

            // Outside simulate mode the lookup cache is cleared so that later reads see the groups
            // written above.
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
            if (dbop) {
                lookup = LookupStore.getProfileGroups();
                revlookup = reverseHash(LookupStore.getProfileGroups());
            }

            while (dataC.next()) {
                try {
                    if (dbop) {
                        newS = dataC.getKey();
                        newI =(String) dataC.getValue();

                        String oldI = null;
                        String oldS = null;

                        // if simulate add simulated hash tables to check for existence
                        if(sim){
                            oldI = (String) revSimulatedProfGroupCache.get(newS);
                            oldS = (String) simulatedProfGroupCache.get(newI);
                            if(oldI == null){
                                oldI=(String)lookup.get(newS);
                            }
                            if(oldS == null){
                                oldS=(String)revlookup.get(newI);
                            }
                        }else{
                            // These tables were read once before the loop, so profile groups
                            // inserted by this loop are not in them.
                            oldS=(String)revlookup.get(newI);
                            oldI=(String)lookup.get(newS);
                        }

                        if (oldI == null) {
                            if (oldS == null) {
                                // name->id and id->name are both null, simply add to database and report ADDED
                                if(sim) {
                                    // Only the id-to-name table is recorded for a simulated add.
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
                                    // A null id makes Lookup choose one; the returned id replaces
                                    // newI so the report shows the id actually stored.
                                    newI=Lookup.addProfileGroup(null, newS);
                                    DeployActivityLogLogger.logActivityLogEntry("Profile Group", "INSERT", null, null, null, "\nGroup Name: ".concat(newS));
                                    ExtendedImportMessage message = createImportMessage("profilegroup",newI, newS, DataConstants.IMPORT_MSG_INSERT, print);
                                    response.add(addExtendedImportDetails(message,ImportMessageStatus.ADDED,ImportMessageSeverity.INFO));
                                    continue;
                                }
                            }
                        } else {
                            // Unlike field groups, an existing profile group name is always
                            // reported as a CONFLICT; force is not consulted.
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
        String partnerName  = prof.getDisplayName();

        // Auto-commit is turned off so that deleting the profile and putting it back are committed
        // together; any failure rolls back, adds a CRITICAL message and returns false.
        conn.setAutoCommit(false);
        try
        {
            // delete the profile and associated users
            ProfileStore.deleteProfile(partnerID, true, true, conn);
            // The orphan list is read before deleteUsersForPartner runs, so it reflects the
            // partner's users as they were before the delete.
            String[] orphanUsers = ProfileUserOps.getOrphanUsersForPartner(partnerID);
            ProfileUserOps.deleteUsersForPartner(partnerID);
            if (orphanUsers != null)
            {
                for (int i=0; i<orphanUsers.length; i++)
                {
                    String username = orphanUsers[i];
                    // The invoking user is saved and Administrator is made current for the
                    // deleteUser call, then the saved user is restored.
                    User usrCurr = InvokeState.getCurrentUser();
                    User usrAdmin = UserManager.getUser("Administrator");
                    InvokeState.setCurrentUser(usrAdmin);
                    UserManager.deleteUser(username);
                    SystemLog2.logInfo(3, 4057, username);
                    InvokeState.setCurrentUser(usrCurr);
                }
            }

            // put the profile back in
            ProfileStore.updateDeletedProfile(prof, conn);
            // This commit makes the delete and re-insert durable before any partner accounts are
            // created through service calls.
            conn.commit();

            IData useraccounts = IDataFactory.create();
            IDataCursor cur = useraccounts.getCursor();
            // The same IData is reused for every user; only "username" is overwritten on each
            // pass.
            ValuesEmulator.put(useraccounts, "partnerID", partnerID);
            ValuesEmulator.put(useraccounts, "callFrom", "import");

            Enumeration users = prof.getUsers();
            Vector usersV = new Vector();
            while (users.hasMoreElements())
            {
                String username = (String)users.nextElement();
                // When print is true no accounts are created; a warning is printed for each user
                // instead.
                if(!print)
                {
                    ValuesEmulator.put(useraccounts, "username", username);
                    Service.doInvoke("wm.tn.access", "createPartnerAccount", useraccounts);
                    IData account = IDataFactory.create();
                    IDataCursor icursor = account.getCursor();
                    icursor.insertAfter("username", ValuesEmulator.getString(useraccounts, "username"));
                    // The password is read back from useraccounts after the invoke, so it is
                    // whatever createPartnerAccount left in that IData.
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
        // A null profile is a no-op.
        if (prof == null)
        {
            return;
        }

        String pid = prof.getCorporation().getPartnerID();

        try
        {
            Vector pg = prof.getProfileGroupVector();

            // A null group vector leaves the partner's groups untouched, while an empty one clears
            // them.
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
                    if(groups == null || groups.length == 0) {
                        ProfileGroupOps.deleteProfileGroups(conn, pid);
                    } else {
                        // Existing groups are always deleted first, so the stored set is replaced
                        // rather than merged.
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
            // Any failure is turned into message 4289 for this partner id, which is all callers
            // see.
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
        // A null final argument installs the rules with no ACDL assets.
        installRules(data, response, dbop, ruleImportOptions, force, print, sim, null);
    }
}
