/*
 * Integration tests for RROperations and RoutingRuleStore, covering adding, updating, deleting,
 * moving and saving processing rules, reloading the list and searching it by name. The list is
 * guarded by a change ID, kept in the static RROperations.LAST_CHANGE_ID. Each list-wide write
 * takes the ID the caller last saw and is refused with StaleRuleListException when it no longer
 * matches. So helpers fetch getLastChangeId() right before every write, and OLD_ID serves as the
 * outdated one. The current user set in start is the one recorded as a rule's last changer.
 * assertNoIndexGaps checks the whole shared table, not only this run's rules.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.RoutingException;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleMetaDataList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.route.StaleRuleListException;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The processing rule jobs against PostgreSQL. Each test makes its own rules (names start with a prefix of
 * this run) and deletes them; other rules in the shared table are left as they are.
 */
class RROperationsTest {
    /**
     * substring(11, 19) takes eight characters of a Counter value for this run's name prefix.
     */
    private final String P = "rrt" + Counter.next().substring(11, 19) + "-";
    private static final String OLD_ID = "000000000000000000000000";

    @BeforeEach
    void start() throws Exception {
        TestHome.start();
        // Rules written in these tests record "rrtester" as their last-changing user.
        InvokeState.setCurrentUser(UserManager.addUser("rrtester"));
    }

    @AfterEach
    void cleanUp() throws Exception {
        // other developers' tests change the shared rule list at the same time: try again on a conflict
        for (int attempt = 1; ; attempt++) {
            // Each attempt reloads this run's rules and the current change ID, because a conflict
            // means another writer has just changed the list.
            List<RoutingRule> m = mine();
            String[] ids = new String[m.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = m.get(i).getID();
            }
            try {
                // With no rules of this run left, nothing is deleted; the fifth failed attempt
                // rethrows the error.
                if (ids.length > 0) {
                    RROperations.delete(ids, RROperations.getLastChangeId());
                }
                return;
            } catch (Exception e) {
                if (attempt == 5) {
                    throw e;
                }
            }
        }
    }

    private RoutingRule rule(String name) {
        RoutingRule r = new RoutingRule();
        r.setName(P + name);
        r.setDescription("rule " + name);
        // The largest index places a new rule after every existing one, which addAtEnd relies on.
        r.setIndex(Integer.MAX_VALUE);
        return r;
    }

    /** Appends rules of these names; returns their IDs. */
    private String[] addAtEnd(String... names) throws Exception {
        String[] ids = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            RoutingRule r = rule(names[i]);
            // The change ID is fetched before every add because each add replaces it; add also
            // assigns the rule's ID, read back on the next line.
            RROperations.add(r, RROperations.getLastChangeId());
            ids[i] = r.getID();
        }
        return ids;
    }

    /** This run's rules from the table, in index order. */
    private List<RoutingRule> mine() throws Exception {
        List<RoutingRule> m = new ArrayList<>();
        for (RoutingRule r : RROperations.loadAll().list()) {
            // Rules without a name are skipped; loadAll returns the list in index order, so this
            // run's rules keep their relative order.
            if (r.getName() != null && r.getName().startsWith(P)) {
                m.add(r);
            }
        }
        return m;
    }

    private String names() throws Exception {
        StringBuilder b = new StringBuilder();
        for (RoutingRule r : mine()) {
            // The prefix is stripped and names joined by commas, giving text such as "A,D,B,C".
            b.append(b.length() == 0 ? "" : ",").append(r.getName().substring(P.length()));
        }
        return b.toString();
    }

    /** Every rule of the table stands at its list position. */
    private static void assertNoIndexGaps() throws Exception {
        RoutingRule[] all = RROperations.loadAll().list();
        for (int i = 0; i < all.length; i++) {
            // Indices must run 0, 1, 2 and so on with no gaps; a failure is reported with the
            // rule's name.
            assertEquals(i, all[i].getIndex(), all[i].getName());
        }
    }

    private static void assertRefused(Class<? extends Exception> type, int minor, Executable job) {
        Exception e = assertThrows(type, job);
        // assertThrows also accepts subclasses, so the exact class is checked as well to tell a
        // stale-list refusal from other routing errors.
        assertEquals(type, e.getClass());
        // The message must be the client text for category 5 with the given minor code.
        assertEquals(SystemLog2.clientFormat(5, minor), e.getMessage());
    }

    private static int count(String sql, String arg) throws Exception {
        Connection conn = Datastore.getConnection();
        try (PreparedStatement s = conn.prepareStatement(sql)) {
            s.setString(1, arg);
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        } finally {
            // The connection goes back to the pool even when the query fails.
            Datastore.releaseConnection(conn);
        }
    }

    private static void update(String sql, String... args) throws Exception {
        Connection conn = Datastore.getConnection();
        try (PreparedStatement s = conn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                s.setString(i + 1, args[i]);
            }
            s.executeUpdate();
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    @Test
    void addsAtIndexAndAtEndAndAppendsOnStaleList() throws Exception {
        addAtEnd("A", "B", "C");
        RoutingRule d = rule("D");
        // Giving D the index of B inserts D before B.
        d.setIndex(mine().get(1).getIndex());
        // The ID returned by add becomes the new LAST_CHANGE_ID and is stored on the rule, along
        // with the current user.
        String cid = RROperations.add(d, RROperations.getLastChangeId());
        assertEquals("A,D,B,C", names());
        assertEquals(cid, RROperations.LAST_CHANGE_ID);
        RoutingRule stored = mine().get(1);
        assertEquals(cid, stored.getLastChangeID());
        assertEquals("rrtester", stored.getLastChangeUser());

        RoutingRule e = rule("E");
        e.setIndex(mine().get(0).getIndex());
        // With a stale list, the add to index of A is refused, but the rule is still appended at
        // the end.
        assertRefused(StaleRuleListException.class, 4138, () -> RROperations.add(e, OLD_ID));
        assertEquals("A,D,B,C,E", names());
    }

    @Test
    void updatesRuleAndStatusAgainstTheRulesOwnChangeId() throws Exception {
        addAtEnd("A", "B", "C");
        // Two separate loads give two copies of each rule holding the same change ID.
        List<RoutingRule> first = mine();
        List<RoutingRule> second = mine();

        RoutingRule a = first.get(0);
        a.setDescription("changed");
        // update is checked against the rule's own change ID. The first copy succeeds and its new
        // change ID is stored; the second copy still has the old one and is refused without
        // writing.
        assertTrue(RROperations.update(a));
        assertEquals("changed", mine().get(0).getDescription());
        assertEquals(a.getLastChangeID(), mine().get(0).getLastChangeID());
        assertThrows(RoutingException.class, () -> RROperations.update(second.get(0)));
        assertEquals("changed", mine().get(0).getDescription());

        RoutingRule c = first.get(2);
        c.setDisabled(true);
        c.setDescription("not written by updateStatus");
        // updateStatus writes only the disabled flag, so the changed description is not stored.
        assertTrue(RROperations.updateStatus(c));
        assertTrue(mine().get(2).isDisabled());
        assertEquals("rule C", mine().get(2).getDescription());
        second.get(2).setDisabled(false);
        // The status update from the stale copy is refused as well, and the rule stays disabled.
        assertThrows(RoutingException.class, () -> RROperations.updateStatus(second.get(2)));
        assertTrue(mine().get(2).isDisabled());
    }

    @Test
    void deletesRulesWithTheirEventsAndClosesIndexGaps() throws Exception {
        String[] ids = addAtEnd("A", "B", "C", "D", "E");
        ActivityLogEntry ev = new ActivityLogEntry(2, "Routing", "rule event", null);
        // B gets a log entry, and a DLS rule links to both B and C, so deleting B has dependent
        // rows to clear.
        ev.setRelatedRuleID(ids[1]);
        assertEquals(1, EventOperations.log(ev));
        String dls = Counter.next();
        update("INSERT INTO DLSRule (RuleID, RuleName) VALUES (?, ?)", dls, P + "dls");
        update("INSERT INTO DLSRuleProcessingRule (RuleID, ProcessingRuleID) VALUES (?, ?)", dls, ids[1]);
        update("INSERT INTO DLSRuleProcessingRule (RuleID, ProcessingRuleID) VALUES (?, ?)", dls, ids[2]);

        // The IDs are passed out of index order; D and B go, and the index gaps they leave are
        // closed.
        RROperations.delete(new String[] { ids[3], ids[1] }, RROperations.getLastChangeId());
        int left = count("SELECT COUNT(*) FROM DLSRuleProcessingRule WHERE RuleID = ?", dls);
        // The DLS rule is removed before the assertions, so a failure does not leave it behind.
        update("DELETE FROM DLSRule WHERE RuleID = ?", dls);
        // Only C's link remains, and B's log entries are gone.
        assertEquals(1, left);
        assertEquals("A,C,E", names());
        assertNoIndexGaps();
        assertEquals(0, count("SELECT COUNT(*) FROM ActivityLog WHERE RelatedRuleID = ?", ids[1]));

        assertRefused(StaleRuleListException.class, 4146,
                () -> RROperations.delete(new String[] { ids[0] }, OLD_ID));
        // A list naming B, which is already deleted, is refused with the same code even under the
        // current change ID.
        assertRefused(StaleRuleListException.class, 4146,
                () -> RROperations.delete(new String[] { ids[0], ids[1] }, RROperations.getLastChangeId()));
        assertEquals("A,C,E", names());
    }

    @Test
    void movesContiguousBlocksAndRefusesNoOpAndGaps() throws Exception {
        String[] ids = addAtEnd("A", "B", "C", "D");
        // a is the index of A; the targets below count from it.
        int a = mine().get(0).getIndex();
        // C and D move as a block to A's place: "C,D,A,B".
        RROperations.move(new String[] { ids[2], ids[3] }, a, RROperations.getLastChangeId());
        assertEquals("C,D,A,B", names());
        // The nested-array form moves C to a + 4, one past the last of this run's four rules:
        // "D,A,B,C".
        RROperations.move(new String[][] { { ids[2] } }, a + 4, RROperations.getLastChangeId());
        assertEquals("D,A,B,C", names());
        assertNoIndexGaps();

        // D and A stand next to each other at a and a + 1, and moving them to a + 1 is refused
        // with 4151.
        assertRefused(RoutingException.class, 4151,
                () -> RROperations.move(new String[] { ids[3], ids[0] }, a + 1, RROperations.getLastChangeId()));
        // D and B have A between them, so they are not a block; refused with 4152.
        assertRefused(RoutingException.class, 4152,
                () -> RROperations.move(new String[] { ids[3], ids[1] }, a + 4, RROperations.getLastChangeId()));
        assertRefused(StaleRuleListException.class, 4150,
                () -> RROperations.move(new String[] { ids[2] }, a, OLD_ID));
        // None of the refused moves changed the order.
        assertEquals("D,A,B,C", names());
    }

    @Test
    void savesWholeListWithActivityLogEntry() throws Exception {
        RoutingRuleList list = RROperations.loadAll();
        for (String n : new String[] { "A", "B", "C" }) {
            RoutingRule r = rule(n);
            // The new rules need their IDs set here, since they are saved through the whole list
            // and not through add.
            r.setID(Counter.next());
            list.add(r);
        }
        int size = list.size();
        // saveAll returns the number of rules written, which is the whole list, not just the three
        // new ones.
        assertEquals(size, RROperations.saveAll(list));
        assertEquals("A,B,C", names());
        // The new rules take the last three positions: size - 3 onward.
        assertEquals(size - 3, mine().get(0).getIndex());
        assertNoIndexGaps();
        assertEquals(RROperations.LAST_CHANGE_ID, RROperations.getLastChangeId());
        // The save is logged with the list size in its full message.
        assertTrue(count("SELECT COUNT(*) FROM ActivityLog WHERE FullMessage = ?",
                SystemLog2.serverFormat(0, 2087, Integer.valueOf(size))) > 0);
    }

    @Test
    void loadsRulesAndReloadsWhenAnotherWriterChangedTheList() throws Exception {
        String pid = Counter.next(), noPartner = Counter.next();
        update("INSERT INTO Partner (PartnerID, CorporationName, OrgUnitName, Status) VALUES (?, ?, 'Unit', 'Active')",
                pid, P + "Corp");
        try {
            for (String n : new String[] { "A", "B", "C" }) {
                RoutingRule r = rule(n);
                // pid belongs to a real partner, while noPartner has no Partner row.
                r.setSender(new String[] { pid, noPartner });
                RoutingRuleStore.add(r, RoutingRuleStore.getLastChangeId());
            }
        } finally {
            // The partner row goes away once the rules are stored.
            update("DELETE FROM Partner WHERE PartnerID = ?", pid);
        }
        RoutingRule b = RoutingRuleStore.getRuleByName(P + "B");
        assertSame(b, RoutingRuleStore.getRule(b.getID()));
        assertEquals("rule B", b.getDescription());
        // The known sender shows as "Corp - Unit", made from the partner's corporation and unit
        // names; the unknown one shows as null.
        assertArrayEquals(new String[] { P + "Corp - Unit", null }, b.getSenderDisplayName());

        // another node appends a rule: this node's change ID stays behind
        String seen = RROperations.LAST_CHANGE_ID;
        RoutingRule d = rule("D");
        // Adding D and then putting the old change ID back imitates another node's write, so the
        // store does not hold D yet.
        RROperations.add(d, seen);
        RROperations.LAST_CHANGE_ID = seen;
        assertNull(RoutingRuleStore.getRule(d.getID()));

        // getMetaDataList sees the change ID has moved and reloads, after which D is found and the
        // returned ID differs from seen.
        IData md = RROperations.getMetaDataList();
        assertNotNull(RoutingRuleStore.getRule(d.getID()));
        assertNotEquals(seen, ValuesEmulator.getString(md, "lastChangeId"));
        RoutingRuleMetaDataList meta = (RoutingRuleMetaDataList) ValuesEmulator.get(md, "metaDataList");
        assertTrue(meta.stream().anyMatch(x -> d.getID().equals(ValuesEmulator.getString(x, "ID"))));
        assertTrue(RoutingRuleStore.getRule(d.getID()).getIndex() <= RROperations.getMaxRuleIndex());

        RROperations.LAST_CHANGE_ID = seen;
        // After the ID is reset again, the store still returns the ID from the metadata call, not
        // the reset static value.
        assertEquals(ValuesEmulator.getString(md, "lastChangeId"), RoutingRuleStore.getLastChangeId());
    }

    @Test
    void searchesRulesByName() throws Exception {
        String[] ids = addAtEnd("Beta", "Alpha", "Gamma");
        // Search results are sorted by name, so Alpha comes first though it was added second.
        RoutingRule[] found = RROperations.simpleRuleNameSearch(P + "*").list();
        assertEquals(3, found.length);
        assertEquals(P + "Alpha", found[0].getName());
        assertEquals(ids[1], found[0].getID());
        assertEquals(1, RROperations.simpleRuleNameSearch(P + "G*").size());
        // _ is not treated as a single-character wildcard, so "_lpha" finds nothing.
        assertEquals(0, RROperations.simpleRuleNameSearch(P + "_lpha").size());

        // queryByName returns IDs in index order, which here is the order of adding.
        assertEquals(List.of(ids), RROperations.queryByName(P + "*"));
        assertEquals(List.of(ids[1]), RROperations.queryByName(P + "Alpha"));
        // A blank pattern returns a list that includes all of this run's rules.
        assertTrue(RROperations.queryByName(" ").containsAll(List.of(ids)));
    }

    @Test
    void queriesByNameOnlyTheRulesOfTheUsersRoles() throws Exception {
        String[] ids = addAtEnd("Beta", "Alpha", "Gamma");
        String in = Counter.next();
        String ex = Counter.next();
        update("INSERT INTO DLSRule (RuleID, RuleName) VALUES (?, ?)", in, P + "in");
        // One DLS rule lists Gamma for its role; the other, with ExcludeProcessingRules set, lists
        // Alpha for its role.
        update("INSERT INTO DLSRule (RuleID, RuleName, ExcludeProcessingRules) VALUES (?, ?, TRUE)", ex, P + "ex");
        try {
            update("INSERT INTO DLSRuleRole (RuleRoleID, RuleID, RoleName) VALUES (?, ?, ?)", Counter.next(), in, P + "in");
            update("INSERT INTO DLSRuleRole (RuleRoleID, RuleID, RoleName) VALUES (?, ?, ?)", Counter.next(), ex, P + "ex");
            update("INSERT INTO DLSRuleProcessingRule (RuleID, ProcessingRuleID) VALUES (?, ?)", in, ids[2]);
            update("INSERT INTO DLSRuleProcessingRule (RuleID, ProcessingRuleID) VALUES (?, ?)", ex, ids[1]);

            InvokeState.setCurrentUser(UserManager.addUser(P + "u1", P + "ex"));
            // The ex role alone hides Alpha, leaving Beta and Gamma.
            assertEquals(List.of(ids[0], ids[2]), RROperations.queryByName(P + "*"));
            InvokeState.setCurrentUser(UserManager.addUser(P + "u2", P + "ex", P + "in"));
            // With both roles, only Gamma remains: the rule included by the in role.
            assertEquals(List.of(ids[2]), RROperations.queryByName(P + "*"));
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            // Administrator sees all three rules in index order.
            assertEquals(List.of(ids), RROperations.queryByName(P + "*"));
        } finally {
            update("DELETE FROM DLSRule WHERE RuleID IN (?, ?)", in, ex);
        }
    }
}
