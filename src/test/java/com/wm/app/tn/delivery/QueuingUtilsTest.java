/*
 * Tests delivery queues against the scheduler and the job manager: documents routed to a queue
 * become HELD delivery jobs, and the queue's scheduler task hands them to a registered service.
 * Queues are set up through Import.installQueues with a one-second repeat schedule. The queue's
 * task is found by scanning every scheduler task for one whose queueName input is Q. A second test
 * checks schedule validation with three refused cases and one accepted case.
 */
package com.wm.app.tn.delivery;

import com.wm.app.b2b.server.HostServicesScheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.data.Import;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.RoutingActions;
import com.wm.app.tn.route.RoutingRule;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static com.wm.app.tn.TestHome.await;
import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;

/** Documents queued for delivery, held until the queue's scheduler task hands them to the job manager. */
class QueuingUtilsTest {
    /**
     * SERVER is used as the job manager's server ID and as the name of the delivery service row,
     * and Q is the queue name derived from it.
     */
    static final String SERVER = "qu-" + Counter.next(), Q = SERVER + "-q";

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        System.setProperty("tn.jm.serverId", SERVER);
        HostServicesScheduler.register();
        QueuingServices.register();
        Service.register("test.queue:deliver", p -> {
            // The service puts a success status into the pipeline it receives and returns that
            // same pipeline.
            ValuesEmulator.put(p, "serviceOutput", map("status", "success"));
            return p;
        });
        query("INSERT INTO DeliveryService (ServiceName, B2BInterface, B2BService) VALUES ('" + SERVER + "', 'test.queue', 'deliver')");
        Server.setRunning(true);
        JobMgr.init().changeSweepTime(1);
    }

    @AfterAll
    static void stop() throws Exception {
        JobMgr.getJobMgr().shutdown(true);
        query("DELETE FROM ActivityLog WHERE RelatedDocID IN (SELECT DocID FROM DeliveryJob WHERE ServerID = '" + SERVER + "')");
        query("DELETE FROM DeliveryJob WHERE ServerID = '" + SERVER + "'");
        query("DELETE FROM DeliveryQueue WHERE QueueName = '" + Q + "'");
        query("DELETE FROM DeliveryService WHERE ServiceName = '" + SERVER + "'");
    }

    /**
     * Takes alternating keys and values, so an odd count throws at kv[i + 1], and a key that is
     * not a String throws a ClassCastException.
     */
    static IData map(Object... kv) {
        IData d = IDataFactory.create();
        for (int i = 0; i < kv.length; i += 2)
            ValuesEmulator.put(d, (String) kv[i], kv[i + 1]);
        return d;
    }

    /** Imports queue Q in that state, forced, delivered by the registered service every second. */
    static void install(String state) throws Exception {
        Import.installQueues(map(Q, map("queueName", Q, "queueType", "public", "state", state, "deliveryService", SERVER,
                "schedule", map("type", "repeat", "interval", "1"))), new ArrayList<>(), true, true, false, false);
    }

    static BizDocEnvelope send(String queueName) {
        BizDocEnvelope doc = new BizDocType().newEnvelope();
        doc.setInternalId(Counter.next());
        doc.setPersistOption("content, attributes, activity log");
        RoutingRule rule = new RoutingRule();
        rule.setDeliveryQueue(queueName);
        RoutingActions.send(doc, "Queue for delivery", map("rule", rule));
        return doc;
    }

    /** The state of the scheduler task that delivers Q, or null. */
    static String taskState() throws Exception {
        // Every scheduler task is fetched and inspected in turn, and the first task whose inputs
        // name Q decides the result.
        for (String id : (String[]) ValuesEmulator.get(Service.doInvoke("pub.scheduler", "getTaskIDs", null), "taskIDs")) {
            IData info = Service.doInvoke("pub.scheduler", "getTaskInfo", map("taskID", id));
            if (Q.equals(ValuesEmulator.getString((IData) ValuesEmulator.get(info, "inputs"), "queueName")))
                return ValuesEmulator.getString(info, "state");
        }
        return null;
    }

    @Test
    void queuedDocumentIsHeldUntilTheImportedQueueIsScheduled() throws Exception {
        // A suspended queue has no scheduler task. The retry-limit property is set only while the
        // document is sent, and the job's RetryLimit of 2 shows the limit is taken at that time.
        install("suspended");
        assertNull(taskState(), "no task for a suspended queue");
        System.setProperty("tn.task.maxRetries", "2");
        BizDocEnvelope doc;
        try {
            doc = send(Q);
        } finally {
            System.clearProperty("tn.task.maxRetries");
        }
        String where = " FROM DeliveryJob WHERE DocID = '" + doc.getInternalId() + "'";
        assertEquals("HELD", query("SELECT JobStatus" + where));
        assertEquals(Q, query("SELECT QueueName" + where));
        assertEquals("2", query("SELECT RetryLimit" + where), "the task limits");

        // Enabling the queue creates its task, which delivers the held job until it is DONE.
        // Suspending the queue keeps the task in the suspended state, and scheduleDelivery with 2
        // removes the task.
        install("enabled");
        assertTrue(QueuingUtils.scheduled(Q));
        await(() -> "DONE".equals(query("SELECT JobStatus" + where)));
        install("suspended");
        assertEquals("suspended", taskState());
        QueuingUtils.scheduleDelivery(QueueOperations.selectByName(Q), 2);
        assertNull(taskState());

        // The document is routed to a queue that does not exist, which records a Processing error
        // naming that queue. Its activity-log rows are deleted here because the clean-up reaches
        // only documents that have a DeliveryJob row for SERVER.
        BizDocEnvelope lost = send(SERVER + "-none");
        query("DELETE FROM ActivityLog WHERE RelatedDocID = '" + lost.getInternalId() + "'");
        assertTrue(lost.getErrorSet().getErrors("Processing")[0].getBriefMessage().contains(SERVER + "-none"));
    }

    static void refused(DeliveryQueue q, int msg) {
        // The exception message must equal exactly the text SystemLog2.clientFormat gives for
        // message msg.
        assertEquals(SystemLog2.clientFormat(0, msg), assertThrows(DeliveryException.class, () -> QueuingUtils.validateSchedule(q)).getMessage());
    }

    @Test
    void incompleteOrPastSchedulesAreRefused() throws Exception {
        // A queue with no schedule is refused with message 2236, a repeat schedule without an
        // interval with 2220, and a one-time schedule with a past date with 2233. The same
        // schedule passes once its date lies in the future.
        DeliveryQueue q = new DeliveryQueue();
        refused(q, 2236);
        q.setSchedule(new DeliverySchedule());
        q.getSchedule().setIData(map("type", "repeat"));
        refused(q, 2220);
        q.getSchedule().setIData(map("type", "once", "date", "2001/01/01", "time", "10:00:00"));
        refused(q, 2233);
        q.getSchedule().setDate("2999/01/01");
        QueuingUtils.validateSchedule(q);
    }
}
