/*
 * Routes documents submitted through wm.tn:submit against four rules stored in the shared rule
 * table, and checks the stored status, the polling queue, mail, delivery jobs and activity log.
 * setUp registers the mail, routing and profile services and six test.route services, two delivery
 * services, a verifying document type and the profile-validation type, then adds rules A
 * (disabled), B, C and V with indexes in that order. submit leaves its output in out and returns
 * the rule name, while the test services record their pipelines in seen under
 * "service:documentId". tearDown stops the job manager, then deletes this run's rules, rows and
 * leftover mail.
 */
package com.wm.app.tn.route;

import com.wm.app.b2b.server.HostServicesMail;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.*;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.Corporation;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileServices;
import com.wm.app.tn.profile.ValidationWrapper;
import com.wm.data.*;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import static com.wm.app.tn.TestHome.await;
import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;

/** Documents submitted through wm.tn:submit and routed by rules of the rule table through RoutingActions. */
class RouterTest {
    /**
     * run is the counter value from position 11 on; S and S2 are senders and R is the receiver of
     * every doc built here.
     */
    static final String run = Counter.next().substring(11), S = Counter.next(), S2 = Counter.next(), R = Counter.next();
    static final String PROFVAL = ValidationWrapper.DOCTYPE_ID_STDPROF, PARTNER = Counter.next();
    static final List<String> rules = new ArrayList<>();
    /**
     * Concurrent because reliable and delivery services run on job manager threads.
     */
    static final Map<String, IData> seen = new ConcurrentHashMap<>();
    static BizDocType type;
    static IData out;

    @BeforeAll
    static void setUp() throws Exception {
        TestHome.start();
        System.setProperty("tn.jm.serverId", "rt-" + run);
        System.setProperty("watt.server.smtpServer", "mail.test");
        HostServicesMail.register();
        RoutingServices.register();
        ProfileServices.register();
        Service.register("test.route:sync", p -> {
            // A document with ID "loop" makes the sync service submit a nested document while the
            // outer one is still being routed.
            if (seen(p, "sync").equals("loop"))
                submit(doc(S, "inner"));
            return p;
        });
        Service.register("test.route:reliable", p -> { seen(p, "reliable"); return p; });
        Service.register("test.route:deliver", p -> { seen(p, "deliver"); return p; });
        Service.register("test.route:refuse", p -> { throw new ServiceException("refused"); });
        Service.register("test.route:verify", p -> {
            // Aborts verification of the document "abort" with system status ABORTED and user
            // status HALTED-run, so no rule runs for it.
            if (doc(p).getDocumentId().equals("abort"))
                throw new RoutingAbortedException("stop", "ABORTED", "HALTED-" + run, true);
            return p;
        });
        // Adds one error to the pipeline; rule V runs it for the profile-validation type.
        Service.register("test.route:validator", p -> { ValuesEmulator.put(p, "errors", new String[] { "name too short" }); return p; });
        DeliveryOperations.changeService(new DeliveryService("rt-" + run, "test.route", "deliver"), 1); // insert
        // A second delivery service whose target always throws, used by the retry test.
        DeliveryOperations.changeService(new DeliveryService("rt-refuse-" + run, "test.route", "refuse"), 1);
        // The job manager runs no job until the server runs.
        Server.setRunning(true);
        JobMgr.init().changeSweepTime(1);

        type = new BizDocType();
        type.setId(Counter.next());
        type.setName("rt-" + run);
        type.getPreRoutingFlags().setPersistOption("content, attributes, activity");
        type.setVerificationService("test.route:verify");
        BizDocTypeStore.insert(type, null);
        // PROFVAL is a fixed ID shared with ValidationWrapper, so any row left with that ID is
        // removed before the insert.
        query("DELETE FROM BizDocType WHERE TypeID = ?", PROFVAL);
        BizDocType profval = new BizDocType();
        profval.setId(PROFVAL);
        profval.setName("PROFVAL-" + run);
        BizDocTypeStore.insert(profval, null);

        // A and B match sender S, B also receiver R, C any sender, and all three this run's type;
        // V matches only the profile-validation type. With A disabled, a doc from S to R goes to B
        // and one from S2 to C.
        RoutingRule a = rule("A", new String[] { S }, null, "test.route:sync", null), b = rule("B", new String[] { S }, new String[] { R },
                "test.route:sync", null), c = rule("C", null, null, "test.route:reliable", "reliable"), v = rule("V", null, null, "test.route:validator", null);
        a.setDisabled(true);
        IData greeting = IDataFactory.create();
        ValuesEmulator.put(greeting, "greeting", "hi");
        // The rule's service input adds greeting=hi to the pipeline that sync receives and that
        // the alert templates read.
        b.setServiceInput(greeting);
        b.setSendTo("Queue for polling");
        b.setIntendedUserStatus("SEEN-" + run);
        b.setAlertPartner("ops-" + run + "@example.test");
        // %rule/Name% and %greeting% are filled from the pipeline, giving "Routed by B-run" and
        // "Doc hi".
        b.setAlertSubject("Routed by %rule/Name%");
        b.setAlertMessage("Doc %greeting%");
        c.setSendTo("rt-" + run);
        v.setMessageType(new String[] { PROFVAL });
        for (RoutingRule r : new RoutingRule[] { a, b, c, v }) {
            // Each rule's index is its position, and add takes the table's last change ID.
            r.setIndex(rules.size());
            RoutingRuleStore.add(r, RoutingRuleStore.getLastChangeId());
            rules.add(r.getID());
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        JobMgr.getJobMgr().shutdown(true);
        RROperations.delete(rules.toArray(new String[0]), RROperations.getLastChangeId());
        RoutingRuleStore.load();
        // Each string carries table and column, e.g. "DELETE FROM BizDocPoll WHERE DocID IN
        // (SELECT ...)".
        for (String t : new String[] { "BizDocPoll WHERE DocID", "ActivityLog WHERE RelatedDocID" })
            query("DELETE FROM " + t + " IN (SELECT DocID FROM BizDoc WHERE DocTypeID = ?)", type.getId());
        query("DELETE FROM BizDoc WHERE DocTypeID = ?", type.getId());
        query("DELETE FROM DeliveryJob WHERE ServerID = ?", "rt-" + run);
        DeliveryOperations.changeService("rt-" + run, 0); // delete
        DeliveryOperations.changeService("rt-refuse-" + run, 0);
        query("DELETE FROM BizDocUserStatus WHERE Status LIKE ?", "%-" + run);
        query("DELETE FROM BizDocType WHERE TypeID IN (?, ?)", type.getId(), PROFVAL);
        query("DELETE FROM Partner WHERE PartnerID = ?", PARTNER);
        // Removes any alert mail of this run that a test left unread.
        mail("ops-" + run);
    }

    static RoutingRule rule(String name, String[] senders, String[] receivers, String svc, String how) {
        RoutingRule r = new RoutingRule();
        r.setName(name + "-" + run);
        r.setSender(senders);
        r.setReceiver(receivers);
        r.setMessageType(new String[] { type.getId() });
        r.setServiceName(svc);
        r.setServiceInvokeType(how);
        return r;
    }

    /**
     * An envelope of this run's type from the given sender to R, with an XML part carrying the
     * document ID.
     */
    static BizDocEnvelope doc(String sender, String docId) {
        BizDocEnvelope d = type.newEnvelope();
        d.setSenderId(sender);
        d.setReceiverId(R);
        d.setDocumentId(docId);
        d.addContentPart("xmldata", "text/xml", ("<po id='" + docId + "'/>").getBytes(), 0);
        return d;
    }

    static BizDocEnvelope doc(IData pipe) {
        return (BizDocEnvelope) ValuesEmulator.get(pipe, "bizdoc");
    }

    /** Keeps the pipeline a test service got; returns the document ID. */
    static String seen(IData pipe, String svc) {
        seen.put(svc + ":" + doc(pipe).getDocumentId(), pipe);
        return doc(pipe).getDocumentId();
    }

    /** The name of the rule that routed the document, or null; the output goes to out. */
    static String submit(BizDocEnvelope d) throws Exception {
        out = IDataFactory.create();
        ValuesEmulator.put(out, "bizdoc", d);
        // The routing rule that handled the document is returned in the output pipeline under
        // "rule".
        RoutingRule r = (RoutingRule) ValuesEmulator.get(Service.doInvoke("wm.tn", "submit", out), "rule");
        return r == null ? null : r.getName();
    }

    static BizDocEnvelope stored(BizDocEnvelope d) throws Exception {
        return BizDocStore.getDocument(d.getInternalId(), false);
    }

    /** The last mail written to the address, deleting all written to it. */
    static String mail(String to) throws Exception {
        String text = null;
        // Files are checked in listing order; each match replaces text and is deleted, so null
        // means no mail and only the last match is returned.
        for (File f : new File(TestHome.HOME, "logs/mail").listFiles()) {
            String t = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (t.contains("To: " + to)) {
                text = t;
                f.delete();
            }
        }
        return text;
    }

    @Test
    void twoDocumentsAreRoutedByTheirRules() throws Exception {
        BizDocEnvelope d1 = doc(S, "po-1");
        // A is disabled, so B routes the first document.
        assertEquals("B-" + run, submit(d1));
        assertEquals("DONE", stored(d1).getSystemStatus());
        assertEquals("SEEN-" + run, stored(d1).getUserStatus());
        assertEquals("hi", ValuesEmulator.getString(seen.get("sync:po-1"), "greeting"));
        // The sync service gets the very envelope that was submitted.
        assertSame(d1, doc(seen.get("sync:po-1")));
        // B's "Queue for polling" leaves a QUEUED row in the polling table.
        assertEquals("QUEUED", query("SELECT PollStatus FROM BizDocPoll WHERE DocID = ?", d1.getInternalId()));
        String text = mail("ops-" + run);
        // The mail file starts with the SMTP host set in setUp.
        assertTrue(text.startsWith("X-Mailhost: mail.test\n"), text);
        assertTrue(text.contains("Subject: Routed by B-" + run + "\n\nDoc hi"), text);

        BizDocEnvelope d2 = doc(S2, "po-2");
        // From S2 only C matches, and its reliable invoke runs as a job; out holds its taskId and
        // the deliveryId of the delivery to rt-run.
        assertEquals("C-" + run, submit(d2));
        assertNotNull(JobMgr.getJobMgr().getJobOutput(ValuesEmulator.getString(out, "taskId"), 20000));
        String delivery = ValuesEmulator.getString(out, "deliveryId");
        assertNotNull(JobMgr.getJobMgr().getJobOutput(delivery, 20000));
        // Status and service name are concatenated in one column so one query checks both.
        assertEquals("DONE rt-" + run, query("SELECT JobStatus || ' ' || ServiceName FROM DeliveryJob WHERE JobID = ?", delivery));
        assertEquals(d2.getInternalId(), doc(seen.get("reliable:po-2")).getInternalId());
        assertEquals(d2.getInternalId(), doc(seen.get("deliver:po-2")).getInternalId());
        assertEquals("DONE", stored(d2).getSystemStatus());
    }

    @Test
    void aDeliveryServiceThatThrowsIsRetriedThroughDeliverUntilItFails() throws Exception {
        BizDocEnvelope d = doc(S2, "po-refused");
        // Stored directly as NEW instead of submitted, then handed to wm.tn.delivery:deliver.
        d.setInternalId(Counter.next());
        d.setSystemStatus("NEW");
        BizDocStore.insertDocument(d, true);
        // With maxRetries 2 and ttw 0, the refused job ends FAILED with Retries 3; both properties
        // are cleared in finally.
        System.setProperty("tn.task.maxRetries", "2");
        System.setProperty("tn.task.ttw", "0");
        IData in = IDataFactory.create();
        ValuesEmulator.put(in, "serviceName", "rt-refuse-" + run);
        ValuesEmulator.put(in, "bizdoc", d);
        try {
            String id = ValuesEmulator.getString(Service.doInvoke("wm.tn.delivery", "deliver", in), "deliveryId");
            await(() -> "FAILED".equals(query("SELECT JobStatus FROM DeliveryJob WHERE JobID = ?", id)));
            assertEquals("3", query("SELECT Retries FROM DeliveryJob WHERE JobID = ?", id));
            assertEquals("rt-refuse-" + run, query("SELECT ServiceName FROM DeliveryJob WHERE JobID = ?", id));
            // The thrown exception's message is kept as the transport status message.
            assertEquals("refused", query("SELECT TransportStatusMessage FROM DeliveryJob WHERE JobID = ?", id));
        } finally {
            System.clearProperty("tn.task.maxRetries");
            System.clearProperty("tn.task.ttw");
        }
    }

    @Test
    void aJobLeftPendingAtShutdownRunsForItsDocumentAtTheNextStart() throws Exception {
        Server.setRunning(false); // the job manager runs no job until the server runs
        BizDocEnvelope d = doc(S2, "po-restart");
        // Routing still picks C and queues its job, but the job cannot run yet.
        assertEquals("C-" + run, submit(d));
        String task = ValuesEmulator.getString(out, "taskId");
        // Shutting down while the job is pending leaves its row PENDING.
        JobMgr.getJobMgr().shutdown(true);
        assertEquals("PENDING", query("SELECT JobStatus FROM DeliveryJob WHERE JobID = ?", task));
        Server.setRunning(true);
        // A new job manager picks up the pending job and runs it once the server runs again.
        JobMgr.init().changeSweepTime(1);
        await(() -> "DONE".equals(query("SELECT JobStatus FROM DeliveryJob WHERE JobID = ?", task)));
        assertEquals(d.getInternalId(), doc(seen.get("reliable:po-restart")).getInternalId());
        // Exactly one activity entry for the document carries the message SystemLog2 formats for
        // this run.
        assertEquals("1", query("SELECT COUNT(*) FROM ActivityLog WHERE RelatedDocID = ? AND BriefMessage = ?", d.getInternalId(),
                SystemLog2.serverFormat(5, 4009, "test.route:reliable")), "the run is logged for its document");
    }

    @Test
    void noMatchingRuleARecursionAndAnAbort() throws Exception {
        BizDocType other = new BizDocType();
        other.setId(Counter.next());
        BizDocEnvelope stray = other.newEnvelope();
        stray.setSenderId(S);
        stray.setReceiverId(R);
        // none of this run's rules; a rule of another test sharing the table may match anything
        String by = submit(stray);
        assertFalse(by != null && by.endsWith(run), by);

        BizDocEnvelope loop = doc(S, "loop");
        // The nested submit never reaches sync, and the outer document ends DONE W/ ERRORS with a
        // processing error naming rule B.
        submit(loop);
        assertNull(seen.get("sync:inner"));
        assertEquals("DONE W/ ERRORS", stored(loop).getSystemStatus());
        assertTrue(loop.getErrorSet().getErrors("Processing")[0].getFullMessage().contains("B-" + run));

        BizDocEnvelope abort = doc(S, "abort");
        // Verification throws before routing, so sync never sees the document and one Verification
        // entry of type 0 is logged for it.
        submit(abort);
        assertEquals("ABORTED", stored(abort).getSystemStatus());
        assertEquals("HALTED-" + run, stored(abort).getUserStatus());
        assertNull(seen.get("sync:abort"));
        assertEquals("1", query("SELECT COUNT(*) FROM ActivityLog WHERE RelatedDocID = ? AND EntryClass = 'Verification' AND EntryType = 0",
                abort.getInternalId()));
    }

    @Test
    void aProfileIsCheckedByTheValidatorThroughSubmit() throws Exception {
        Profile p = new Profile();
        p.setCorporation(new Corporation());
        p.getCorporation().setPartnerID(PARTNER);
        p.getCorporation().setCorporationName("Val " + run);
        Connection c = Datastore.getConnection();
        try {
            // The profile has only a corporation; it is stored as PARTNER and deleted in tearDown.
            ProfileInsertOps.insertProfile(c, p);
        } finally {
            Datastore.releaseConnection(c);
        }
        // The result holds the store's own client-formatted message, then the error that rule V's
        // validator added.
        assertArrayEquals(new String[] { SystemLog2.clientFormat(3, 4099, "Active", ":"), "name too short" },
                ValidationWrapper.validateProfile(PARTNER));
    }
}
