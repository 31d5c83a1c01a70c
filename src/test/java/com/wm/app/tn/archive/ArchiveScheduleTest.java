/*
 * Tests scheduled archiving from validation through real archive and delete runs. It adds
 * schedules as scheduler tasks, keeps a name-to-task-ID map, and suspends, resumes, updates and
 * cancels the tasks. It rebuilds the map after a peer's change and stores the service rows
 * directly. All schedules are limited to one document type that start() creates. Every document
 * made is recorded so that cleanUp() can remove it from the live and archive tables. JUnit makes a
 * new instance for each test, so each test gets a fresh schedule name and can't collide with the
 * others on the shared database.
 */
package com.wm.app.tn.archive;

import com.wm.app.b2b.server.HostServicesScheduler;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.ArchiveOperations;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.ScheduledArchivalOperations;
import com.wm.app.tn.delivery.DeliverySchedule;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static com.wm.app.tn.TestHome.await;
import static com.wm.app.tn.TestHome.query;
import static com.wm.app.tn.archive.ScheduledArchivingUtils.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Archive schedules as tasks of the scheduler stand-in, the name-to-task map, the stored services, and the product's
 * archive service that the tasks run. Every schedule here is limited to a document type of this test's own.
 */
class ArchiveScheduleTest {
    /**
     * Shared by all tests; its ID is set only in start(), so svc() and doc() rely on start()
     * having run.
     */
    private static final BizDocType DOC_TYPE = new BizDocType();
    /**
     * The counter makes the attribute name unique to this run, and cleanUp deletes the attribute
     * by that name.
     */
    private static final String ATTR = "arch-attr-" + Counter.next();
    /**
     * Every document ID that doc() creates, across all tests; cleanUp deletes each one from seven
     * tables.
     */
    private static final List<String> docs = new ArrayList<>();
    /**
     * Every service svc() builds carries this name, so the OP_ calls within one test all address
     * the same schedule and map entry.
     */
    private final String name = "arch-" + UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        // Registers the services that task() and the schedule operations call, before any test
        // touches a schedule.
        HostServicesScheduler.register();
        ArchiveServices.register();
        DOC_TYPE.setId(Counter.next());
        DOC_TYPE.setName("arch-type-" + DOC_TYPE.getId());
        // The document type keeps content, attributes and activity, so the archive test can find
        // all three again in the ARCHIVE_ tables.
        DOC_TYPE.getPreRoutingFlags().setPersistOption("content, attributes, activity");
        BizDocTypeStore.insert(DOC_TYPE, null);
        BizDocAttribute a = new BizDocAttribute();
        a.setId(Counter.next());
        a.setName(ATTR);
        a.setType("STRING");
        BizDocAttributeStore.insert(a);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Each entry already ends in its key column, so for example the first one builds DELETE
        // FROM BizDoc WHERE DocID = ? for each recorded document.
        for (String id : docs)
            for (String table : new String[] {"BizDoc WHERE DocID", "ActivityLog WHERE RelatedDocID", "ARCHIVE_BizDoc WHERE DocID",
                    "ARCHIVE_BizDocContent WHERE DocID", "ARCHIVE_BizDocAttributeValue WHERE DocID", "ARCHIVE_BizDocError WHERE DocID",
                    "ARCHIVE_ActivityLog WHERE RelatedDocID"})
                query("DELETE FROM " + table + " = ?", id);
        query("DELETE FROM BizDocAttribute WHERE AttributeName = ?", ATTR);
        query("DELETE FROM BizDocType WHERE TypeID = ?", DOC_TYPE.getId());
    }

    /** A stored document of this test's type with a part, an attribute value and an error, dated days ago. */
    private static String doc(int days) throws Exception {
        BizDocEnvelope d = DOC_TYPE.newEnvelope();
        // The ID is recorded in docs before the insert is asserted, so cleanUp removes the
        // document even if a later step fails.
        d.setInternalId(Counter.next());
        docs.add(d.getInternalId());
        d.setSystemStatus("NEW");
        d.addContentPart("xmldata", "text/xml", "<po/>".getBytes(), 0);
        d.setStringValue(ATTR, "kept");
        d.getErrorSet().addError(ActivityLogEntry.createError("Validation", "bad", null));
        assertTrue(BizDocStore.insertDocument(d, true));
        // Backdates the document through the database's interval cast: doc(90) sets DocTimestamp
        // to now() - '90 days', which schedules select by age.
        query("UPDATE BizDoc SET DocTimestamp = now() - CAST(? AS INTERVAL) WHERE DocID = ?", days + " days", d.getInternalId());
        return d.getInternalId();
    }

    private static boolean stored(String table, String docId) throws Exception {
        // The query gives null when there is no row, so a missing document reads as false.
        return query("SELECT DocID FROM " + table + " WHERE DocID = ?", docId) != null;
    }

    /**
     * Builds an archive service from a schedule type and setting pairs read two at a time (key,
     * then value), so the fields must come in pairs.
     */
    private ScheduledArchivalService svc(String type, String... fields) {
        IData d = IDataFactory.create();
        ValuesEmulator.put(d, "type", type);
        for (int i = 0; i < fields.length; i += 2) {
            ValuesEmulator.put(d, fields[i], fields[i + 1]);
        }
        DeliverySchedule s = new DeliverySchedule();
        s.setIData(d);
        ScheduledArchivalService a = new ScheduledArchivalService();
        a.setName(name);
        // A null type leaves the service with no schedule at all, which validation refuses with a
        // different message than an empty type.
        a.setSchedule(type == null ? null : s);
        a.setActionType("archive");
        // 2.9 days must come back unchanged in storedServiceIsReadBackAndUpdated; the archive test
        // sets 30 instead.
        a.setAfterDays(2.9f);
        a.setDocTypeID(DOC_TYPE.getId());
        a.setOptions(new ArchivalOptions());
        return a;
    }

    /**
     * Calls a pub.scheduler service with only taskID as input and returns its output; getTaskIDs
     * is called with a null ID.
     */
    private static IData task(String svc, String id) throws Exception {
        IData p = IDataFactory.create();
        ValuesEmulator.put(p, "taskID", id);
        return Service.doInvoke("pub.scheduler", svc, p);
    }

    private void refused(ScheduledArchivalService a, String expected) {
        // expected must not be empty before it is compared with the message of the
        // ScheduledArchivalException that validateSchedule throws.
        assertFalse(expected.isEmpty());
        assertEquals(expected, assertThrows(ScheduledArchivalException.class, () -> validateSchedule(a)).getMessage());
    }

    @Test
    void validateRefusesEachMistakeWithItsMessage() throws Exception {
        // Each case changes one setting and expects its own formatted message; some messages carry
        // the schedule name and some nest a second message.
        refused(svc(null), SystemLog2.clientFormat(0, 2213, name));
        refused(svc(""), SystemLog2.clientFormat(0, 2214, name));
        refused(svc("repeat"), SystemLog2.clientFormat(0, 2220));
        refused(svc("repeat", "interval", "ten"), SystemLog2.clientFormat(0, 2221));
        refused(svc("repeat", "interval", "0"), SystemLog2.clientFormat(0, 2222));
        // 2030/02/30 is not a real date, so the date error nests a second message that describes
        // it.
        refused(svc("once", "date", "2030/02/30"), SystemLog2.clientFormat(0, 2223, SystemLog2.clientFormat(0, 2225)));
        refused(svc("complex", "startTime", "24:00:00"), SystemLog2.clientFormat(0, 2224, SystemLog2.clientFormat(0, 2229)));
        // A once schedule in the past is refused, and the message names the schedule.
        refused(svc("once", "date", "2001/01/01", "time", "10:00:00"), SystemLog2.clientFormat(0, 2231, name));
        refused(svc("complex", "endTime", "10:00:00"), SystemLog2.clientFormat(0, 2232));
        refused(svc("complex", "endDate", "2001/01/01"), SystemLog2.clientFormat(0, 2233));
        refused(svc("complex", "startDate", "2099/01/02", "endDate", "2099/01/01"), SystemLog2.clientFormat(0, 2234));
        // A complex schedule with a future end date and no end time passes, and validation fills
        // endTime with 00:00:00.
        ScheduledArchivalService ok = svc("complex", "endDate", "2099/01/01");
        validateSchedule(ok);
        assertEquals("00:00:00", ok.getSchedule().getEndTime());
    }

    @Test
    void addedScheduleArchivesTheOlderDocumentsAndIsSuspendedResumedUpdatedAndCancelled() throws Exception {
        // Two documents are far older than 30 days and one is a day old, so only the first two
        // qualify once afterDays is raised to 30.
        String[] old = {doc(90), doc(95)};
        String recent = doc(1);
        ScheduledArchivalService archive = svc("repeat", "interval", "3600");
        archive.setAfterDays(30);
        archive.getOptions().setBizDocContentEnabled(true);
        archive.getOptions().setBizDocAttributeEnabled(true);
        archive.getOptions().setActivityLogEnabled(true);
        // Adding maps the name to a task ID, and that ID must be among the scheduler's own task
        // IDs.
        scheduleArchivalSvc(archive, OP_ADD);
        String id = getArchiveSchedules().get(name);
        assertTrue(Arrays.asList((String[]) ValuesEmulator.get(task("getTaskIDs", null), "taskIDs")).contains(id));
        // The archive run is expected within await's 15 seconds, although the repeat interval is
        // an hour.
        await(() -> stored("ARCHIVE_BizDoc", old[0]) && stored("ARCHIVE_BizDoc", old[1]));
        // Archiving moves the documents: the old ones leave BizDoc, while the recent one stays
        // live and is not archived.
        assertFalse(stored("BizDoc", old[0]));
        assertTrue(stored("BizDoc", recent));
        assertFalse(stored("ARCHIVE_BizDoc", recent));
        Connection c = Datastore.getConnection();
        // Reads the archived copy back from the archive tables to show that content, attribute
        // value and error all moved with it.
        BizDocEnvelope back = BizDocStore.getDocument(c, old[0], true, "archive");
        Datastore.releaseConnection(c);
        assertEquals("<po/>", new String(back.getContentParts()[0].getBytes()));
        assertEquals("kept", back.getStringValue(ATTR));
        assertEquals("bad", back.getErrorSet().getErrors("Validation")[0].getBriefMessage());
        // The activity entries moved too: some are in ARCHIVE_ActivityLog and none are left in
        // ActivityLog.
        assertNotEquals("0", query("SELECT COUNT(*) FROM ARCHIVE_ActivityLog WHERE RelatedDocID = ?", old[0]));
        assertEquals("0", query("SELECT COUNT(*) FROM ActivityLog WHERE RelatedDocID = ?", old[0]));

        // Suspend and resume reach the task through the name alone, which the map ties to id, and
        // the scheduler's state follows each call.
        scheduleArchivalSvc(svc("repeat", "interval", "1"), OP_SUSPEND);
        assertEquals("suspended", ValuesEmulator.getString(task("getTaskInfo", id), "state"));
        scheduleArchivalSvc(svc("repeat", "interval", "1"), OP_RESUME);
        assertEquals("active", ValuesEmulator.getString(task("getTaskInfo", id), "state"));

        // A new type cancels the task and adds another; the same type updates it.
        String date = new SimpleDateFormat("yyyy/MM/dd").format(System.currentTimeMillis() + 86400000L);
        // Tomorrow's date keeps the once schedule from being refused as past.
        scheduleArchivalSvc(svc("once", "date", date, "time", "10:00:00"), OP_UPDATE);
        String onceId = getArchiveSchedules().get(name);
        assertNotEquals(id, onceId);
        assertThrows(Exception.class, () -> task("getTaskInfo", id));
        // The same type again keeps onceId and only changes the task's time, which the scheduler
        // then reports.
        scheduleArchivalSvc(svc("once", "date", date, "time", "11:00:00"), OP_UPDATE);
        assertEquals(onceId, getArchiveSchedules().get(name));
        assertEquals("11:00:00", ValuesEmulator.getString(task("getTaskInfo", onceId), "time"));

        // Cancelling removes both the name from the map and the task from the scheduler.
        scheduleArchivalSvc(svc("once", "date", date, "time", "11:00:00"), OP_CANCEL);
        assertFalse(scheduled(name));
        assertThrows(Exception.class, () -> task("getTaskInfo", onceId));
    }

    @Test
    void mapIsRebuiltFromTheSchedulerAndFollowsPeersAndStaleTasks() throws Exception {
        scheduleArchivalSvc(svc("repeat", "interval", "3600"), OP_ADD);
        String id = getArchiveSchedules().get(name);
        IData change = IDataFactory.create();
        ValuesEmulator.put(change, "schedRemove", name);
        // updateArchiveSched applies a schedRemove change as a peer would, which drops the name
        // from the local map. getArchiveSchedules then finds the task still in the scheduler and
        // maps it again to the same ID.
        updateArchiveSched(change);
        assertFalse(scheduled(name));
        assertTrue(alreadyInitialized());
        assertEquals(id, getArchiveSchedules().get(name));

        // The task is gone from the scheduler: the update adds a new one.
        task("cancelTask", id);
        scheduleArchivalSvc(svc("repeat", "interval", "3600"), OP_UPDATE);
        assertNotEquals(id, getArchiveSchedules().get(name));

        // Cancels so that no hourly task is left running after the test.
        scheduleArchivalSvc(svc("repeat", "interval", "3600"), OP_CANCEL);
    }

    @Test
    void deleteSchedulesRemoveTheLiveOrTheArchivedDocuments() throws Exception {
        // Both documents are 90 days old, and one is moved to the archive tables before any
        // schedule exists.
        String live = doc(90), archived = doc(90);
        ArchiveOperations.archive(List.of(archived), null);
        ScheduledArchivalService delete = svc("repeat", "interval", "3600");
        // With no deletion type set, a delete action removes only live documents, so the archived
        // one survives.
        delete.setActionType("delete");
        scheduleArchivalSvc(delete, OP_ADD);
        await(() -> !stored("BizDoc", live));
        assertTrue(stored("ARCHIVE_BizDoc", archived), "an archived document stays");
        scheduleArchivalSvc(delete, OP_CANCEL);

        // The same name is added again after the cancel; deletion type archive makes it purge the
        // archived copy, including its error rows.
        delete.setDeletionType("archive");
        scheduleArchivalSvc(delete, OP_ADD);
        await(() -> !stored("ARCHIVE_BizDoc", archived));
        assertEquals("0", query("SELECT COUNT(*) FROM ARCHIVE_BizDocError WHERE DocID = ?", archived));
        scheduleArchivalSvc(delete, OP_CANCEL);
    }

    @Test
    void storedServiceIsReadBackAndUpdated() throws Exception {
        // The service row is written and read back directly through ScheduledArchivalOperations,
        // without the scheduler. The finally block deletes the row by name in either case.
        ScheduledArchivalService a = svc("complex", "startDate", "2099/01/01", "endDate", "2099/02/01");
        a.setState("enabled");
        a.getOptions().setActivityLogEnabled(true);
        Connection c = Datastore.getConnection();
        try {
            // The fresh name has no row yet, so a null here shows selectByName's result for an
            // unknown name.
            assertNull(ScheduledArchivalOperations.selectByName(name));
            ScheduledArchivalOperations.insert(a);
            ScheduledArchivalService b = ScheduledArchivalOperations.selectByName(name);
            // The schedule's end date, the activity log option and afterDays 2.9 all survive the
            // insert and the read.
            assertEquals("2099/02/01", b.getSchedule().getEndDate());
            assertTrue(b.getOptions().isActivityLogEnabled());
            assertEquals(2.9f, b.getAfterDays());
            b.setState("suspended");
            ScheduledArchivalOperations.update(b);
            assertEquals("suspended", ScheduledArchivalOperations.selectByName(name).getState());
        } finally {
            try (PreparedStatement s = c.prepareStatement("DELETE FROM ScheduledArchivalService WHERE ServiceName = ?")) {
                s.setString(1, name);
                s.executeUpdate();
            }
            Datastore.releaseConnection(c);
        }
    }
}
