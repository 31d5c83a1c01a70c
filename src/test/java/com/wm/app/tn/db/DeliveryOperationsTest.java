/*
 * Integration tests for DeliveryOperations on the shared database. They cover storing delivery
 * services with their passwords kept under PasswordHelper handles, and inserting, reading,
 * updating, moving, reassigning and deleting delivery jobs in both the live and archive tables.
 * Every job this class makes has a server ID that starts with SERVER; each test adds its own
 * suffix, so tests don't see each other's jobs. clean() then removes all of them from both tables
 * with one LIKE pattern. The job helper inserts a RoutingJob with the given status and a queue
 * named after its server; the move and reassign tests rely on that queue name.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.delivery.RoutingJob;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Hashtable;
import java.util.List;

import static com.wm.app.tn.TestHome.await;
import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DeliveryOperationsTest {
    /**
     * A Counter value goes into this prefix, which the LIKE patterns in clean match;
     * changeServer's target server + "x" still starts with it.
     */
    static final String SERVER = "do-" + Counter.next();

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
    }

    @AfterAll
    static void clean() throws Exception {
        query("DELETE FROM DeliveryJob WHERE ServerID LIKE '" + SERVER + "%'");
        query("DELETE FROM ARCHIVE_DeliveryJob WHERE ServerID LIKE '" + SERVER + "%'");
    }

    static RoutingJob job(String server, String status) throws Exception {
        IData in = IDataFactory.create();
        ValuesEmulator.put(in, "TNservice", "test.delivery:ok");
        ValuesEmulator.put(in, "invokeType", "reliable");
        ValuesEmulator.put(in, "serviceInput", IDataFactory.create());
        RoutingJob job = new RoutingJob(Counter.next(), server,
                new DeliveryService("Async Route", "wm.tn.route", "invokeWrapper"), in, 60000, 3, 2);
        // The status is given as its message text and turned into the stored code by codeForMsg.
        job.setStatus(GuaranteedJob.codeForMsg(status));
        job.setQueueName("q-" + server);
        job.setInvokeAsUser("Administrator");
        // Each test's jobs start from a successful insert; the retry limit 3 set here is read back
        // in jobsAreStoredReadAndMoved.
        assertTrue(DeliveryOperations.changeJob(server, job, DeliveryOperations.OP_INSERT));
        return job;
    }

    @Test
    void servicesKeepTheirPasswordsUnderHandles() throws Exception {
        String name = "svc-" + Counter.next();
        DeliveryService svc = new DeliveryService(name, "http://host/in", "bob", "secret", "test.delivery", "ok");
        assertTrue(DeliveryOperations.changeService(svc, DeliveryOperations.OP_INSERT));
        // The handle is derived from the service name alone, so it can be built again without
        // reading the row.
        String handle = PasswordHelper.createDeliveryServiceHandle(name);
        // The table holds only the literal "HANDLE"; the real password is fetched through
        // PasswordHelper.
        assertEquals("HANDLE", query("SELECT RemotePassword FROM DeliveryService WHERE ServiceName = '" + name + "'"));
        assertEquals("secret", PasswordHelper.retrievePassword(handle));

        svc = new DeliveryService(name, "http://host/in2", "bob", "secret2", "test.delivery", "ok");
        svc.setScheduledDelivery(true);
        assertTrue(DeliveryOperations.changeService(svc, DeliveryOperations.OP_UPDATE));
        Hashtable cache = new Hashtable();
        // getServices fills the cache keyed by service name, with the password resolved back from
        // its handle.
        DeliveryOperations.getServices(cache);
        DeliveryService read = (DeliveryService) cache.get(name);
        assertEquals("secret2", read.getPassword());
        assertEquals("http://host/in2", read.getLocation());
        assertTrue(read.isScheduledDelivery());

        assertTrue(DeliveryOperations.changeService(name, DeliveryOperations.OP_DELETE));
        // Deleting the service also removes its stored password; a second delete finds no row and
        // returns false.
        assertNull(PasswordHelper.retrievePassword(handle));
        assertFalse(DeliveryOperations.changeService(name, DeliveryOperations.OP_DELETE));
    }

    @Test
    void jobsAreStoredReadAndMoved() throws Exception {
        String server = SERVER + "-a";
        RoutingJob job = job(server, "PENDING");
        String id = job.getJobId();

        GuaranteedJob read = DeliveryOperations.getAnyJob(id, false);
        assertInstanceOf(RoutingJob.class, read);
        assertEquals("PENDING", read.getStatus());
        assertEquals(3, read.getRetryLimit());
        assertEquals("Administrator", read.getInvokeAsUser());
        assertEquals("test.delivery:ok", ValuesEmulator.getString(read.getInputData(), "TNservice"));
        assertEquals("reliable", ValuesEmulator.getString(read.getInputData(), "invokeType"));

        // The job is now FAILED, so getOtherJobs, which loads active jobs only, leaves the cache
        // empty.
        read.setStatus(GuaranteedJob.codeForMsg("FAILED"));
        read.setRetries(4);
        assertTrue(DeliveryOperations.changeJob(server, read, DeliveryOperations.OP_UPDATE));
        assertEquals(4, DeliveryOperations.getAnyJob(id, false).getRetries());
        Hashtable cache = new Hashtable();
        DeliveryOperations.getOtherJobs(cache, server, false);
        assertTrue(cache.isEmpty(), "a failed job is not active");

        job(server, "DONE");
        // done jobs never move; failed ones only with includeFailed
        assertEquals(0, DeliveryOperations.changeServer(server, server + "x", false));
        assertEquals(1, DeliveryOperations.changeServer(server, server + "x", true));
        // reassign selects by queue name, and both jobs still carry "q-" + server after the server
        // change, so both are counted.
        assertEquals(2, DeliveryOperations.reassign("q-" + server, "q2-" + server));
    }

    @Test
    void jobsThatCannotBeDecodedAreSkippedWhenJobsAreLoaded() throws Exception {
        String server = SERVER + "-d";
        String bad = job(server, "PENDING").getJobId(), good = job(server, "PENDING").getJobId();
        // A single zero byte cannot be decoded as job data; moving TimeCreated back one minute
        // makes the bad job the older of the two.
        query("UPDATE DeliveryJob SET JobData = '\\x00', TimeCreated = TimeCreated - INTERVAL '1 minute' WHERE JobID = ?", bad);
        Hashtable cache = new Hashtable();
        // The bad job is skipped rather than failing the load, so the count is 1 and only the good
        // job is cached.
        assertEquals(1, DeliveryOperations.getOtherJobs(cache, server, false));
        assertTrue(cache.containsKey(good));
        Hashtable active = new Hashtable();
        DeliveryOperations.clearActiveJobsCacheAndReload(active, server);
        // The reload's result is checked by polling with await until the good job appears, not
        // right after the call returns.
        await(() -> active.containsKey(good));
    }

    @Test
    void archiveQueryReadsJobsWithTheirArchivedDocuments() throws Exception {
        String id = job(SERVER + "-e", "DONE").getJobId(), doc = Counter.next();
        BizDocType type = new BizDocType();
        type.setId(Counter.next());
        type.setName("do-" + doc);
        BizDocTypeStore.insert(type, null);
        // The archived document needs a real document type, which finally deletes again; the
        // archived job row is left for clean().
        query("INSERT INTO ARCHIVE_BizDoc (DocID, DocTimestamp, DocTypeID, NativeID) VALUES (?, now(), ?, 'archived')", doc, type.getId());
        // The job is copied into the archive, pointed at the archived document and then removed
        // from the live table, so it exists only in the archive.
        query("INSERT INTO ARCHIVE_DeliveryJob SELECT * FROM DeliveryJob WHERE JobID = ?", id);
        query("UPDATE ARCHIVE_DeliveryJob SET DocID = ? WHERE JobID = ?", doc, id);
        query("DELETE FROM DeliveryJob WHERE JobID = ?", id);
        // With the archive-query switch on, the envelope is read from ARCHIVE_BizDoc; its document
        // ID is that row's NativeID, "archived".
        Config.setB2BArchiveQuery(true);
        try {
            GuaranteedJob read = DeliveryOperations.getAnyServerJobs(List.of(id), false, false).iterator().next();
            assertEquals("archived", read.getBizDocEnvelope().getDocumentId());
        } finally {
            Config.setB2BArchiveQuery(false);
            query("DELETE FROM ARCHIVE_BizDoc WHERE DocID = ?", doc);
            query("DELETE FROM BizDocType WHERE TypeID = ?", type.getId());
        }
    }

    @Test
    void archivedJobsAreReadAndChangedInTheArchive() throws Exception {
        String server = SERVER + "-b";
        String id = job(server, "STOPPED").getJobId();
        // Copying and deleting leaves the job only in ARCHIVE_DeliveryJob.
        query("INSERT INTO ARCHIVE_DeliveryJob SELECT * FROM DeliveryJob WHERE JobID = '" + id + "'");
        query("DELETE FROM DeliveryJob WHERE JobID = '" + id + "'");

        GuaranteedJob read = DeliveryOperations.getAnyJob(id, false);
        read.setRetries(7);
        // The update must land in the archive table, since the live table no longer has the row;
        // the query helper returns the value as text, "7".
        assertTrue(DeliveryOperations.changeJob(server, read, DeliveryOperations.OP_UPDATE));
        assertEquals("7", query("SELECT Retries FROM ARCHIVE_DeliveryJob WHERE JobID = '" + id + "'"));
    }

    @Test
    void bulkDeleteIsRefusedWhileTasksAreActive() throws Exception {
        String server = SERVER + "-c";
        RoutingJob active = job(server, "PENDING");
        job(server, "DONE");
        DeliveryJobQuery q = new DeliveryJobQuery();
        q.setServerId(server);
        // Both jobs match the server criteria, whatever their status.
        assertEquals(2, ValuesEmulator.getInt(DeliveryOperations.query(q, 10, 0, 0, 0, "q2"), "resultCount"));

        // One job is still PENDING, so the bulk delete is refused with an error that names that
        // count.
        EXMLException e = assertThrows(EXMLException.class, () -> DeliveryOperations.delete(q));
        assertTrue(e.getMessage().contains("1"), e.getMessage());
        active.setStatus(GuaranteedJob.codeForMsg("STOPPED"));
        assertTrue(DeliveryOperations.changeJob(server, active, DeliveryOperations.OP_UPDATE));
        // Once the last active job is STOPPED, the same criteria delete both rows.
        assertEquals(2, DeliveryOperations.delete(q));
    }
}
