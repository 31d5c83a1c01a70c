package com.wm.app.tn.archive;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.delivery.DeliverySchedule;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.util.B2BCloud;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Keeps a map from archival service name to scheduler task ID and drives the pub.scheduler
 * services to add, update, cancel, suspend and resume archive tasks. Map changes made by add and
 * cancel are sent through ClusterSyncUtil, and updateArchiveSched applies them.
 */
public class ScheduledArchivingUtils {
    public static final int OP_ADD = 0;
    public static final int OP_UPDATE = 1;
    public static final int OP_CANCEL = 2;
    public static final int OP_SUSPEND = 3;
    public static final int OP_RESUME = 4;

    /**
     * In cloud install mode B2B_ARCHIVE_SERVICE is scheduled instead. alreadyInitialized
     * recognises existing tasks by the same mode-dependent name.
     */
    static final String ARCHIVE_SVC = "wm.tn.archive:extendedArchive";
    @B2BCloud
    static final String B2B_ARCHIVE_SERVICE = "wm.tn.cloud.admin:executeArchive";
    // Archive service names mapped to scheduler task IDs
    private static Hashtable<String, String> archvScheds = new Hashtable<String, String>();

    // Validate a schedule. Throws an exception if invalid
    public static void validateSchedule(ScheduledArchivalService archSvc) throws ScheduledArchivalException {
        // archSvc must not be null. Every type other than "repeat" is checked as a dated schedule,
        // unknown types included; only "once" and "complex" get the future checks.
        String archSvcName = archSvc.getName();
        DeliverySchedule sched = archSvc.getSchedule();

        // Make sure we have a schedule
        if (sched == null)
            throw new ScheduledArchivalException(SystemLog2.clientFormat(0, 2213, archSvcName));

        // Make sure we have a type
        String type = sched.getType();
        if (type == null || type.length() == 0)
            throw new ScheduledArchivalException(SystemLog2.clientFormat(0, 2214, archSvcName));

        // Make sure we have valid fields based on the type
        if (type.equals("repeat")) {
            String interval = sched.getInterval();
            if (interval == null || interval.length() == 0)
                throw new ScheduledArchivalException(SystemLog2.clientFormat(0, 2220));

            // Interval must be a number >= 1.
            int i_interval;
            try {
                i_interval = Integer.parseInt(interval);
            }
            catch (NumberFormatException e) {
                throw new ScheduledArchivalException(SystemLog2.clientFormat(0, 2221));
            }
            if (i_interval < 1)
                throw new ScheduledArchivalException(SystemLog2.clientFormat(0, 2222));

        }
        else {
            String dt = null;
            String dtmsg = null;

            // Date fields must be valid dates of format YYYY/MM/DD
            Date sched_date = null;
            int facility = 0;
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            // Strict parsing rejects out-of-range fields such as 2023/02/30 instead of rolling
            // them into the next month.
            df.setLenient(false);
            try {
                dt = sched.getDate();
                if (dt != null && dt.length() > 0) {
                    // dtmsg is set just before each parse so the catch can name the field that
                    // failed. It is never null there, since a ParseException only comes from a
                    // parse that follows an assignment.
                    dtmsg = "2225";
                    sched_date = df.parse(sched.getDate());
                }
                dt = sched.getStartDate();
                if (dt != null && dt.length() > 0) {
                    dtmsg = "2226";
                    sched_date = df.parse(dt);
                }
                dt = sched.getEndDate();
                if (dt != null && dt.length() > 0) {
                    dtmsg = "2227";
                    sched_date = df.parse(dt);
                }
            }
            catch (ParseException e) {
                String msg = SystemLog2.clientFormat(facility, Integer.parseInt(dtmsg));
                throw new ScheduledArchivalException(SystemLog2.clientFormat(0, 2223, msg));
            }

            // Time fields must be valid times of format HH:MM:SS
            String tm = null;
            // Times get their own strict formatter, so values such as 24:00:00 or 12:60:00 are
            // rejected.
            df = new SimpleDateFormat("HH:mm:ss");
            df.setLenient(false);
            try {
                tm = sched.getTime();
                if (tm != null && tm.length() > 0) {
                    dtmsg = "2228";
                    sched_date = df.parse(tm);
                }
                tm = sched.getStartTime();
                if (tm != null && tm.length() > 0) {
                    dtmsg = "2229";
                    sched_date = df.parse(tm);
                }
                tm = sched.getEndTime();
                if (tm != null && tm.length() > 0) {
                    dtmsg = "2230";
                    sched_date = df.parse(tm);
                }
            }
            catch (ParseException e) {
                String msg = SystemLog2.clientFormat(facility, Integer.parseInt(dtmsg));
                throw new ScheduledArchivalException(SystemLog2.clientFormat(0, 2224, msg));
            }

            // For a "Run once ..." schedule, must be in the future
            if (type.equals("once") && before(sched.getDate(), sched.getTime(), null, null))
                throw new ScheduledArchivalException(SystemLog2.clientFormat(0, 2231, archSvcName));

            // For a complex schedule, an end time requires an end date. If
            // an end date has no time, set it to 00:00:00
            if (type.equals("complex")) {
                if ((sched.getEndDate() == null || sched.getEndDate().length() == 0) &&
                        (sched.getEndTime() != null && sched.getEndTime().length() > 0)) {
                    throw new ScheduledArchivalException(SystemLog2.clientFormat(0, 2232));
                }
                else
                    if ((sched.getEndDate() != null) && (sched.getEndDate().length() > 0)) {
                        // This writes to the schedule object the caller passed in, so the stored
                        // schedule keeps the 00:00:00 end time. An end time without an end date is
                        // rejected above, because before() returns false for a missing date and
                        // the end time would never be checked.
                        if (sched.getEndTime() == null || sched.getEndTime().length() == 0)
                            sched.setEndTime("00:00:00");
                    }

                // End date/time must be in the future
                if (before(sched.getEndDate(), sched.getEndTime(), null, null))
                    throw new ScheduledArchivalException(SystemLog2
                            .clientFormat(0, 2233));

                // End date/time must be in the future with respect to the
                // beginning date/time
                if (before(sched.getEndDate(), sched.getEndTime(), sched.getStartDate(), sched.getStartTime()))
                    throw new ScheduledArchivalException(
                            SystemLog2.clientFormat(0, 2234));
            }
        }
    }

    // Adds/updates/deletes a schedule for an archival service
    public static void scheduleArchivalSvc(ScheduledArchivalService archSvc, int op) throws Exception {
        // A null service or schedule is ignored silently, with nothing scheduled or logged.
        if (archSvc == null)
            return;
        String archName = archSvc.getName();
        DeliverySchedule schedule = archSvc.getSchedule();
        if (schedule == null)
            return;

        // Check whether were running in cloud mode
        boolean isCloud = ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode());

        // Create the inputs to attach to this schedule that will be passed to
        // the extended archival service when the schedule runs.
        IData inputs = IDataFactory.create();
        // alreadyInitialized rebuilds the name-to-task map from these two inputs. It matches
        // initiator against this exact string and reads archSvcName as the key, so changing either
        // here without changing it there leaves existing tasks unrecognised.
        ValuesEmulator.put(inputs, "archSvcName", archName);
        ValuesEmulator.put(inputs, "initiator", "scheduledArchiveService");
        // Populate the IData object with input values
        if (isCloud)
            prepareB2BScheduleInputs(archSvc, inputs);
        else
            prepareScheduleInputs(archSvc, inputs);
        schedule.setInputs(inputs);

        // Convert to IData format for schedule service
        IData schedPipe = schedule.getIData();
        IDataCursor cur = schedPipe.getCursor();
        cur.insertAfter("description", archSvc.getDescription());
        cur.insertAfter("persistJob", "false");
        cur.insertAfter("runInCluster", "true");
        cur.insertAfter("runAsUser", "Administrator");
        cur.insertAfter("lateness", "0");
        cur.insertAfter("latenessAction", "0");
        if (isCloud)
            cur.insertAfter("target", "any");
        // The pipeline built from the schedule may already carry a service key. It is overwritten
        // so that exactly one service entry names the archive service for this install mode.
        if (cur.first("service")) {
            cur.setValue(isCloud ? B2B_ARCHIVE_SERVICE : ARCHIVE_SVC);
        }
        else {
            cur.insertAfter("service", isCloud ? B2B_ARCHIVE_SERVICE : ARCHIVE_SVC);
        }

        String id = null;
        int op_local = op;

        // For anything other than an add, look up the current task ID. An
        // update or resume whose task ID is missing or no longer valid
        // is switched to an add.
        if (op_local != OP_ADD) {
            id = archvScheds.get(archName);
            // The scheduler uses this taskID to know which task an update, cancel, suspend or
            // resume applies to.
            if (id != null)
                cur.insertAfter("taskID", id);

            // An update or resume with no stored ID, or with one the scheduler reports invalid,
            // becomes an add.
            if ((op_local == OP_UPDATE) || (op_local == OP_RESUME)) {
                // For update or resume, we only do the operation if there is a
                // current task ID. If the current task ID is invalid, we need
                // to switch from an update to an add
                if (id == null) {
                    op_local = OP_ADD;
                }
                else {
                    if (idNoLongerValid(id)) {
                        archvScheds.remove(archName);
                        op_local = OP_ADD;
                    }
                }
            }
            else {
                // Cancel, suspend and any unknown op land here. With no stored task nothing is
                // invoked. With a stored task the scheduler reports invalid, the entry is dropped
                // and nothing is invoked. A one-time schedule whose time is past, or a complex one
                // whose end is past, is left alone. An unknown op reaches the
                // IllegalArgumentException only when a valid, still-current task is stored.
                if (id != null) {
                    if (idNoLongerValid(id)) {
                        archvScheds.remove(archName);
                        return;
                    }
                    else
                        if (timeHasPassed(schedule))
                        // Time has passed for the schedule. We can just leave
                        // it.
                            return;
                }
                else {
                    // There is no task to act on; just return
                    return;
                }
            }
        }

        // Perform the requested action
        String type = schedule.getType();
        String svc = null;
        final String FOLDER = "pub.scheduler";
        try {
            // The schedule type must be non-null here. Any type other than "repeat" or "complex"
            // is added or updated as a one-time task.
            switch (op_local) {
                case OP_ADD:
                    // add a new schedule for this archval service
                    if (type.equals("repeat"))
                        svc = "addRepeatingTask";
                    else
                        if (type.equals("complex"))
                            svc = "addComplexTask";
                        else
                            svc = "addOneTimeTask";
                    Service.doInvoke(FOLDER, svc, schedPipe);
                    // log an event in the archival events file
                    SystemLog2.log(6, 0, 2237, archName);
                    break;
                case OP_UPDATE:
                    // Update an existing schedule.

                    // Need to check if the schedule type has changed. That is,
                    // for example, whether it has been changed from a repeating
                    // to complex.

                    IData taskPipe = IDataFactory.create();
                    IDataCursor taskCur = taskPipe.getCursor();
                    taskCur.insertAfter("taskID", id);
                    Service.doInvoke(FOLDER, "getTaskInfo", taskPipe);

                    // Get this schedule's type. If is different now,
                    // then must cancel the current one, and add
                    // the new one.
                    String priorType = null;
                    if (taskCur.first("type"))
                        priorType = (String) taskCur.getValue();

                    // A missing prior type is null, so it also counts as a change. The nested
                    // cancel removes the old entry and the nested add stores the new ID. After the
                    // break op_local is still OP_UPDATE, so the code below leaves the map alone
                    // and does not overwrite the new ID with the old one still in schedPipe.
                    if (!type.equals(priorType)) {
                        // schedule types have changed; cancel existing one and
                        // add a new one
                        scheduleArchivalSvc(archSvc, OP_CANCEL);
                        scheduleArchivalSvc(archSvc, OP_ADD);
                        break;
                    }

                    if (type.equals("repeat"))
                        svc = "updateRepeatingTask";
                    else
                        if (type.equals("complex"))
                            svc = "updateComplexTask";
                        else
                            svc = "updateOneTimeTask";
                    Service.doInvoke(FOLDER, svc, schedPipe);
                    // log an event in the archival events file
                    SystemLog2.log(6, 0, 2241, archName);
                    break;
                case OP_CANCEL:
                    // Cancel the specified schedule.
                    Service.doInvoke(FOLDER, "cancelTask", schedPipe);
                    // log an event in the archival events file
                    SystemLog2.log(6, 0, 2238, archName);
                    break;
                case OP_SUSPEND:
                    // Suspend the specified schedule
                    Service.doInvoke(FOLDER, "suspendTask", schedPipe);
                    // Log an event in the archival event log
                    SystemLog2.log(6, 0, 2239, archName);
                    break;
                case OP_RESUME:
                    // Resume the specified schedule
                    Service.doInvoke(FOLDER, "resumeTask", schedPipe);
                    // Log an event in the archival event log
                    SystemLog2.log(6, 0, 2240, archName);
                    break;
                default:
                    throw new IllegalArgumentException("op = " + op_local);
            }

            // Get the ID of the schedule for which we just added, canceled, or
            // updated an operation.
            String job_id = null;
            // For ops other than add, this is the ID inserted before the call. For an add, it is
            // whatever taskID the scheduler call left in schedPipe. If there is none, only a
            // warning is logged and the schedule is not tracked in archvScheds.
            if (cur.first("taskID")) {
                job_id = (String) cur.getValue();
            }
            // If we have a valid task ID, add the new schedule ID to
            // the archvScheds object. If this is a cancel operation,
            // remove the cancelled schedule from ID from archvScheds
            // object. We don't do this for a schedule suspend/resume
            // because in this case, the ID of the schedule does not
            // change.
            if (job_id != null) {
                synchronized (archvScheds) {
                    if (op_local == OP_CANCEL) {
                        archvScheds.remove(archName);
                        IData data = IDataFactory.create(1);
                        ValuesEmulator.put(data, "schedRemove", archName);
                        ClusterSyncUtil.notifyChange(ClusterSyncUtil.ARCHIVE_SCHED_CHANGE, data);
                    }
                    else
                        if (op_local == OP_ADD) {
                            archvScheds.put(archName, job_id);
                            IData data = IDataFactory.create(1);
                            ValuesEmulator.put(data, "schedAdd", new String[] { archName, job_id });
                            ClusterSyncUtil.notifyChange(ClusterSyncUtil.ARCHIVE_SCHED_CHANGE, data);
                        }
                }
            }
            else {
                // log a warning in the event logs
                SystemLog2.logInfo(5, 3011, archName);
            }
        }
        finally {
            cur.destroy();
        }
    }

    /**
     * Applies the schedAdd and schedRemove entries that scheduleArchivalSvc sends through
     * ClusterSyncUtil.notifyChange. schedAdd is used only as a two-element [name, taskID] array;
     * anything else is ignored. When both keys are present, the add is applied before the remove.
     * Hashtable rejects null keys and values, so a null element throws NullPointerException.
     */
    public static void updateArchiveSched(IData input) {
        String[] add = (String[]) ValuesEmulator.get(input, "schedAdd");
        String remove = ValuesEmulator.getString(input, "schedRemove");
        if ((add != null) && (add.length == 2))
            archvScheds.put(add[0], add[1]);
        if (remove != null)
            archvScheds.remove(remove);
    }

    // Returns true if a schedule for a service is found in the hashtable
    public static boolean scheduled(String archSvcName) {
        // Hashtable.containsKey throws on a null key, so null is answered here.
        if (archSvcName == null)
            return false;
        return archvScheds.containsKey(archSvcName);
    }

    // Returns true if the given task id is no longer valid, else false is
    // returned.
    private static boolean idNoLongerValid(String id) throws Exception {
        IData d = IDataFactory.create();
        IDataCursor cur = d.getCursor();
        cur.insertAfter("oid", id);
        Service.doInvoke("wm.server.schedule", "getUserTask", d);

        // Only an explicit "false" marks the ID invalid. A missing validOid, or any other value,
        // counts as valid and the task is kept.
        if (cur.first("validOid")) {
            String validOid = (String) cur.getValue();
            if ("false".equals(validOid)) {
                return true;
            }
        }
        return false;
    }

    // Returns true if dt tm (date and time) is before compareDt compareTm wrt
    // to the system calendar. Returns false if a date was not specifed or if
    // this date/time is equal to the compare date/time
    public static boolean before(String dt, String tm, String compareDt, String compareTm) throws ScheduledArchivalException {
        // A missing date never counts as past. So a once schedule without a date, or a complex
        // schedule without an end date, passes the "in the future" checks.
        if (dt == null || dt.length() == 0)
            return false;

        // Build the date string
        String pattern = null;
        String dtStr = null;
        if ((tm == null) || (tm.length() == 0)) {
            dtStr = dt;
            pattern = "yyyy/MM/dd";
        }
        else {
            // Date and time are joined with no separator to match the pattern, e.g. "2024/05/01"
            // and "13:30:00" give "2024/05/0113:30:00".
            dtStr = dt + tm;
            pattern = "yyyy/MM/ddHH:mm:ss";
        }

        // Build date string for compare time.
        String patternC = null;
        String dtStrC = null;
        // The current time is used only when both compare arguments are null. A null date with a
        // time yields "null" plus the time, and an empty date reaches the parser as is; both fail
        // with 2235.
        if ((compareTm == null) || (compareTm.length() == 0)) {
            dtStrC = compareDt;
            patternC = "yyyy/MM/dd";
        }
        else {
            dtStrC = compareDt + compareTm;
            patternC = "yyyy/MM/ddHH:mm:ss";
        }

        // Build the compare object. This is the date object to compare
        // against.
        Date compareDate = null;
        if (compareDt == null && compareTm == null) {
            // In this case, compare it against the current
            // date and time.
            compareDate = new Date();
        }
        else {
            // Otherwise, use the strings we've built
            try {
                // These formatters keep the default lenient parsing, so out-of-range fields roll
                // over: 2024/02/30 reads as 2024/03/01.
                SimpleDateFormat df = new SimpleDateFormat(patternC);
                compareDate = df.parse(dtStrC);
            }
            catch (ParseException e) {
                throw new ScheduledArchivalException(
                        SystemLog2.clientFormat(0, 2235));
            }
        }

        Date date = null;

        // Now build the date string.
        try {
            SimpleDateFormat df = new SimpleDateFormat(pattern);
            date = df.parse(dtStr);
        }
        catch (ParseException e) {
            throw new ScheduledArchivalException(
                    SystemLog2.clientFormat(0, 2236));
        }

        // Compare this date to that compare one.
        if (date.before(compareDate)) {
            // Equal instants are not "before", so an end equal to the start, or to the current
            // time, is accepted.
            return true;
        }
        else
            return false;
    }

    // return true if the beginning/ending time has passed for a schedule
    public static boolean timeHasPassed(DeliverySchedule sched) throws ScheduledArchivalException {
        String type = sched.getType();
        // A repeating schedule never counts as passed. The type must be non-null.
        if (type.equals("once") && before(sched.getDate(), sched.getTime(), null, null))
            return true;
        if (type.equals("complex") && before(sched.getEndDate(), sched.getEndTime(), null, null))
            return true;
        return false;
    }

    // Checks if server has already been initalized by checking if archive
    // schedules have already been added.
    public static boolean alreadyInitialized() {
        // Besides answering the question, this fills archvScheds from the scheduler's tasks. A
        // task counts only when it runs the archive service for the current install mode and its
        // inputs carry initiator "scheduledArchiveService". Entries are only added, never cleared,
        // and if two tasks share an archSvcName the later ID wins. If getTaskIDs fails, false is
        // returned and the map is untouched; a task whose info lookup fails is skipped.
        boolean isCloud = ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode());
        // Get a set of all schedule IDs. This lets
        // us narrow down the scheds we're interested in.
        IData data = null;
        try {
            // Call the getTaskIDs service, passing it
            // and empty input.
            data = Service.doInvoke("pub.scheduler", "getTaskIDs", IDataFactory.create());
        }
        catch (Exception e) {
            e.printStackTrace();
            return false; // an exception was thrown -- we're not initialized
        }

        // Get the list of task IDs
        String[] ids = (String[]) ValuesEmulator.get(data, "taskIDs");
        boolean foundArchSchSvcs = false;

        if (ids != null) {
            // Get info on all tasks -- we have to check
            // for tasks that we've scheduled, so we'll just
            // look at the service name.
            IData in = IDataFactory.create();
            IDataCursor cur = in.getCursor();
            // One input pipeline is reused for every task; its taskID value is overwritten for
            // each ID.
            cur.insertAfter("taskID", null);

            for (int i = 0; i < ids.length; i++) {
                cur.first("taskID");
                cur.setValue(ids[i]);

                // Get info on the current task
                IData out;
                try {
                    out = Service.doInvoke("pub.scheduler", "getTaskInfo", in);
                }
                catch (Exception e) {
                    // An exception was thrown. Just skip to the next one.
                    continue;
                }

                // See if this is one of our archive tasks by looking
                // at the service name
                String svc = ValuesEmulator.getString(out, "service");
                IDataCursor outCur = out.getCursor();

                // Get the task inputs
                IData inputs = null;
                String initiator = null;
                if (outCur.first("inputs")) {
                    inputs = (IData) outCur.getValue();
                }
                if (inputs != null) {
                    IDataCursor inputsCur = inputs.getCursor();
                    if (inputsCur.first("initiator"))
                        initiator = (String) inputsCur.getValue();
                    inputsCur.destroy();
                }

                // The result is discarded; the initiator tested below is the one read from the
                // task inputs.
                ValuesEmulator.getString(out, "initiator");

                // Check whether the task runs the archive service
                String service_name = isCloud ? B2B_ARCHIVE_SERVICE : ARCHIVE_SVC;
                if (service_name.equals(svc)) {
                    // Check that this service was initiated by one of our
                    // scheduled archive services by looking at the `initiator'
                    // field passed into the archive service.

                    if ("scheduledArchiveService".equals(initiator)) {
                        String archvName = ValuesEmulator.getString(inputs, "archSvcName");
                        archvScheds.put(archvName, ids[i]);
                        foundArchSchSvcs = true;
                    }
                }
                outCur.destroy();
            }
            cur.destroy();
        }
        return foundArchSchSvcs;
    }

    // set the archive service inputs
    private static void prepareScheduleInputs(ScheduledArchivalService archSvc, IData inputs) {
        ValuesEmulator.put(inputs, "operation", archSvc.getActionType());
        ValuesEmulator.put(inputs, "deletionType", archSvc.getDeletionType());
        ValuesEmulator.put(inputs, "docTypeId", archSvc.getDocTypeID());
        ValuesEmulator.put(inputs, "senderId", archSvc.getSenderID());
        ValuesEmulator.put(inputs, "receiverId", archSvc.getReceiverID());
        ValuesEmulator.put(inputs, "systemStatus", archSvc.getProcessingStatus());
        ValuesEmulator.put(inputs, "userStatus", archSvc.getUserStatus());
        ValuesEmulator.put(inputs, "options", archSvc.getOptions());
        ValuesEmulator.put(inputs, "maxRows", archSvc.getMaxRows());
        ValuesEmulator.put(inputs, "afterDays", Float.valueOf(archSvc.getAfterDays()));
        ValuesEmulator.put(inputs, "batchSize", archSvc.getBatchSize());
        ValuesEmulator.put(inputs, "backOffTime", archSvc.getBackOffTime());
        ValuesEmulator.put(inputs, "deletemaxtsPro", archSvc.getDeletemaxtsPro());
        ValuesEmulator.put(inputs, "deletemaxtsAch", archSvc.getDeletemaxtsArchival());
    }

    @B2BCloud
    private static void prepareB2BScheduleInputs(ScheduledArchivalService scheduledArchivalService, IData inputs) {
        ValuesEmulator.put(inputs, "actionType", scheduledArchivalService.getActionType());
        ValuesEmulator.put(inputs, "deletionType", scheduledArchivalService.getDeletionType());
        // The cast truncates fractional days, e.g. 2.9 becomes 2 retention days.
        ValuesEmulator.put(inputs, "retentionDays", (int) scheduledArchivalService.getAfterDays());
        ValuesEmulator.put(inputs, "archivePayload",
                Boolean.valueOf(scheduledArchivalService.getOptions().isBizDocContentEnabled()));
        ValuesEmulator.put(inputs, "archiveActivityLogs",
                Boolean.valueOf(scheduledArchivalService.getOptions().isActivityLogEnabled()));
        // Attributes are archived only when both the attribute and the array-attribute options are
        // enabled.
        ValuesEmulator.put(inputs, "archiveAttributes", Boolean.valueOf(scheduledArchivalService.getOptions().isBizDocAttributeEnabled()
                && scheduledArchivalService.getOptions().isBizDocArrayAttributeEnabled()));
    }

    @B2BCloud
    public static Hashtable<String, String> getArchiveSchedules() {
        // Returns the live map, not a copy; changes made through it change which tasks
        // scheduleArchivalSvc acts on.
        return archvScheds;
    }
}
