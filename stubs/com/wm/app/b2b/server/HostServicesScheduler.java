// Stand-in for the integration server's scheduler: the services pub.scheduler:addOneTimeTask, addRepeatingTask,
// addComplexTask, updateOneTimeTask, updateRepeatingTask, updateComplexTask, cancelTask, suspendTask, resumeTask,
// getTaskIDs and getTaskInfo, and wm.server.schedule:getUserTask. Tasks are kept in memory (persistJob is not
// honoured) and run on daemon threads: a one-time task once at its date and time, then it is gone; a repeating
// task at once and then every interval seconds after the previous run ends; a complex task every minute from its
// start date and time until its end date and time. A run invokes the task's service on a copy of its inputs as its
// runAsUser; a failure goes to the server log and the task stays scheduled.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class HostServicesScheduler {
    private static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Scheduler");
        t.setDaemon(true);
        return t;
    });
    /** Task ID to task, in the order added. */
    private static final Map<String, Task> tasks = new LinkedHashMap<>();

    private HostServicesScheduler() {
    }

    private static final class Task {
        final String id;
        /** "once", "repeat" or "complex". */
        String type;
        /** The pipeline the task was added or last updated with. */
        IData fields;
        boolean suspended;
        ScheduledFuture<?> future;

        Task(String id) {
            this.id = id;
        }
    }

    /** Registers the pub.scheduler services and wm.server.schedule:getUserTask. */
    public static void register() {
        Service.register("pub.scheduler:addOneTimeTask", p -> add(p, "once"));
        Service.register("pub.scheduler:addRepeatingTask", p -> add(p, "repeat"));
        Service.register("pub.scheduler:addComplexTask", p -> add(p, "complex"));
        Service.register("pub.scheduler:updateOneTimeTask", p -> update(p, "once"));
        Service.register("pub.scheduler:updateRepeatingTask", p -> update(p, "repeat"));
        Service.register("pub.scheduler:updateComplexTask", p -> update(p, "complex"));
        Service.register("pub.scheduler:cancelTask", HostServicesScheduler::cancel);
        Service.register("pub.scheduler:suspendTask", p -> suspend(p, true));
        Service.register("pub.scheduler:resumeTask", p -> suspend(p, false));
        Service.register("pub.scheduler:getTaskIDs", HostServicesScheduler::getTaskIDs);
        Service.register("pub.scheduler:getTaskInfo", HostServicesScheduler::getTaskInfo);
        Service.register("wm.server.schedule:getUserTask", HostServicesScheduler::getUserTask);
    }

    /** In: service, inputs, runAsUser, description and the schedule fields of the type. Out: taskID. */
    private static synchronized IData add(IData pipeline, String type) throws ServiceException {
        Task t = new Task(UUID.randomUUID().toString().replace("-", ""));
        t.type = type;
        t.fields = copy(pipeline);
        start(t);
        tasks.put(t.id, t);
        return out("taskID", t.id);
    }

    /** In: taskID and the task's new fields, which replace the old ones. A suspended task stays suspended. */
    private static synchronized IData update(IData pipeline, String type) throws ServiceException {
        Task old = task(pipeline);
        Task t = new Task(old.id);
        t.type = type;
        t.fields = copy(pipeline);
        t.suspended = old.suspended;
        if (!t.suspended) {
            start(t);
        }
        stop(old);
        tasks.put(t.id, t);
        return out("taskID", t.id);
    }

    private static synchronized IData cancel(IData pipeline) throws ServiceException {
        Task t = task(pipeline);
        stop(t);
        tasks.remove(t.id);
        return null;
    }

    private static synchronized IData suspend(IData pipeline, boolean suspend) throws ServiceException {
        Task t = task(pipeline);
        if (suspend && !t.suspended) {
            stop(t);
        } else if (!suspend && t.suspended) {
            start(t);
        }
        t.suspended = suspend;
        return null;
    }

    /** Out: taskIDs, every task's ID. */
    private static synchronized IData getTaskIDs(IData pipeline) {
        return out("taskIDs", tasks.keySet().toArray(new String[0]));
    }

    /**
     * In: taskID. Out: the fields the task was added or updated with (service, inputs, description, runAsUser,
     * schedule fields ...), type, state ("active" or "suspended") and taskID; inputs is always there.
     */
    private static synchronized IData getTaskInfo(IData pipeline) throws ServiceException {
        Task t = task(pipeline);
        IData info = IDataUtil.clone(t.fields);
        IDataCursor c = info.getCursor();
        if (IDataUtil.getIData(c, "inputs") == null) {
            IDataUtil.put(c, "inputs", IDataFactory.create());
        }
        IDataUtil.put(c, "type", t.type);
        IDataUtil.put(c, "state", t.suspended ? "suspended" : "active");
        IDataUtil.put(c, "taskID", t.id);
        c.destroy();
        return info;
    }

    /** In: oid. Out: validOid, "true" when a task of that ID is scheduled, else "false". */
    private static synchronized IData getUserTask(IData pipeline) {
        IDataCursor c = pipeline.getCursor();
        String oid = IDataUtil.getString(c, "oid");
        c.destroy();
        return out("validOid", String.valueOf(oid != null && tasks.containsKey(oid)));
    }

    private static Task task(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String id = IDataUtil.getString(c, "taskID");
        c.destroy();
        Task t = id == null ? null : tasks.get(id);
        if (t == null) {
            throw new ServiceException("No scheduled task with ID " + id);
        }
        return t;
    }

    /** The pipeline without the keys that are not the task's own. */
    private static IData copy(IData pipeline) {
        IData fields = IDataUtil.clone(pipeline);
        IDataCursor c = fields.getCursor();
        for (String key : new String[] {"taskID", "type", "state", "validOid", "taskIDs"}) {
            if (c.first(key)) {
                c.delete();
            }
        }
        c.destroy();
        return fields;
    }

    /** Schedules the task's runs; throws when its service or schedule fields are missing or wrong. */
    private static void start(Task t) throws ServiceException {
        IDataCursor c = t.fields.getCursor();
        String service = IDataUtil.getString(c, "service");
        String interval = IDataUtil.getString(c, "interval");
        String date = IDataUtil.getString(c, "date");
        String time = IDataUtil.getString(c, "time");
        String startDate = IDataUtil.getString(c, "startDate");
        String startTime = IDataUtil.getString(c, "startTime");
        String endDate = IDataUtil.getString(c, "endDate");
        String endTime = IDataUtil.getString(c, "endTime");
        c.destroy();
        if (service == null || service.indexOf(':') < 0) {
            throw new ServiceException("service must name a service as folder:name: " + service);
        }
        long now = System.currentTimeMillis();
        switch (t.type) {
            case "once":
                if (date == null || time == null) {
                    throw new ServiceException("A one-time task needs date and time");
                }
                t.future = timer.schedule(() -> runOnce(t), Math.max(0, millis(date, time) - now), TimeUnit.MILLISECONDS);
                break;
            case "repeat":
                long seconds;
                try {
                    seconds = Long.parseLong(interval == null ? "" : interval.trim());
                } catch (NumberFormatException e) {
                    throw new ServiceException("A repeating task needs an interval in seconds: " + interval);
                }
                if (seconds < 1) {
                    throw new ServiceException("A repeating task needs an interval of 1 second or more: " + interval);
                }
                t.future = timer.scheduleWithFixedDelay(() -> run(t), 0, seconds, TimeUnit.SECONDS);
                break;
            default:
                long begin = startDate == null ? now : millis(startDate, startTime == null ? "00:00:00" : startTime);
                long end = endDate == null ? Long.MAX_VALUE : millis(endDate, endTime == null ? "00:00:00" : endTime);
                t.future = timer.scheduleAtFixedRate(() -> {
                    if (System.currentTimeMillis() > end) {
                        stop(t);
                    } else {
                        run(t);
                    }
                }, Math.max(0, begin - now), 60, TimeUnit.SECONDS);
        }
    }

    private static void stop(Task t) {
        if (t.future != null) {
            t.future.cancel(false);
            t.future = null;
        }
    }

    private static void runOnce(Task t) {
        run(t);
        synchronized (HostServicesScheduler.class) {
            tasks.remove(t.id, t);
        }
    }

    /** Invokes the service on a copy of the inputs as runAsUser (no user when it names none). */
    private static void run(Task t) {
        IData fields;
        synchronized (HostServicesScheduler.class) {
            fields = t.fields;
        }
        IDataCursor c = fields.getCursor();
        String service = IDataUtil.getString(c, "service");
        IData inputs = IDataUtil.getIData(c, "inputs");
        String user = IDataUtil.getString(c, "runAsUser");
        c.destroy();
        IData in = inputs == null ? IDataFactory.create() : IDataUtil.clone(inputs);
        InvokeState.runAs(UserManager.getUser(user), () -> {
            try {
                Service.doInvoke(NSName.create(service), in);
            } catch (Exception e) {
                ServerAPI.logError(e);
            }
        });
    }

    /** date yyyy/MM/dd and time HH:mm:ss as milliseconds. */
    private static long millis(String date, String time) throws ServiceException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setLenient(false);
        try {
            return f.parse(date + " " + time).getTime();
        } catch (ParseException e) {
            throw new ServiceException("Not a date yyyy/MM/dd and time HH:mm:ss: " + date + " " + time);
        }
    }

    private static IData out(String key, Object value) {
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        c.insertAfter(key, value);
        c.destroy();
        return out;
    }
}
