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
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static com.wm.app.tn.archive.ScheduledArchivingUtils.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Archive schedules as tasks of the scheduler stand-in: validation, the task operations, the name-to-task map
 * and the stored services. The archive service itself is not part of the code: a recorder stands in for it.
 */
class ArchiveScheduleTest {
    /** Inputs of the runs of wm.tn.archive:extendedArchive, with the user each ran as under "$user". */
    private static final List<IData> runs = new CopyOnWriteArrayList<>();
    private final String name = "arch-" + UUID.randomUUID();

    @BeforeAll
    static void start() throws Exception {
        TestHome.start();
        HostServicesScheduler.register();
        Service.register("wm.tn.archive:extendedArchive", p -> {
            IData run = IDataUtil.clone(p);
            ValuesEmulator.put(run, "$user", InvokeState.getCurrentUser().getName());
            runs.add(run);
            return null;
        });
    }

    private static DeliverySchedule sched(String type, String... fields) {
        IData d = IDataFactory.create();
        ValuesEmulator.put(d, "type", type);
        for (int i = 0; i < fields.length; i += 2) {
            ValuesEmulator.put(d, fields[i], fields[i + 1]);
        }
        DeliverySchedule s = new DeliverySchedule();
        s.setIData(d);
        return s;
    }

    private ScheduledArchivalService svc(DeliverySchedule s) {
        ScheduledArchivalService a = new ScheduledArchivalService();
        a.setName(name);
        a.setSchedule(s);
        a.setActionType("archive");
        a.setAfterDays(2.9f);
        a.setOptions(new ArchivalOptions());
        return a;
    }

    private static String future(long ms, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + ms));
    }

    private static IData call(String svc, String key, String value) throws Exception {
        IData p = IDataFactory.create();
        ValuesEmulator.put(p, key, value);
        return Service.doInvoke("pub.scheduler", svc, p);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private void refused(DeliverySchedule s, String expected) {
        ScheduledArchivalException e = assertThrows(ScheduledArchivalException.class, () -> validateSchedule(svc(s)));
        assertFalse(expected.isEmpty());
        assertEquals(expected, e.getMessage());
    }

    @Test
    void validateRefusesEachMistakeWithItsMessage() throws Exception {
        refused(null, SystemLog2.clientFormat(0, 2213, name));
        refused(sched(""), SystemLog2.clientFormat(0, 2214, name));
        refused(sched("repeat"), SystemLog2.clientFormat(0, 2220));
        refused(sched("repeat", "interval", "ten"), SystemLog2.clientFormat(0, 2221));
        refused(sched("repeat", "interval", "0"), SystemLog2.clientFormat(0, 2222));
        refused(sched("once", "date", "2030/02/30"), SystemLog2.clientFormat(0, 2223, SystemLog2.clientFormat(0, 2225)));
        refused(sched("complex", "startTime", "24:00:00"), SystemLog2.clientFormat(0, 2224, SystemLog2.clientFormat(0, 2229)));
        refused(sched("once", "date", "2001/01/01", "time", "10:00:00"), SystemLog2.clientFormat(0, 2231, name));
        refused(sched("complex", "endTime", "10:00:00"), SystemLog2.clientFormat(0, 2232));
        refused(sched("complex", "endDate", "2001/01/01"), SystemLog2.clientFormat(0, 2233));
        refused(sched("complex", "startDate", "2099/01/02", "endDate", "2099/01/01"), SystemLog2.clientFormat(0, 2234));
        DeliverySchedule ok = sched("complex", "endDate", "2099/01/01");
        validateSchedule(svc(ok));
        assertEquals("00:00:00", ok.getEndTime());
    }

    @Test
    void addedScheduleIsListedRunsAndIsSuspendedResumedUpdatedAndCancelled() throws Exception {
        scheduleArchivalSvc(svc(sched("repeat", "interval", "1")), OP_ADD);
        String id = getArchiveSchedules().get(name);
        assertTrue(scheduled(name));
        assertTrue(Arrays.asList((String[]) ValuesEmulator.get(call("getTaskIDs", "x", null), "taskIDs")).contains(id));
        IData info = call("getTaskInfo", "taskID", id);
        assertEquals("wm.tn.archive:extendedArchive", ValuesEmulator.getString(info, "service"));
        assertEquals("repeat", ValuesEmulator.getString(info, "type"));

        await(() -> runs.stream().anyMatch(r -> name.equals(ValuesEmulator.getString(r, "archSvcName"))));
        IData run = runs.stream().filter(r -> name.equals(ValuesEmulator.getString(r, "archSvcName"))).findFirst().get();
        assertEquals("scheduledArchiveService", ValuesEmulator.getString(run, "initiator"));
        assertEquals("archive", ValuesEmulator.getString(run, "operation"));
        assertEquals(2.9f, ValuesEmulator.get(run, "afterDays"));
        assertEquals("Administrator", ValuesEmulator.getString(run, "$user"));

        scheduleArchivalSvc(svc(sched("repeat", "interval", "1")), OP_SUSPEND);
        assertEquals("suspended", ValuesEmulator.getString(call("getTaskInfo", "taskID", id), "state"));
        scheduleArchivalSvc(svc(sched("repeat", "interval", "1")), OP_RESUME);
        assertEquals("active", ValuesEmulator.getString(call("getTaskInfo", "taskID", id), "state"));

        // A change of type cancels the task and adds a new one.
        String date = future(86400000L, "yyyy/MM/dd");
        scheduleArchivalSvc(svc(sched("once", "date", date, "time", "10:00:00")), OP_UPDATE);
        String onceId = getArchiveSchedules().get(name);
        assertNotEquals(id, onceId);
        assertEquals("false", ValuesEmulator.getString(Service.doInvoke("wm.server.schedule", "getUserTask", oid(id)), "validOid"));
        scheduleArchivalSvc(svc(sched("once", "date", date, "time", "11:00:00")), OP_UPDATE);
        assertEquals(onceId, getArchiveSchedules().get(name));
        assertEquals("11:00:00", ValuesEmulator.getString(call("getTaskInfo", "taskID", onceId), "time"));

        scheduleArchivalSvc(svc(sched("once", "date", date, "time", "11:00:00")), OP_CANCEL);
        assertFalse(scheduled(name));
        assertFalse(Arrays.asList((String[]) ValuesEmulator.get(call("getTaskIDs", "x", null), "taskIDs")).contains(onceId));
        scheduleArchivalSvc(svc(sched("once", "date", date, "time", "11:00:00")), OP_CANCEL);
    }

    @Test
    void mapIsRebuiltFromTheSchedulerAndFollowsPeersAndStaleTasks() throws Exception {
        scheduleArchivalSvc(svc(sched("repeat", "interval", "3600")), OP_ADD);
        String id = getArchiveSchedules().get(name);
        // A peer's cancel, then the start's rebuild from the scheduler's tasks
        IData change = IDataFactory.create();
        ValuesEmulator.put(change, "schedRemove", name);
        updateArchiveSched(change);
        assertFalse(scheduled(name));
        assertTrue(alreadyInitialized());
        assertEquals(id, getArchiveSchedules().get(name));

        // A task gone from the scheduler: the update adds a new one
        call("cancelTask", "taskID", id);
        scheduleArchivalSvc(svc(sched("repeat", "interval", "3600")), OP_UPDATE);
        String newId = getArchiveSchedules().get(name);
        assertNotEquals(id, newId);
        assertEquals("repeat", ValuesEmulator.getString(call("getTaskInfo", "taskID", newId), "type"));

        // Cloud mode schedules the cloud archive service, which the default mode's rebuild does not take
        System.setProperty("tn.install.cloud.mode", "true");
        try {
            ScheduledArchivalService cloud = svc(sched("repeat", "interval", "3600"));
            cloud.setName(name + "-cloud");
            cloud.getOptions().setBizDocAttributeEnabled(true);
            scheduleArchivalSvc(cloud, OP_ADD);
        } finally {
            System.clearProperty("tn.install.cloud.mode");
        }
        String cloudId = getArchiveSchedules().get(name + "-cloud");
        IData info = call("getTaskInfo", "taskID", cloudId);
        assertEquals("wm.tn.cloud.admin:executeArchive", ValuesEmulator.getString(info, "service"));
        IData inputs = (IData) ValuesEmulator.get(info, "inputs");
        assertEquals(2, ValuesEmulator.get(inputs, "retentionDays"));
        assertEquals(Boolean.FALSE, ValuesEmulator.get(inputs, "archiveAttributes"));
        getArchiveSchedules().remove(name + "-cloud");
        alreadyInitialized();
        assertFalse(scheduled(name + "-cloud"));

        call("cancelTask", "taskID", cloudId);
        scheduleArchivalSvc(svc(sched("repeat", "interval", "3600")), OP_CANCEL);
    }

    @Test
    void storedServiceIsReadBackAndUpdated() throws Exception {
        ScheduledArchivalService a = svc(sched("complex", "startDate", "2099/01/01", "endDate", "2099/02/01"));
        a.setState("enabled");
        a.getOptions().setActivityLogEnabled(true);
        try {
            assertNull(ScheduledArchivalOperations.selectByName(name));
            ScheduledArchivalOperations.insert(a);
            ScheduledArchivalService b = ScheduledArchivalOperations.selectByName(name);
            assertEquals("enabled", b.getState());
            assertEquals("2099/02/01", b.getSchedule().getEndDate());
            assertTrue(b.getOptions().isActivityLogEnabled());
            assertEquals(2.9f, b.getAfterDays());
            b.setState("suspended");
            ScheduledArchivalOperations.update(b);
            assertEquals("suspended", ScheduledArchivalOperations.selectByName(name).getState());
        } finally {
            Connection c = Datastore.getConnection();
            try (PreparedStatement s = c.prepareStatement("DELETE FROM ScheduledArchivalService WHERE ServiceName = ?")) {
                s.setString(1, name);
                s.executeUpdate();
            } finally {
                Datastore.releaseConnection(c);
            }
        }
    }

    private static IData oid(String id) {
        IData p = IDataFactory.create();
        ValuesEmulator.put(p, "oid", id);
        return p;
    }
}
