/*
 * Tests TPA storage and lookup against a live database, covering adding, reading, updating, status
 * and control-number changes, record locks, queries and import. Each test instance makes two
 * partners with fresh IDs in the set-up, builds TPAs between them through the tpa helper, and
 * removes every row it made in the clean-up. Agreement IDs and template names all begin with the
 * instance's prefix P, so the clean-up deletes by prefix. The import test switches on cloud mode
 * through a system property, and the clean-up clears that property again.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAException;
import com.wm.app.tn.tpa.TPALock;
import com.wm.app.tn.tpa.TPATemplateDef;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The TPA jobs against PostgreSQL. Each test makes two partners and TPAs between them (agreement IDs start with a
 * prefix of this run) and deletes them.
 */
public class TPAOpsTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * prefix from eight characters of a fresh counter value and its own two partner IDs.
     */
    private final String P = "tpat" + Counter.next().substring(11, 19) + "-";
    private final String a = Counter.next(), b = Counter.next();

    @BeforeEach
    void start() throws Exception {
        TestHome.start();
        // Partner a has an org unit and partner b has none, which gives the two display-name forms
        // checked later: "Acme - Sales" and "Beta".
        query("INSERT INTO Partner (PartnerID, CorporationName, OrgUnitName, Status) VALUES (?, 'Acme', 'Sales', 'Active')", a);
        query("INSERT INTO Partner (PartnerID, CorporationName, Status) VALUES (?, 'Beta', 'Active')", b);
    }

    @AfterEach
    void cleanUp() throws Exception {
        // Only importNewOrForcedWithTemplateReference sets this property, and clearing it here
        // keeps cloud mode out of the tests that follow.
        System.clearProperty("tn.install.cloud.mode");
        query("DELETE FROM TPA WHERE AgreementID LIKE ?", P + "%");
        query("DELETE FROM TPATemplate WHERE TemplateName LIKE ?", P + "%");
        query("DELETE FROM Partner WHERE PartnerID IN (?, ?)", a, b);
    }

    /**
     * Builds an unsaved TPA from sender s to receiver r under the prefixed agreement name, with
     * status proposed, control number 5, data x = v1 and both timestamps a minute in the past; it
     * sets no description and no TPA ID.
     */
    private TPA tpa(String s, String r, String agreement) {
        TPA t = new TPA();
        t.setSenderID(s);
        t.setReceiverID(r);
        t.setAgreementID(P + agreement);
        t.setCreated(now(-60000));
        t.setLastModified(now(-60000));
        t.setControlNumber("5");
        t.setStatus("proposed");
        t.setExportService("tpa.test:export");
        t.setTPAData(data("v1"));
        return t;
    }

    private static String now(long plus) {
        return new Timestamp(System.currentTimeMillis() + plus).toString();
    }

    private void add(String agreement) throws Exception {
        // Every TPA helper call made by add uses the same agreement name, so each agreement exists
        // in both directions, a to b and b to a.
        TPAOps.addTPA(tpa(a, b, agreement));
        TPAOps.addTPA(tpa(b, a, agreement));
    }

    private static IData data(String v) {
        IData d = IDataFactory.create();
        ValuesEmulator.put(d, "x", v);
        return d;
    }

    private static String x(TPA t) {
        return ValuesEmulator.getString(t.getTPAData(), "x");
    }

    /**
     * Asserts that the call throws TPAException and that the exception's errMsg is exactly the
     * text SystemLog2.clientFormat gives for message msg, so a different refusal with the same
     * exception type fails the test.
     */
    private static void assertRefused(int msg, Executable call) {
        TPAException e = assertThrows(TPAException.class, call);
        assertEquals(SystemLog2.clientFormat(3, msg), ValuesEmulator.getString(e.getIData(), "errMsg"));
    }

    /**
     * addTPA fills in the TPA ID of the object it is given, and the assertions compare that ID
     * with the ones read back.
     */
    @Test
    void createReadUpdateChangeStatusAndDelete() throws Exception {
        TPA ab = tpa(a, b, "one"), ba = tpa(b, a, "one");
        TPAOps.addTPA(ab);
        TPAOps.addTPA(ba);
        // A second TPA with the same sender, receiver and agreement is refused with message 6032,
        // even though ab and ba already share the agreement name in opposite directions.
        assertRefused(6032, () -> TPAOps.addTPA(tpa(a, b, "one")));
        TPA t = TPAOps.getTPA(a, b, P + "one");
        assertEquals(ab.getTPAID(), t.getTPAID());
        assertEquals("Acme - Sales", t.getSenderDisplayName());
        assertEquals("Beta", TPAOps.getTPAByID(ba.getTPAID()).getSenderDisplayName());

        // The update is built from a nearly empty TPA, and only the fields checked below are
        // asserted, so the test shows nothing about what happens to fields left unset.
        t = new TPA();
        t.setLastModified(now(0));
        t.setDescription("changed");
        t.setExportService("");
        TPAOps.updateTPA(a, b, P + "one", t);
        t = TPAOps.getTPA(a, b, P + "one");
        assertEquals("changed", t.getDescription());
        // An empty export service in the update is read back as null, not as an empty string.
        assertNull(t.getExportService());

        TPAOps.changeStatus(a, b, P + "one", "agreed");
        assertEquals("agreed", TPAOps.getTPA(a, b, P + "one").getStatus());
        // The array form of changeStatus updates TPAs by their IDs, not by sender, receiver and
        // agreement.
        TPAOps.changeStatus(new String[] { ab.getTPAID(), ba.getTPAID() }, "disabled");
        assertEquals("disabled", TPAOps.getTPAByID(ba.getTPAID()).getStatus());
        // a database error is passed on, not taken for a success
        assertThrows(SQLException.class, () -> TPAOps.changeStatus(a, b, P + "one", "x".repeat(100)));

        TPAOps.deleteTPA(a, b, P + "one");
        TPAOps.deleteTPAByID(ba.getTPAID());
        assertNull(TPAOps.getTPAByID(ba.getTPAID()));
        // Once the record is deleted, a second delete by the same keys is refused with message
        // 6033.
        assertRefused(6033, () -> TPAOps.deleteTPA(a, b, P + "one"));
    }

    /**
     * The a-to-b control number is set to 41, so the next number is 42. The b-to-a TPA still holds
     * the 5 from the tpa helper, so its next number is 6, which shows each direction keeps its own
     * counter.
     */
    @Test
    void controlNumbers() throws Exception {
        add("cn");
        TPAOps.updateControlNumber(a, b, P + "cn", "41");
        assertEquals("42", TPAOps.getNextControlNumber(a, b, P + "cn"));
        assertEquals("6", TPAOps.getNextControlNumber(b, a, P + "cn"));
        TPA t = new TPA();
        // getConNumAndTPAData fills the given TPA in place, and it sees the 42 that
        // getNextControlNumber stored.
        TPAOps.getConNumAndTPAData(a, b, P + "cn", t);
        assertEquals("42", t.getControlNumber());
        assertEquals("v1", x(t));

        // The lock-based update writes 7 while the record lock is held. The read after the release
        // shows the new value.
        TPALock lock = TPAOps.getTPALock(a, b, P + "cn");
        TPAOps.updateControlNumber(lock, "7");
        TPAOps.releaseTPALock(lock);
        assertEquals("7", TPAOps.getControlNumber(a, b, P + "cn"));

        // a bad number is refused and nothing of the change is kept
        TPAOps.getControlNumber(a, b, P + "cn", t, false);
        // t holds the last-modified time read just before, so an equal time after the refused
        // update shows that the record was not touched.
        assertRefused(6041, () -> TPAOps.updateControlNumber(a, b, P + "cn", "abc"));
        assertEquals(t.getLastModified(), TPAOps.getTPA(a, b, P + "cn").getLastModified());
        // An agreement that does not exist is refused with the same message 6033 as a TPA that was
        // deleted.
        assertRefused(6033, () -> TPAOps.getNextControlNumber(a, b, P + "none"));
    }

    /**
     * Replacing the data works while the TPA is proposed. After the update sets status agreed and
     * data status immutable, updateTPAData is refused with message 6036.
     */
    @Test
    void replaceDataUnlessAgreedAndImmutable() throws Exception {
        add("data");
        TPAOps.updateTPAData(a, b, P + "data", data("v2"));
        assertEquals("v2", x(TPAOps.getTPA(a, b, P + "data")));

        TPA t = new TPA();
        t.setLastModified(now(0));
        t.setStatus("agreed");
        t.setDataStatus("immutable");
        TPAOps.updateTPA(b, a, P + "data", t);
        assertRefused(6036, () -> TPAOps.updateTPAData(b, a, P + "data", data("v3")));

        // an agreed, immutable TPA is read without its record lock
        String id = TPAOps.getTPA(b, a, P + "data").getTPAID();
        // Another holder takes the record lock for 60 seconds. getTPAByID must still return within
        // 5 seconds, and it returns the untouched v1 data of the b-to-a TPA.
        DBLock held = new DBLock(id, 60000, "TPA Lock");
        held.aquire();
        try {
            assertEquals("v1", x(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> TPAOps.getTPAByID(id))));
        } finally {
            held.release();
        }
    }

    /**
     * A missing agreement gives a null lock. While the lock is held, changeStatus on another
     * thread is still unfinished after half a second, and it completes only after the lock is
     * released.
     */
    @Test
    void recordLockWaitsForReleaseOrExpiry() throws Exception {
        add("lock");
        assertNull(TPAOps.getTPALock(a, b, P + "none"));
        TPALock lock = TPAOps.getTPALock(a, b, P + "lock");
        CompletableFuture<Void> other = CompletableFuture.runAsync(() -> {
            try {
                TPAOps.changeStatus(a, b, P + "lock", "agreed");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Thread.sleep(500);
        assertFalse(other.isDone());
        TPAOps.releaseTPALock(lock);
        // A second release of a lock that is already released must not throw.
        TPAOps.releaseTPALock(lock);
        other.get(10, TimeUnit.SECONDS);
        assertEquals("agreed", TPAOps.getTPA(a, b, P + "lock").getStatus());

        // a lock not released is taken over once it has expired
        new DBLock(TPAOps.getTPA(b, a, P + "lock").getTPAID(), 300, "TPA Lock").aquire();
        // The 300 ms lock above is never released. getTPALock on the same record must still
        // succeed within 5 seconds, because the expired lock is taken over.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> TPAOps.releaseTPALock(TPAOps.getTPALock(b, a, P + "lock")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void queryAndSearch() throws Exception {
        add("q");
        String off = TPAOps.getTPA(b, a, P + "q").getTPAID();
        TPAOps.changeStatus(b, a, P + "q", "disabled");
        // With 1 as the second argument the results hold a single row. With 0 they also include
        // the disabled b-to-a TPA, which is found by its TpaID and Status columns.
        assertEquals(1, ((Vector<IData>) ValuesEmulator.get(TPAOps.query(new TPAQuery(), 1, 0, 0, 0, "q"), "results")).size());
        Vector<IData> rows = (Vector<IData>) ValuesEmulator.get(TPAOps.query(new TPAQuery(), 0, 0, 0, 0, "q"), "results");
        assertTrue(rows.stream().anyMatch(r -> off.equals(ValuesEmulator.getString(r, "TpaID"))
                && "disabled".equals(ValuesEmulator.getString(r, "Status"))));

        Vector<TPA> found = TPAOps.queryTPA(P + "*");
        assertEquals(Set.of("Acme - Sales", "Beta"), Set.of(found.get(0).getSenderDisplayName(), found.get(1).getSenderDisplayName()));
        // P.substring(4) drops the "tpat" part of the prefix, leaving the counter part and the
        // dash, and the keyword search finds both TPAs of this test by it.
        assertEquals(2, TPAOps.queryTPAKeyword(P.substring(4)).size());
        query("UPDATE Partner SET Status = 'Pending' WHERE PartnerID = ?", b);
        // Each of the two TPAs has partner b as sender or receiver, so making b Pending hides both
        // from queryTPA.
        assertEquals(0, TPAOps.queryTPA(P + "*").size());

        // getAllTPAs(true) includes the disabled TPA and getAllTPAs(false) leaves it out.
        assertTrue(Arrays.stream(TPAOps.getAllTPAs(true)).anyMatch(t -> t.getTPAID().equals(off)));
        assertFalse(Arrays.stream(TPAOps.getAllTPAs(false)).anyMatch(t -> t.getTPAID().equals(off)));
        assertTrue(TPAOps.getAllTPAsForExport().stream().anyMatch(t -> t.getAgreementID().equals(P + "q")));
        assertTrue(Arrays.asList(TPAOps.getAllTPAAgreementIDs()).contains(P + "q"));
    }

    @Test
    void importNewOrForcedWithTemplateReference() throws Exception {
        // A non-forced import of an agreement that already exists keeps the stored record: the
        // description set on the second import is not applied, and the description stays null.
        TPAOps.importTPA(tpa(a, b, "imp"), false);
        TPA again = tpa(a, b, "imp");
        again.setDescription("again");
        TPAOps.importTPA(again, false);
        assertNull(TPAOps.getTPA(a, b, P + "imp").getDescription());

        // a forced import from another server keeps the TPA's own ID; its status starts as proposed
        String id = TPAOps.getTPA(a, b, P + "imp").getTPAID();
        // Before the forced import, the status is set to agreed and the incoming object gets a new
        // ID and a null status. The assertions then show that the stored ID is kept, the
        // description is replaced and the status is reset to proposed.
        TPAOps.changeStatus(a, b, P + "imp", "agreed");
        again.setTPAID(Counter.next());
        again.setStatus(null);
        TPAOps.importTPA(again, true);
        TPA t = TPAOps.getTPA(a, b, P + "imp");
        assertEquals(id, t.getTPAID());
        assertEquals("again", t.getDescription());
        assertEquals("proposed", t.getStatus());

        // In cloud mode, a template given only by name and SYSTEM type is resolved to the saved
        // SYSTEM template's ID and recorded in TPATemplateReference for the imported TPA.
        System.setProperty("tn.install.cloud.mode", "true");
        TPATemplateDef sys = new TPATemplateDef();
        sys.setTemplateID(Counter.next());
        sys.setTemplateName(P + "EDI");
        sys.setType("SYSTEM");
        TPATemplateOps.saveTemplate(sys, false);
        TPA cloud = tpa(b, a, "imp");
        cloud.setTPATemplate(new TPATemplateDef());
        cloud.getTPATemplate().setTemplateName(P + "EDI");
        cloud.getTPATemplate().setType("SYSTEM");
        TPAOps.importTPA(cloud, false);
        String ref = "SELECT TemplateID FROM TPATemplateReference WHERE TpaID = ?";
        assertEquals(sys.getTemplateID(), query(ref, cloud.getTPAID()));
        TPA forced = tpa(b, a, "imp");
        forced.setTPATemplate(new TPATemplateDef());
        forced.getTPATemplate().setTemplateID(Counter.next());
        TPAOps.importTPA(forced, true);
        // The forced import targets the same b-to-a record, so the reference row of cloud's TPA ID
        // now holds the template ID given on the forced TPA.
        assertEquals(forced.getTPATemplate().getTemplateID(), query(ref, cloud.getTPAID()));
    }
}
