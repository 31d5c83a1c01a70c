/*
 * Tests the delivery job manager against a live datastore, with two in-process services: one
 * reports success with "got " plus the order value, and one always throws. All tests share one
 * manager for this server ID, created with a one-second sweep in the set-up. startGetAndShutDown
 * shuts that manager down and creates it again, so any later test still finds one. Most tests
 * follow a job through the manager's methods and then read its DeliveryJob row to check status,
 * retries and server. The waiting helper supplies a job that failed once and sits pending for an
 * hour, which gives stable ground for operator actions.
 */
package com.wm.app.tn.delivery;

import com.wm.app.b2b.server.HostServicesEvents;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.DatastoreManager;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.exception.RestartDeliveryException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.wm.app.tn.TestHome.await;
import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobMgrTest {
    /**
     * The clean-up deletes by the prefix SERVER + "%", which also covers the "-b" and "-c" server
     * IDs that jobs are moved to, and the service rows SERVER + "ok" and SERVER + "refuse".
     */
    static final String SERVER = "jm-" + Counter.next();
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    static final long HOUR = 3600000L;

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        // Set before JobMgr.init, and startGetAndShutDown checks that the manager reports this
        // value as its server ID.
        System.setProperty("tn.jm.serverId", SERVER);
        System.setProperty("tn.eda.events.deliveryTasks", "true");
        // The event service is registered so that reliableJobRunsToDone can count the events the
        // delivery sends.
        HostServicesEvents.register();
        Service.register("test.delivery:ok", p -> {
            IData so = IDataFactory.create();
            ValuesEmulator.put(so, "status", "success");
            ValuesEmulator.put(so, "statusMessage", "got " + ValuesEmulator.getString(p, "order"));
            IData out = IDataFactory.create();
            ValuesEmulator.put(out, "serviceOutput", so);
            return out;
        });
        Service.register("test.delivery:refuse", p -> {
            throw new ServiceException("refused");
        });
        // registered, so that jobs read back from the datastore run them too
        for (String svc : new String[] {"ok", "refuse"}) {
            query("INSERT INTO DeliveryService (ServiceName, B2BInterface, B2BService) VALUES ('" + SERVER + svc
                    + "', 'test.delivery', '" + svc + "')");
        }
        Server.setRunning(true);
        // Sweep time is given in seconds and stored in milliseconds: changeSweepTime(4) later
        // reads back as 4000.
        JobMgr.init().changeSweepTime(1);
    }

    @AfterAll
    static void stop() throws Exception {
        JobMgr mgr = JobMgr.getJobMgr();
        if (mgr != null) {
            // The forced shutdown is used because a non-forced one throws while held jobs remain
            // managed.
            mgr.shutdown(true);
        }
        query("DELETE FROM DeliveryJob WHERE ServerID LIKE '" + SERVER + "%'");
        query("DELETE FROM ARCHIVE_DeliveryJob WHERE ServerID LIKE '" + SERVER + "%'");
        query("DELETE FROM DeliveryService WHERE ServiceName LIKE '" + SERVER + "%'");
        System.clearProperty("tn.jm.serverId");
        System.clearProperty("tn.eda.events.deliveryTasks");
    }

    static String column(String col, String jobId) throws Exception {
        // The value is put straight into the SQL string, and the result is null when no row
        // matches, which removeJob's test relies on.
        return query("SELECT " + col + " FROM DeliveryJob WHERE JobID = '" + jobId + "'");
    }

    /** A reliable routing job running test.delivery:svc, submitted to the job manager. */
    static RoutingJob submit(String svc, long ttw, int retryLimit) throws Exception {
        // Every submitted job carries order 42, so the ok service answers "got 42". ttw is passed
        // through as the job's time to wait, and false starts the job without holding it.
        IData in = IDataFactory.create();
        ValuesEmulator.put(in, "order", "42");
        RoutingJob job = new RoutingJob(Counter.next(), SERVER, new DeliveryService(SERVER + svc, "test.delivery", svc),
                in, ttw, retryLimit, 1);
        JobMgr mgr = JobMgr.getJobMgr();
        mgr.startJob(job, false);
        mgr.release();
        return job;
    }

    /** A job whose first attempt failed, left pending for an hour before its retry, its executor done with it. */
    static RoutingJob waiting() throws Exception {
        // The refusing service fails the first attempt, and with a one-hour time to wait the retry
        // never comes during the run. The await returns once Retries is 1 and the job is no longer
        // processing, so the job then stays PENDING.
        RoutingJob job = submit("refuse", HOUR, 1);
        await(() -> "1".equals(column("Retries", job.getJobId())) && !job.isProcessing());
        return job;
    }

    @Test
    void startGetAndShutDown() throws Exception {
        // init here returns the same manager that getJobMgr gives, and the manager is stopped with
        // a held job still in it.
        JobMgr mgr = JobMgr.init();
        assertSame(mgr, JobMgr.getJobMgr());
        assertEquals(SERVER, mgr.getServerId());
        RoutingJob held = new RoutingJob(Counter.next(), SERVER, new DeliveryService(SERVER + "ok", "test.delivery", "ok"),
                IDataFactory.create(), 0, 0, 1);
        mgr.startJob(held, true);
        assertEquals("HELD", column("JobStatus", held.getJobId()));
        assertThrows(DeliveryException.class, () -> mgr.shutdown(false), "held jobs are still managed");
        assertTrue(mgr.shutdown(true));
        // After the forced shutdown no manager is registered until the next init.
        assertNull(JobMgr.getJobMgr());
        Thread.sleep(100);

        System.setProperty("tn.cloud.mode", "true");
        try {
            // With tn.cloud.mode set, init yields a delegating manager, which reloads the held job
            // from the datastore at start.
            JobMgr cloud = JobMgr.init();
            assertEquals("ICJobMgrDeligator", cloud.getClass().getSimpleName());
            assertTrue(DeliveryStore.getActiveJobs().containsKey(held.getJobId()), "reloaded at start");
            cloud.shutdown(true);
            Thread.sleep(100);
        } finally {
            System.clearProperty("tn.cloud.mode");
        }
        // A fresh manager with the one-second sweep is left for the other tests, and the held job
        // is removed so it does not stay in the shared table.
        JobMgr.init().changeSweepTime(1);
        JobMgr.getJobMgr().removeJob(held.getJobId());
    }

    @Test
    void tuneAndInspect() throws Exception {
        JobMgr mgr = JobMgr.getJobMgr();
        mgr.changeSweepTime(4);
        assertEquals(4000, mgr.getSweepTime());
        mgr.changeSweepTime(1);
        mgr.setMaxThreadPoolPct(0.2);
        // The percentage is taken of a 75-thread pool: 0.2 × 75 = 15. A value of 0.95 is clamped
        // to 0.9, and 0.9 × 75 = 67.5 becomes 67.
        assertEquals(15, mgr.getMaxJobs());
        mgr.setMaxThreadPoolPct(0.95);
        assertEquals(67, mgr.getMaxJobs(), "clamped to 90% of 75 threads");
        mgr.setMaxThreadPoolPct(0);
        RoutingJob waiting = waiting();
        assertTrue(mgr.hasJobs());
        assertTrue(mgr.size() >= 1);
        mgr.removeJob(waiting.getJobId());
    }

    /**
     * The job carries a bizdoc persisted with an activity log, which lets the check for an
     * ActivityLog row that mentions the job ID pass.
     */
    @Test
    void reliableJobRunsToDone() throws Exception {
        BizDocEnvelope doc = new BizDocType().newEnvelope();
        doc.setInternalId(Counter.next());
        doc.setPersistOption("content, attributes, activity log");
        IData in = IDataFactory.create();
        ValuesEmulator.put(in, "order", "42");
        ValuesEmulator.put(in, "bizdoc", doc);
        RoutingJob job = new RoutingJob(Counter.next(), SERVER, new DeliveryService(SERVER + "ok", "test.delivery", "ok"),
                in, 0, 2, 1);
        JobMgr mgr = JobMgr.getJobMgr();
        int events = HostServicesEvents.getSentEvents().size();
        mgr.startJob(job, false);

        // Waits up to 10000 ms for the service output, which arrives before the row is marked
        // DONE, hence the await that follows.
        IData out = mgr.getJobOutput(job.getJobId(), 10000);
        assertEquals("got 42", ValuesEmulator.getString((IData) ValuesEmulator.get(out, "serviceOutput"), "statusMessage"));
        await(() -> "DONE".equals(column("JobStatus", job.getJobId())));
        // Retries counts attempts, so a single successful run leaves 1.
        assertEquals("1", column("Retries", job.getJobId()));
        assertEquals("got 42", column("TransportStatusMessage", job.getJobId()));
        assertNotNull(query("SELECT ActivityLogID FROM ActivityLog WHERE FullMessage LIKE '%" + job.getJobId() + "%'"));
        assertTrue(HostServicesEvents.getSentEvents().size() > events, "StartDelivery sent");
        assertFalse(DeliveryStore.getActiveJobs().containsKey(job.getJobId()), "done jobs leave the active set");
    }

    @Test
    void failingJobIsRetriedToItsLimit() throws Exception {
        // With a retry limit of 2 and no wait, the job fails once on the first attempt and twice
        // more on retries, ending at Retries 3 and FAILED.
        RoutingJob job = submit("refuse", 0, 2);
        JobMgr mgr = JobMgr.getJobMgr();
        mgr.getJobOutput(job.getJobId(), 10000);
        await(() -> "FAILED".equals(column("JobStatus", job.getJobId())));
        assertEquals("3", column("Retries", job.getJobId()));
        assertEquals("FAILED", mgr.getJobStatus(job.getJobId()));
    }

    @Test
    void lookupsAndOperatorActions() throws Exception {
        JobMgr mgr = JobMgr.getJobMgr();
        RoutingJob job = waiting();
        String id = job.getJobId();
        assertTrue(mgr.jobExists(id));
        assertTrue(Arrays.asList(mgr.getJobIds()).contains(id));
        assertSame(job, mgr.getJob(id, false));
        assertEquals("PENDING", mgr.getJobStatus(id));
        // The pending job waits an hour before its retry, so asking for its output with a 100 ms
        // limit throws.
        assertThrows(DeliveryException.class, () -> mgr.getJobOutput(id, 100), "waits its time to wait");

        mgr.stopJob(id);
        assertEquals("STOPPED", column("JobStatus", id));
        assertThrows(DeliveryException.class, () -> mgr.stopJob(id), "already complete");
        // Restart runs the job at once through the registered refuse service. It fails again and
        // is left PENDING with Retries 1, and restarting a pending job is refused.
        mgr.restartJob(id);
        await(() -> "PENDING".equals(column("JobStatus", id)) && "1".equals(column("Retries", id)));
        assertEquals("refused", column("TransportStatusMessage", id), "run again through its registered service");
        assertThrows(DeliveryException.class, () -> mgr.restartJob(id), "only failed or stopped jobs");

        // After the job moves to another server ID, this manager no longer returns it from getJob.
        mgr.changeServerForJob(id, SERVER + "-b");
        assertEquals(SERVER + "-b", column("ServerID", id));
        assertNull(mgr.getJob(id, false), "no longer this server's");

        RoutingJob other = waiting();
        mgr.removeJob(other.getJobId());
        assertNull(column("JobID", other.getJobId()));
        // Removal deletes the row, so a second removal of the same ID throws.
        assertThrows(DeliveryException.class, () -> mgr.removeJob(other.getJobId()));
    }

    @Test
    void restartAnyJobInCloudMode() throws Exception {
        JobMgr mgr = JobMgr.getJobMgr();
        RoutingJob job = waiting();
        mgr.stopJob(job.getJobId());
        System.setProperty("tn.install.cloud.mode", "true");
        try {
            // In cloud mode a stopped job can be restarted. Restarting it again while it is
            // pending gives error code 1, and an ID that matches no job gives code 2.
            mgr.restartAnyJob(job.getJobId());
            await(() -> "PENDING".equals(column("JobStatus", job.getJobId())));
            RestartDeliveryException e = assertThrows(RestartDeliveryException.class,
                    () -> mgr.restartAnyJob(job.getJobId()));
            assertEquals(1, e.getErrorCode());
            assertEquals(2, assertThrows(RestartDeliveryException.class,
                    () -> mgr.restartAnyJob(Counter.next())).getErrorCode());
        } finally {
            System.clearProperty("tn.install.cloud.mode");
        }
    }

    @Test
    void batchActionsByTaskIds() throws Exception {
        JobMgr mgr = JobMgr.getJobMgr();
        String a = waiting().getJobId();
        String b = waiting().getJobId();
        // Batch actions run asynchronously, so each result is awaited. Job b is moved to another
        // server between the stop and the restart, and the restart brings it back to this server
        // as PENDING.
        mgr.processJobsAsync(Arrays.asList(a, b), "Administrator", JobMgr.Action.STOP, false);
        await(() -> "STOPPED".equals(column("JobStatus", a)) && "STOPPED".equals(column("JobStatus", b)));
        query("UPDATE DeliveryJob SET ServerID = '" + SERVER + "-c' WHERE JobID = '" + b + "'");
        mgr.processJobsAsync(Arrays.asList(a, b), "Administrator", JobMgr.Action.RESTART, false);
        await(() -> "PENDING".equals(column("JobStatus", b)) && SERVER.equals(column("ServerID", b)));
        await(() -> "PENDING".equals(column("JobStatus", a)));
        mgr.processJobsAsync(Arrays.asList(a), "Administrator", JobMgr.Action.DELETE, false);
        await(() -> column("JobID", a) == null);

        // an archived task is deleted from the archive
        query("INSERT INTO ARCHIVE_DeliveryJob SELECT * FROM DeliveryJob WHERE JobID = '" + b + "'");
        query("DELETE FROM DeliveryJob WHERE JobID = '" + b + "'");
        mgr.processJobsAsync(Arrays.asList(b), "Administrator", JobMgr.Action.DELETE, true);
        await(() -> query("SELECT JobID FROM ARCHIVE_DeliveryJob WHERE JobID = '" + b + "'") == null);
    }

    @Test
    void failedWritesAreRetriedByTheUpdater() throws Exception {
        // With the datastore shut down, save returns false and the job is put in the failed-update
        // set. After the datastore is restarted, the updater writes the STOPPED status and empties
        // the set.
        RoutingJob job = waiting();
        job.stop();
        DatastoreManager.shutdown();
        try {
            assertFalse(job.save());
            assertTrue(DeliveryStore.getDbUpdateFailedJobs().containsKey(job.getJobId()));
        } finally {
            DatastoreManager.initDatastore(TestHome.HOME, null);
        }
        await(() -> "STOPPED".equals(column("JobStatus", job.getJobId())));
        await(() -> DeliveryStore.getDbUpdateFailedJobs().isEmpty());
    }
}
