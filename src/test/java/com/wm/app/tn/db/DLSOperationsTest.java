/*
 * Tests that DLS rules installed by Import or DLSOperations limit which routing rules
 * RROperations.queryByName returns to a user in the rule's role, and that functional permissions
 * import with per-item statuses. Each test gets fresh instance fields: a run suffix, two partner
 * IDs and a role name. Setup inserts both partners, makes a new user in the role current and adds
 * two routing rules whose IDs fill rules. Cleanup removes these again by the same run-specific
 * names. Import calls append messages to response, and statuses drains it.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.data.ExtendedImportMessage;
import com.wm.app.tn.data.Import;
import com.wm.app.tn.route.RoutingRule;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;

/** DLS rules and functional permissions as the import installs them and queryByName applies them. */
class DLSOperationsTest {
    /**
     * run is characters 11 to 18 of a counter value, and it appears in every name the test
     * creates.
     */
    private final String run = Counter.next().substring(11, 19), a = Counter.next(), b = Counter.next(), role = "Role" + run;
    private final List<ExtendedImportMessage> response = new ArrayList<ExtendedImportMessage>();
    /**
     * Filled in start; rule 0 is the one the DLS rule names, and rule 1 is the other.
     */
    private final String[] rules = new String[2];

    @BeforeEach
    void start() throws Exception {
        TestHome.start();
        query("INSERT INTO Partner (PartnerID, CorporationName, OrgUnitName, Status) VALUES "
                + "(?, ?, 'Sales', 'Active'), (?, ?, NULL, 'Active')", a, "Acme " + run, b, "Beta " + run);
        InvokeState.setCurrentUser(UserManager.addUser("dlsuser" + run, role));
        for (int i = 0; i < 2; i++) {
            RoutingRule r = new RoutingRule();
            r.setName("dls" + run + "-" + i);
            r.setIndex(Integer.MAX_VALUE);
            RROperations.add(r, RROperations.getLastChangeId());
            rules[i] = r.getID();
        }
    }

    @AfterEach
    void cleanUp() throws Exception {
        // A test may switch to Administrator or clear the state, so the DLS user is made current
        // again before the rules are deleted and the state is cleared.
        InvokeState.setCurrentUser(UserManager.getUser("dlsuser" + run));
        RROperations.delete(rules, RROperations.getLastChangeId());
        InvokeState.setCurrentState(null);
        UserManager.deleteUser("dlsuser" + run);
        query("DELETE FROM DLSRule WHERE RuleName = ?", "DLS " + run);
        query("DELETE FROM FunctionalPermission WHERE RoleName = ?", role);
        query("DELETE FROM Partner WHERE PartnerID IN (?, ?)", a, b);
    }

    private static IData data(Object... kv) {
        // Arguments are taken as key/value pairs; an odd count makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        IData d = IDataFactory.create();
        for (int i = 0; i < kv.length; i += 2)
            ValuesEmulator.put(d, (String) kv[i], kv[i + 1]);
        return d;
    }

    /** A rule as exported: the role, Acme/Sales and a second partner by Base64 names, processing rule 0. */
    private IData[] rule(String exclude, String corp) {
        // Partner names are Base64-encoded; b's corporation name comes from corp, and since b has
        // no org unit in the table, none is given here.
        return new IData[] { data("RuleName", "DLS " + run, "excludeProcessingRules", exclude,
                "RoleInfo", new IData[] { data("RoleName", role, "Permissions", new String[] { "view" }) },
                "Partners", new IData[] { data("ID", a, "CorporationName", Base64.encodeUTF8("Acme " + run),
                        "OrgUnitName", Base64.encodeUTF8("Sales")), data("ID", b, "CorporationName", Base64.encodeUTF8(corp)) },
                "ProcessingRules", new IData[] { data("ID", rules[0], "ProcessingRuleName", "dls" + run + "-0") }) };
    }

    private List<String> statuses() {
        List<String> s = new ArrayList<String>();
        for (ExtendedImportMessage m : response)
            s.add(m.getImportStatus());
        // Cleared so each call sees only the messages added since the last one.
        response.clear();
        return s;
    }

    @Test
    void importedRuleFiltersTheRulesOfTheUsersRole() throws Exception {
        // The first install is "added"; the DLS user then sees only rule 0, while Administrator
        // and a cleared state see both rules.
        Import.installDLS(rule("false", "Beta " + run), response, true, false, false, false);
        assertEquals(Arrays.asList("added"), statuses());
        String pattern = "dls" + run + "-*";
        assertEquals(Arrays.asList(rules[0]), RROperations.queryByName(pattern));
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        assertEquals(Arrays.asList(rules), RROperations.queryByName(pattern));
        InvokeState.setCurrentState(null);
        assertEquals(Arrays.asList(rules), RROperations.queryByName(pattern));

        // again: a conflict; with force it is replaced, as an exclude list
        Import.installDLS(rule("false", "Beta " + run), response, true, false, false, false);
        Import.installDLS(rule("true", "Beta " + run), response, true, true, false, false);
        assertEquals(Arrays.asList("conflict", "updated"), statuses());
        InvokeState.setCurrentUser(UserManager.getUser("dlsuser" + run));
        // As an exclude list, the rule now hides rule 0, so the user sees only rule 1.
        assertEquals(Arrays.asList(rules[1]), RROperations.queryByName(pattern));
    }

    @Test
    void ruleWithAnUnknownPartnerIsNotStored() throws Exception {
        // An unknown corporation name gives no rule ID and one error, and nothing is stored under
        // the rule name.
        DLSOperations.AddResults res = DLSOperations.add(rule("false", "Nobody " + run)[0], false, "test");
        assertNull(res.getRuleID());
        assertEquals(1, res.getErrors().length);
        assertNull(DLSOperations.getRuleID("DLS " + run));
    }

    @Test
    void functionalPermissionsAreAddedOnce() throws Exception {
        IData view = data("Role", role, "Permission", "ViewProfile");
        // The first message's name is the readable permission name joined to the role.
        Import.installFP(new IData[] { view, data("Role", role, "Permission", "Resubmit") }, response, true, false, false, false);
        assertEquals("View Profile - " + role, response.get(0).getName());
        // Reinstalling ViewProfile conflicts, and the entry with a null permission adds the two
        // "critical" statuses.
        Import.installFP(new IData[] { view, data("Role", role, "Permission", null) }, response, true, false, false, false);
        assertEquals(Arrays.asList("added", "added", "conflict", "critical", "critical"), statuses());
    }
}
