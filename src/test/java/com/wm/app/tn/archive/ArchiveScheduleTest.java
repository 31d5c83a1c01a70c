package com.wm.app.tn.archive;

import com.wm.app.b2b.server.HostServicesScheduler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.ScheduledArchivalOperations;
import com.wm.app.tn.delivery.DeliverySchedule;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static com.wm.app.tn.archive.ScheduledArchivingUtils.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Archive schedules as tasks of the scheduler stand-in, the name-to-task map and the stored services. The archive
 * service is not part of the code: a recorder stands in for it.
 */
class ArchiveScheduleTest {
    /** Service name to the inputs of its last run, and the user it ran as under "$user". */
    private static final Map<String, IData> runs = new ConcurrentHashMap<>();
    private final String name = "arch-" + UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        HostServicesScheduler.register();
        Service.register("wm.tn.archive:extendedArchive", p -> {
            ValuesEmulator.put(p, "$user", InvokeState.getCurrentUser().getName());
            runs.put(ValuesEmulator.getString(p, "archSvcName"), p);
            return null;
        });
    }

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
        a.setSchedule(type == null ? null : s);
        a.setActionType("archive");
        a.setAfterDays(2.9f);
        a.setOptions(new ArchivalOptions());
        return a;
    }

    private static IData task(String svc, String id) throws Exception {
        IData p = IDataFactory.create();
        ValuesEmulator.put(p, "taskID", id);
        return Service.doInvoke("pub.scheduler", svc, p);
    }

    private void refused(ScheduledArchivalService a, String expected) {
        assertFalse(expected.isEmpty());
        assertEquals(expected, assertThrows(ScheduledArchivalException.class, () -> validateSchedule(a)).getMessage());
    }

    @Test
    void validateRefusesEachMistakeWithItsMessage() throws Exception {
        refused(svc(null), SystemLog2.clientFormat(0, 2213, name));
        refused(svc(""), SystemLog2.clientFormat(0, 2214, name));
        refused(svc("repeat"), SystemLog2.clientFormat(0, 2220));
        refused(svc("repeat", "interval", "ten"), SystemLog2.clientFormat(0, 2221));
        refused(svc("repeat", "interval", "0"), SystemLog2.clientFormat(0, 2222));
        refused(svc("once", "date", "2030/02/30"), SystemLog2.clientFormat(0, 2223, SystemLog2.clientFormat(0, 2225)));
        refused(svc("complex", "startTime", "24:00:00"), SystemLog2.clientFormat(0, 2224, SystemLog2.clientFormat(0, 2229)));
        refused(svc("once", "date", "2001/01/01", "time", "10:00:00"), SystemLog2.clientFormat(0, 2231, name));
        refused(svc("complex", "endTime", "10:00:00"), SystemLog2.clientFormat(0, 2232));
        refused(svc("complex", "endDate", "2001/01/01"), SystemLog2.clientFormat(0, 2233));
        refused(svc("complex", "startDate", "2099/01/02", "endDate", "2099/01/01"), SystemLog2.clientFormat(0, 2234));
        ScheduledArchivalService ok = svc("complex", "endDate", "2099/01/01");
        validateSchedule(ok);
        assertEquals("00:00:00", ok.getSchedule().getEndTime());
    }

    @Test
    void addedScheduleIsListedRunsAndIsSuspendedResumedUpdatedAndCancelled() throws Exception {
        scheduleArchivalSvc(svc("repeat", "interval", "1"), OP_ADD);
        String id = getArchiveSchedules().get(name);
        assertTrue(Arrays.asList((String[]) ValuesEmulator.get(task("getTaskIDs", null), "taskIDs")).contains(id));
        for (int i = 0; i < 100 && !runs.containsKey(name); i++) {
            Thread.sleep(50);
        }
        IData run = runs.get(name);
        assertEquals("scheduledArchiveService", ValuesEmulator.getString(run, "initiator"));
        assertEquals(2.9f, ValuesEmulator.get(run, "afterDays"));
        assertEquals("Administrator", ValuesEmulator.getString(run, "$user"));

        scheduleArchivalSvc(svc("repeat", "interval", "1"), OP_SUSPEND);
        assertEquals("suspended", ValuesEmulator.getString(task("getTaskInfo", id), "state"));
        scheduleArchivalSvc(svc("repeat", "interval", "1"), OP_RESUME);
        assertEquals("active", ValuesEmulator.getString(task("getTaskInfo", id), "state"));

        // A new type cancels the task and adds another; the same type updates it.
        String date = new SimpleDateFormat("yyyy/MM/dd").format(System.currentTimeMillis() + 86400000L);
        scheduleArchivalSvc(svc("once", "date", date, "time", "10:00:00"), OP_UPDATE);
        String onceId = getArchiveSchedules().get(name);
        assertNotEquals(id, onceId);
        assertThrows(Exception.class, () -> task("getTaskInfo", id));
        scheduleArchivalSvc(svc("once", "date", date, "time", "11:00:00"), OP_UPDATE);
        assertEquals(onceId, getArchiveSchedules().get(name));
        assertEquals("11:00:00", ValuesEmulator.getString(task("getTaskInfo", onceId), "time"));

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
        updateArchiveSched(change);
        assertFalse(scheduled(name));
        assertTrue(alreadyInitialized());
        assertEquals(id, getArchiveSchedules().get(name));

        // The task is gone from the scheduler: the update adds a new one.
        task("cancelTask", id);
        scheduleArchivalSvc(svc("repeat", "interval", "3600"), OP_UPDATE);
        assertNotEquals(id, getArchiveSchedules().get(name));

        scheduleArchivalSvc(svc("repeat", "interval", "3600"), OP_CANCEL);
    }

    @Test
    void storedServiceIsReadBackAndUpdated() throws Exception {
        ScheduledArchivalService a = svc("complex", "startDate", "2099/01/01", "endDate", "2099/02/01");
        a.setState("enabled");
        a.getOptions().setActivityLogEnabled(true);
        Connection c = Datastore.getConnection();
        try {
            assertNull(ScheduledArchivalOperations.selectByName(name));
            ScheduledArchivalOperations.insert(a);
            ScheduledArchivalService b = ScheduledArchivalOperations.selectByName(name);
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
