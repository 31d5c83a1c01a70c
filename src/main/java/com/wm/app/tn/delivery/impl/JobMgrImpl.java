package com.wm.app.tn.delivery.impl;

import com.google.common.collect.Lists;
import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.DeliveryUtils;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.exception.RestartDeliveryException;
import com.wm.app.tn.manage.OmiNotifTask;
import com.wm.app.tn.manage.OmiTimer;
import com.wm.app.tn.manage.OmiUtils;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.util.B2BCloud;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.I18NUtil;
import com.wm.app.tn.util.StringUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Strings;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Job manager with one sweeper thread, the runner, that polls DeliveryStore for active jobs and
 * hands ready ones to ThreadManager, with at most maxjobs running at once. Job state is persisted
 * through DeliveryStore; this object keeps only counts and flags.
 */
class JobMgrImpl extends JobMgr {

    /**
     * Passed as the load-content flag. Lookups that need only the status pass !LOAD_CONTENT.
     */
    public static final boolean LOAD_CONTENT = true;
    
    /** The job manager's thread */
    private Thread runner;

    /**
     * Sweep interval in milliseconds, set as t * 1000 by changeSweepTime. A value of 0 removes the
     * sleep between sweeps.
     */
    private long timeout;

    /**
     * Minimum TTW in milliseconds from DeliveryUtils, read only for the warning in
     * changeSweepTime.
     */
    private long minTtw;

    /**
     * Retry thread for failed database updates, started by startDbUpdaterThread.
     */
    private Thread jobUpdater;

    /** Job Manager reference count */
    private int mgrRefs;

    /** Are there jobs available to run? */
    private boolean jobsToRun;

    /** Number of threads waiting for jobs to complete */
    private int waiters;

    /** The name of this server */
    private String serverId;

    /** Monitor used to put the sweeper to sleep and wake it up. */
    private Object jobsObj;

    /** Number of jobs that can execute simultaneously */
    private int maxjobs;

    /** Number of jobs currently executing */
    private int activejobs;

    /** Default sweep time in seconds */
    private final long DEFAULT_SWEEPTIME = 300L;

    /**
     * Guards the activejobs updates made by JobExecutor.
     */
    private Object activeJobsLock;

    /** number of tasks to process in each batch */
    private static final int DEFAULT_TASK_CHUNK_SIZE = 25;

    /** name of the system property */
    private static final String TASK_PROCESS_BATCH_SIZE = "b2b.api.task.process.batch.size";

    /**
     * The order matters: debug flag, capacity, server id, store init, monitors, sweep time,
     * recovery of interrupted jobs, and finally postInit to start the runner. Failing to resolve
     * the server id or to open the store throws DeliveryException.
     */
    JobMgrImpl() throws DeliveryException {
        String errMsg = null;

        setDebug(System.getProperty("tn.task.debug", "false"));

        activejobs = 0;
        try {
            // 0 means read tn.task.threadpool.pct; a parse error is only logged.
            setMaxThreadPoolPct(0);
        } catch (Exception exc) {
            SystemLog2.log(9, exc.getMessage());
        }

        /*
         * Get the name of this server. If this is not set, fail.
         */
        serverId = System.getProperty("tn.jm.serverId", ServerAPI
                .getServerName());
        // The property tn.jm.serverId takes precedence over the server name. Without either, the
        // job manager cannot start.
        if (serverId == null) {
            errMsg = SystemLog2.clientFormat(5, 5066);
            SystemLog2.logCritical(5, 5066);
            throw new DeliveryException(errMsg);
        }

        DeliveryUtils.init();

        try {
            // The store is initialised with the server id, so the id must be resolved first.
            DeliveryStore.init(serverId, false);
        } catch (DatastoreException exc) {
            errMsg = SystemLog2.clientFormat(5, 5026, serverId,
                    SystemLog2.getMessage(exc));
            SystemLog2.logCritical(5, 5026, serverId, SystemLog2
                    .getMessage(exc));
            throw new DeliveryException(errMsg, exc);
        }

        // The monitors exist before recovery and before postInit starts the runner that waits on
        // jobsObj.
        jobsObj = new Object();
        activeJobsLock = new Object();
        //
		// Make sure the minimum sweep time is correct.
		//
		try {
			// 0 means read tn.task.sweepTime; errors are logged and construction continues.
			changeSweepTime( 0 );
		} catch ( Exception exc ) {
			SystemLog2.log( 9, exc.getMessage() );
		}

		//
		// If we didn't shut down cleanly, there may be jobs that
		// were interrupted that we should retry. Mark them as attempted,
		// move new jobs out of the new state and save them.
		//
		if ( DeliveryStore.activeJobs() ) {
            Hashtable activeJobs = DeliveryStore.getActiveJobs();
            // check all the active jobs
            for (Enumeration e = activeJobs.keys(); e.hasMoreElements();) {
				String id = ( String ) e.nextElement();
				GuaranteedJob job = ( GuaranteedJob ) activeJobs.get( id );
                // Jobs found active at startup were running when the server stopped, so they count
                // as attempted.
                job.setAttempted(true);
                //
                if (job.isNew()) {
                    // Moves a new job out of the new state, because JobExecutor returns without
                    // invoking jobs that are still new.
                    job.setStatus(1);
                    //
                    if (!job.save()) {
                        SystemLog2.logInfo(5, 5013, id);
                    }
				}
			}
			// set the flg as there are jobs to run
			jobsToRun = true;
		}

        SystemLog2.log(6, 5, 5033, serverId);
        // invoke post-initialization
        postInit();

    }

    /**
     * Starts the runner and the OMI operational notifier. The constructor calls this last.
     */
    protected void postInit() {
        // The runner executes this object's run(). As a daemon it does not keep the JVM alive.
        runner = new ServerThread(this);
		runner.setDaemon( true );
		runner.start();

        SystemLog2.log(8, 5, 5008, DateFormat.getDateTimeInstance().format(
                new Date()));

		// wait until the runner thread is alive
		while ( !runner.isAlive() )
			Thread.yield();

        // The initial reference is counted only after the runner thread is alive.
        access();

        // set the JobMgr Started here
        OmiUtils.setJobMgrStarted(true);
        //
        OmiNotifTask opTask = new OmiNotifTask("TNTaskManager",
                "OPERATIONAL", null);
        //
        OmiTimer opTimer = new OmiTimer(15000, 60,
                0, opTask, true);
        //
        Thread opNotifThread = new ServerThread(opTimer);
        opNotifThread.setDaemon(true);
        opNotifThread.start();

    }

    /**
     * Add a reference to the job manager.
     */
    public void access() {
        synchronized (this) {
            mgrRefs++;
        }
    }

    /** Returns the name of this server */
    public String getServerId() {
        return serverId;
    }

    /*
     * Change the frequency at which we poll to see whether there are tasks to
     * run.
     * 
     * @param seconds The new sweep time in seconds. If set to 0, we read the
     * tn.task.sweepTime property to determine the new value. If this isn't set,
     * use 300 seconds (5 minutes).
     */
    public void changeSweepTime(long seconds) {
        long t;
		// A positive value is used as given. 0 or a negative value falls back to
		// tn.task.sweepTime, then to 300.
		if ( seconds > 0 ) {
            t = seconds;
		} else {
			try {
				String s = System.getProperty( "tn.task.sweepTime", Long.toString( DEFAULT_SWEEPTIME ) );
				t = Long.parseLong( s );
			} catch ( NumberFormatException nfe ) {

				// Error -- log a warning, then set default

				SystemLog2.logCritical( 5, 5091, System.getProperty( "tn.task.sweepTime" ) );
                t = DEFAULT_SWEEPTIME;
			}
		}

		// Warn if the sweep time exceeds the minimum TTW.

        minTtw = DeliveryUtils.getMinTtw();
		// This is only a warning, and a minTtw below 0 skips it. For example, t = 300 with minTtw
		// = 60000 logs 300 sec against 60 sec, and 300 is still applied.
		if ( minTtw > -1 && ( t * 1000 ) > minTtw ) {
			SystemLog2.log( 8, 5, 5023, new String[] {
                    I18NUtil.concat(I18NUtil.formatNumber(t), " sec"),
                    I18NUtil.concat(I18NUtil.formatNumber(minTtw / 1000), " sec") });
		}

        // convert to milliseconds
        timeout = t * 1000L;

        SystemLog2.log(6, 5, 5032, I18NUtil.concat(I18NUtil.formatNumber(t),
                " seconds"));
    }

    /**
     * Returns the length of time between the execution of jobs, in
     * milliseconds.
     */
    public long getSweepTime() {
        return timeout;
    }

    /*
     * Release a reference to the job manager. The value of mgrRefs is
     * floored at 0.
     */
    public void release() {
        synchronized (this) {
            if (mgrRefs > 0) {
                mgrRefs--;
            }
        }
    }

    /** Returns true if delivery is enabled. */
    public boolean enabled() {
        return JobMgr.enabled;
    }

    /**
     * Shuts down the JobMgr and initializes it again.
     */
    public void reset() throws DeliveryException {
        // shutdown(false) throws when jobs are still queued or when the manager is already
        // disabled, so init runs only after a clean stop.
        shutdown(false);
        JobMgr.init();
    }

    /**
     * Terminates the job processor thread.
     * 
     * @param force  If set to <code>true</code>, then the JobMgr is shutdown even
     *              if it currently has jobs in its queue. Otherwise a
     *              DeliveryException is thrown when jobs are queued.
     * @return <code>true</code>
     */
    public boolean shutdown(boolean force) throws DeliveryException {
        // creating new class instance to publish the omi event data.

        if (OmiUtils.isOmiEnabled()) {
            // The STOPPING notice is sent before the checks, so it also goes out when shutdown
            // then throws.
            OmiNotifTask omiTask = new OmiNotifTask(
                    "TNTaskManager",
                    "STOPPING", null);
            omiTask.runTask();
        }
        //
        if (JobMgr.getJobMgr() != null) {
            // see if we're already shut down
            checkEnabled();
            //
            // then make sure there are no jobs active
            //
			SystemLog2.log( 6, 5, 5035, DateFormat.getDateTimeInstance().format( new Date() ) );
            // Without force, queued jobs abort the shutdown. With force, they are logged and left
            // in the store.
            if (hasJobs()) {
                if (!force) {
                    throw new DeliveryException(SystemLog2.clientFormat(5,
                            5006));
                }
                SystemLog2.logInfo(5, 5030);
            }

            if ( TASK_DEBUG ) {				
				SystemLog2.logCritical( "TN Task Manager - Job Manager Terminating using ThreadInfo - "
						+ StringUtil.getCurrentThreadInfo() );
            }

            // After terminate, enabled is false and the runner's loop ends.
            terminate();
            //
            // Set the JobMgr as stopped.
            OmiUtils.setJobMgrStarted(false);
            // create the new one to notify about the stopping of TN services
            // when OMI is on
            if (OmiUtils.isOmiEnabled()) {
                OmiNotifTask sTask = new OmiNotifTask(
                        "TNTaskManager",
                        "STOPPED", SystemLog2
                                .serverFormat(2, 4023));
                sTask.runTask();
            }
        }
        return true;
    }

    /**
     * Kills the Job Manager. The main loop is terminated.
     */
    private void terminate() {
        // mark the job manager as disabled
        enabled = false;

        // Uses the same monitor as access and release, so the count cannot rise between the reset
        // and the refresh.
        synchronized (this) {
            mgrRefs = 0;
            JobMgr.refresh();
        }

        // now interrupt the job manager's thread if we're not it
        if (runner.isAlive() && runner != Thread.currentThread())
            runner.interrupt();
    }

    /** Shut down the job manager */
    private void disable(Throwable thr) {
        // Idempotent. Unlike terminate, it neither resets references nor interrupts the runner,
        // which leaves its loop because enabled is now false.
        if (!enabled())
            return; // already disabled

        // mark the job manager as disabled
        enabled = false;

        SystemLog2.logCritical(5, 5011, new String[] {
                DateFormat.getDateTimeInstance().format(new Date()),
                SystemLog2.getMessage(thr) });
    }

    /**
     * Change the server for the given job. May throw an exception
     * if the job has started running
     * 
     * @param jobId The id of the job to change. The job can be running on any
     * server.
     * @param newId The server on which to run this job.
     * @exception DeliveryException the job can't be moved or the specified
     * job doesn't exist
     */
    public void changeServerForJob(String jobId, String newId)
            throws DeliveryException {
        // Loaded from any server, with content, since the job may belong to another server.
        GuaranteedJob job = getAnyJob(jobId, LOAD_CONTENT);
        String errMsg = null;

        if (job == null) {
            errMsg = SystemLog2.clientFormat(5, 5052, jobId, newId);
            SystemLog2.logWarning(5, 5052, jobId, newId);
            throw new DeliveryException(errMsg);
        } else if (!Service.isClusterAware()) {
            /*
             * If this is non-clustered we disallow moving of jobs if they are
             * done
             */
            if (job.isDone()) {
                errMsg = SystemLog2.clientFormat(5, 5019, jobId, newId);
                SystemLog2.logWarning(5, 5019, jobId, newId);
                throw new DeliveryException(errMsg);
            }

            /*
             * If the job is NEW, update its status so it will get
             * executed on the new server
             */
            if (job.isNew()) {
                // A new job would be skipped by JobExecutor, so it is moved to status 1 before the
                // move.
                job.setStatus(1);
            }
            moveJob(job, newId);
        } else {
            /*
             * For clustered servers we have to check if the original server is
             * still up. If it isn't, then any job that is not done can be moved.
             */
            Context ctx = new Context(1);
            // origServerUp stays false in two cases: the original server is not a cluster host,
            // or it does not answer. The rules for an unreachable server then apply.
            boolean origServerUp = false;
            boolean okToMove = false;
            String origServer = job.getServerId();

            // Ping original server
            if (serverInCluster(origServer)) {
                try {
                    ctx.connect(origServer, null, null);
                    ctx.invoke("wm.server", "ping", null);
                    origServerUp = true;
                    ctx.disconnect();
                } catch (ServiceException e) {
                    ctx.disconnect();
                    SystemLog2.log(9, e.getMessage());
                }
            }

            // Ping new server
            if (!newId.equals(serverId)) {
                // The job moves only after the target answers a ping. A failed ping throws with
                // nothing changed.
                try {
                    ctx.connect(newId, null, null);
                    ctx.invoke("wm.server", "ping", null);
                    ctx.disconnect();
                } catch (ServiceException e) {
                    errMsg = SystemLog2.clientFormat(5, 5054, jobId, newId, SystemLog2
                            .getMessage(e));
                    SystemLog2.logWarning(5, 5054, jobId, newId, SystemLog2
                            .getMessage(e));
                    throw new DeliveryException(errMsg);
                }
            }

            // OK...we successfully contacted the new server.
            String cMsg = null, sMsg = null;
            // While the original server is alive, only failed or stopped jobs can be taken from
            // it.
            if (origServerUp) {
                // We only move the job if it is FAILED or STOPPED
                if (job.isFailed() || job.isStopped()) {
                    okToMove = true;
                } else {
                    cMsg = SystemLog2.clientFormat(5, 5055, jobId, newId,
                            origServer);
                    sMsg = SystemLog2.serverFormat(5, 5055, jobId, newId,
                            origServer);
                }
            } else {
                // The original server is not reachable,
                // so we can move jobs that are not in done state.
                if (job.isDone()) {
                    cMsg = SystemLog2.clientFormat(5, 5056, jobId, newId, origServer);
                    sMsg = SystemLog2.serverFormat(5, 5056, jobId, newId, origServer);
                } else {
                    // With the original server gone, any job that is not done may move, for
                    // example one left running there.
                    okToMove = true;
                    if (job.isNew()) {
                        job.setStatus(1);
                    }
                }
            }

            // cMsg and sMsg are set on every branch that leaves okToMove false.
            if (okToMove)
                moveJob(job, newId);
            else {
                SystemLog2.logWarning(sMsg);
                throw new DeliveryException(cMsg);
            }
        }
    }

    /*
     * Return an (unordered) list of the jobs in the job table. 
     */
    public String[] getJobIds() {
        return DeliveryStore.listJobs();
    }

    /**
     * Returns the job with the given id from this server's job table.
     */
    public GuaranteedJob getJob(String jobId, boolean getContent) {
        return getJob(jobId, getContent, true);
    }

    public GuaranteedJob getJob(String jobId, boolean getContent, boolean includeBizDocErrors) {
        return DeliveryStore.getJob(jobId, getContent, includeBizDocErrors);
    }

    public GuaranteedJob getAnyJob(String jobId, boolean load) {
        return getAnyJob(jobId, load, true);
    }

    public GuaranteedJob getAnyJob(String jobId, boolean load, boolean loadBizDocError) {
        return DeliveryStore.getAnyJob(jobId, load, loadBizDocError);
    }
    
    /** Returns the output of a job, waiting up to maxWaitTime ms for it to complete. */
    public IData getJobOutput(String jobId, long maxWaitTime)
            throws DeliveryException {
        String msg = null;
        // Looked up without content, since only the status and output are read.
        GuaranteedJob job = DeliveryStore.getJob(jobId, !LOAD_CONTENT);

        if (job == null)
            throw new DeliveryException(SystemLog2.clientFormat(5, 5065));

        synchronized (job) {
            // A maxWaitTime below 0 returns null at once. A value of 0 checks completion without
            // waiting. A value above 0 waits up to that many ms.
            if (maxWaitTime < 0)
                return null; // return immediately

            if (maxWaitTime > 0) {
                if (!job.isComplete()) {
                    // wait until done if not yet complete
                    waiters++;
                    // waiters is counted so the runner keeps sweeping while this thread waits. An
                    // interrupt ends the wait early and falls through to the completion check.
                    try {
                        job.wait(maxWaitTime);
                    } catch (InterruptedException excp) {
                    }
                    waiters--;
                }
            }

            // If this job is complete, then just return the output
            // data object that it created. Otherwise throw an exception.
            if (!job.isComplete()) {
                // Still incomplete after the wait, or with no wait at all: throws with the current
                // status.
                msg = SystemLog2.clientFormat(5, 5004,  job.getJobId(),
                        job.getStatus());
                SystemLog2.logInfo(5, 5004, job.getJobId(), job.getStatus());
                throw new DeliveryException(msg);
            }

            return job.getOutputData();
        }

    }

    /**
     * Determine status of a job. Returns null if the job doesn't exist.
     */
    public String getJobStatus(String jobId) throws DeliveryException {
        GuaranteedJob job = DeliveryStore.getJob(jobId, !LOAD_CONTENT);

        return (job != null ? job.getStatus() : null);
    }

    /**
     * Returns true if there are any jobs remaining in the job table.
     */
    public boolean hasJobs() {
        return DeliveryStore.activeJobs();
    }

    /**
     * Returns true if the specified job id exists in the job table.
     */
    public boolean jobExists(String jobId) {
        GuaranteedJob job = DeliveryStore.getJob(jobId, !LOAD_CONTENT);
        return job == null ? false : true;
    }

    /**
     * Move the job from its current server to the new one
     */
    private boolean moveJob(GuaranteedJob job, String newId) {
        // Update the server which will run this job
        String msg = null;
        // The new server id is set before saving. If the save fails, false is returned and no
        // event is published.
        job.setServerId(newId);

        // Save the job to disk under the new server
        if (job.save()) {
            msg = SystemLog2.serverFormat(5, 5012, job.getJobId(), newId);
            SystemLog2.log(6, msg);
            if (EdaUtils.isUserInitiatedEventsPublishable()) {
                AbstractEventFactory instance = AbstractEventFactory
                        .createFactory(EventTypes.TaskActionEventType);
                EDAClientInterface.publish(instance, job.getJobId(),
                        "Reassign", newId);
            }
            return true;
        }
        return false;
    }

    /** Delete the job with the specified job id. */
    public void removeJob(String jobId) throws DeliveryException {
        GuaranteedJob job = null;
        String msg = null;

        // Remove the job from the job table
        job = DeliveryStore.getJob(jobId, !LOAD_CONTENT);
        if (job != null) {
            deleteJob(job);
            if (EdaUtils.isUserInitiatedEventsPublishable()) {
                AbstractEventFactory instance = AbstractEventFactory
                        .createFactory(EventTypes.TaskActionEventType);
                EDAClientInterface.publish(instance, jobId,
                        "Remove");
            }
        } else {
            msg = SystemLog2.clientFormat(5, 5007, jobId);
            SystemLog2.logInfo(5, 5007, jobId);
            throw new DeliveryException(msg);
        }
    }

    private void deleteJob(GuaranteedJob job) throws DeliveryException {
        // Delete the job from the datastore
        String jobId = job.getJobId();
        String clientMsg = null;
        String serverMsg = null;
        // -1 means unset, 1 failure and 2 success. The value is also passed as the activity entry
        // type.
        int logEntry = -1;

        try {
            DeliveryStore.deleteJob(jobId);
            logEntry = 2;
            clientMsg = SystemLog2.clientFormat(5, 5009, jobId);
            serverMsg = SystemLog2.serverFormat(5, 5009, jobId);
        } catch (DatastoreException exc) {
            SystemLog2.logError(exc);
            logEntry = 1;
            clientMsg = SystemLog2.clientFormat(5, 5064, jobId, exc.getMessage());
            serverMsg = SystemLog2.serverFormat(5, 5064, jobId, exc.getMessage());
        }
        //
        String briefMessage = (logEntry == 1) ? SystemLog2
                .serverFormat(5, 5049, jobId)
                : SystemLog2.serverFormat(5, 5099, jobId);
        //
        if (ServerManager.isCloudMode()) {
            // Cloud mode records the outcome on the job and never throws. On premise, the outcome
            // goes to the server log and a failed delete throws.
            job.addActivityEntry(logEntry, briefMessage, serverMsg);
        } else {
            // put it in log output.
            SystemLog2
                    .log(
                            logEntry == 1 ? 2 : 6,
                            serverMsg);
            if (logEntry == 1)
                throw new DeliveryException(clientMsg);
        }

    }

    /**
     * lets the server restart this task and manage it through the next run.
     * 
     * @param jobId
     *            the id of the job to restart
     * @exception DeliveryException
     *                thrown if unable to restart the job
     */
    public void restartJob(String jobId) throws DeliveryException {

        // Loaded with content.
        GuaranteedJob job = DeliveryStore.getJob(jobId, LOAD_CONTENT);

        String msg = null;
        if (job != null) {
            restartJob(job);
            if (EdaUtils.isUserInitiatedEventsPublishable()) {
                AbstractEventFactory instance = AbstractEventFactory
                        .createFactory(EventTypes.TaskActionEventType);
                EDAClientInterface.publish(instance, jobId,
                        "Restart");
            }
            // The flag is set before the wake. If the runner is in the middle of a sweep, it will
            // not sleep afterwards. If it is waiting, it is woken.
            jobsToRun = true;
            wakeRunner();
        } else {
            msg = SystemLog2.clientFormat(5, 5062, jobId);
            throw new DeliveryException(msg);
        }
    }

    /**
     * lets the server restart this task and manage it through the next run.
     * 
     * @param job
     *            the job to restart
     * @exception DeliveryException
     *                thrown if unable to restart the job
     */
    @B2BCloud
    private void restartJob(GuaranteedJob job) throws DeliveryException {
        String clientMsg = null;
        String serverMsg = null;
        boolean cloudMode = ServerManager.isCloudMode();
        String jobId = job.getJobId();

        //
        int activityLogEntry = -1;
        //
        if (!job.isFailed() && !job.isStopped()) {

            // Only failed or stopped jobs can be restarted. Any other status is recorded as a
            // failure.
            clientMsg = SystemLog2.clientFormat(5, 5037, jobId, job
                    .getStatus(), "STOPPED",
                    "FAILED");

            serverMsg = SystemLog2.serverFormat(5, 5037, jobId, job
                    .getStatus(), "STOPPED",
                    "FAILED");

            activityLogEntry = 1;
        }
        // check the queue.
        String queue = job.getQueueName();
        //
        try {
            // A job whose queue no longer exists cannot restart. Database errors in this check are
            // logged and the restart goes ahead.
            if (activityLogEntry == -1 && queue != null) {
                if (QueueOperations.selectByName(queue) == null) {
                    // queue does not exist, cannot restart this job.
                    clientMsg = SystemLog2.clientFormat(5, 5072, jobId);
                    serverMsg = SystemLog2.serverFormat(5, 5072, jobId);

                    activityLogEntry = 1;
                }
            }
        } catch (SQLException e) {
            SystemLog2.logError(e);

        } catch (IOException e) {
            SystemLog2.logError(e);

        }
        // reset the job in this server when no errors occurred.
        if (activityLogEntry == -1) {
            // reset does not persist the job, so save follows.
            job.reset();
            //
            job.save(); // Update the database. reset does not do this.
            //
            clientMsg = SystemLog2.clientFormat(5, 5028, jobId, job.getStatus());
            serverMsg = SystemLog2.serverFormat(5, 5028, jobId, job.getStatus());
            activityLogEntry = 2;
        }
        //
        String briefMessage = (activityLogEntry == 1) ? SystemLog2
                .serverFormat(5, 5050, jobId)
                : SystemLog2.serverFormat(5, 5100, jobId);
        // if a cloud server put in activity log.
        if (cloudMode) {
            // In cloud mode this never throws; failures appear only in the activity log.
            job.addActivityEntry(activityLogEntry, briefMessage, serverMsg);
        } else {
            // On premise, a rejected restart is logged and thrown. A successful one adds an
            // activity entry and a log line.
            if (activityLogEntry != 2) {
                // put it in log output.
                SystemLog2.log(5, serverMsg);
                throw new DeliveryException(clientMsg);
            } else {
                job
                        .addActivityEntry(2,
                                clientMsg, clientMsg);
            }

            // put it in the server output log
            SystemLog2.log(6, serverMsg);
        }
    }

    /**
     * Restart a job assigned to current server.
     * 
     * @param jobId
     *            String represent a job identifier.
     * @exception RestartDeliveryException
     *                thrown if something goes wrong: errorCode defines error
     *                reason.
     */
    @B2BCloud
    public void restartAnyJob(String jobId) throws RestartDeliveryException {
        if (Strings.isEmpty(jobId)) {
            // Illegal State
            throw new IllegalArgumentException("Job Id cannot be null");
        }
        if (!ServerManager.isCloudMode()) {
            // Illegal State
            throw new IllegalStateException(
                    "This method should not be called in On Premise mode");
        }
        // load a job.
        GuaranteedJob job = getAnyJob(jobId, LOAD_CONTENT);
        // Throws RestartDeliveryException with code 2 for a missing job, 1 for a job neither
        // failed nor stopped, and 3 for a missing queue.
        validateJob(jobId, job);
        //
        if (!Strings.isEmpty(getServerId())
                && !getServerId().equals(job.getServerId())) {
            // message the cluster.
            IData jobDetails = IDataFactory.create();
            // A job owned by another server is not reset here. The cluster is notified with the
            // owning server and the job id, and only an activity entry is written locally.
            ValuesEmulator.put(jobDetails, "targetServerID", job.getServerId());
            ValuesEmulator.put(jobDetails, "jobID", job.getJobId());
            //
            ClusterSyncUtil.notifyChange(
                    ClusterSyncUtil.RESTART_JOB_CHANGE, jobDetails);
            //
            String msg = SystemLog2.serverFormat(5, 5103, jobId);
            job.addActivityEntry(2, msg, msg);
            SystemLog2.log(6, msg);
        } else {
            // reset the job in this server
            job.reset();
            // reset does not persist the job, so it is saved. The runner is then woken so the job
            // runs without waiting for the sweep.
            job.save();
            // put it in the server output log
            String msg = SystemLog2.serverFormat(5, 5028, jobId, job.getStatus());
            job.addActivityEntry(2, msg, msg);
            SystemLog2.log(6, msg);
            jobsToRun = true;
            wakeRunner();
        }

    }

    /**
     * Validate restart operation for the job
     * 
     * @param jobId
     * @param job
     * @throws RestartDeliveryException
     */
    private void validateJob(String jobId, GuaranteedJob job)
            throws RestartDeliveryException {
        if (job == null) {
            throw new RestartDeliveryException("Job has not been found",
                    2);
        } else if (!job.isFailed() && !job.isStopped()) {
            throw new RestartDeliveryException("Job is in a invalid state",
                    1);
        }
        //
        try {
            // check the queue.
            String queueName = job.getQueueName();
            // Database errors from this lookup are ignored, so the job passes validation.
            if (queueName != null && QueueOperations.selectByName(queueName) == null) {
                throw new RestartDeliveryException(
                        "Job is in a invalid state",
                        3);

            }
        } catch (SQLException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Compares the server id exactly with each cluster host's hostAddress. No host list gives
     * false.
     */
    private boolean serverInCluster(String server) {
        IData hostsData = ClusterManager.getClusterHosts();
        IData[] hosts = (IData[]) ValuesEmulator.get(hostsData, "hosts");

        if (hosts != null) {
            for (int i = 0; i < hosts.length; i++) {
                String host = ValuesEmulator.getString(hosts[i], "hostAddress");
                if (host.equals(server))
                    return true;
            }
        }
        return false;
    }

    /**
     * Add the specified job to the table of jobs. Only new jobs can be
     * started.
     */
    public void startJob(GuaranteedJob job, boolean hold)
            throws DeliveryException {
        String errMsg = null;
        String fullMsg = null;
        String jobId = job.getJobId();

        // Set the state for the job and update the peristent store
        SystemLog2.log(8, 5, 5024, job.toString());

        if (TASK_DEBUG) {
            SystemLog2.logCritical("TN Task Manager - adding new job (docid="
                    + job.getBizDocEnvelope().getDocumentId() + " ; "
                    + job.getBizDocEnvelope().getInternalId() + ") (job="
                    + job.getJobId() + ") using ThreadInfo - "
                    + StringUtil.getCurrentThreadInfo() + " Task Details: "
                    + job.toString() + " with hold as " + hold);
        }

        // Set the job in active state.
        // Ensure the job has not been started earlier already
        if (!job.isNew()) {
            // Only new jobs can be started. A second start is rejected before anything changes.
            errMsg = SystemLog2.clientFormat(5, 5060, jobId);
            SystemLog2.logWarning(5, 5060, jobId);
            throw new DeliveryException(errMsg);
        }

        // Held jobs are stored but not started, and they do not wake the runner.
        if (!hold) {
            job.start();
        } else {
            job.hold();
        }

        // Add the job to the jobs table and update the database
        try {
            boolean success = DeliveryStore.insertJob(job);
            // When insertJob returns false, no activity entry or event is written and nothing is
            // thrown.
            if (success) {
                String dateString = DateFormat.getDateTimeInstance().format(
                        new Date());
                String briefMsg = SystemLog2.serverFormat(5, 5027, jobId,
                        job.getStatus());
                fullMsg = SystemLog2.serverFormat(5, 5003, jobId, dateString);
                job.addActivityEntry(2, briefMsg,
                        fullMsg);
                SystemLog2.log(7, fullMsg);
                if (TASK_DEBUG) {
                    SystemLog2.logCritical("TN Task Manager - Db Update "
                            + "Success using Thread ID - "
                            + StringUtil.getCurrentThreadInfo() + " Message: "
                            + fullMsg);
                }

                // publish the start delivery event
                if (EdaUtils.isDeliveryTasksEventsPublishable()) {
                    AbstractEventFactory instance = AbstractEventFactory
                            .createFactory(EventTypes.StartDeliveryEventType);
                    EDAClientInterface.publish(instance, job);
                }
            }
        } catch (DatastoreException exc) {
            // A failed insert marks the job failed and throws, so the runner is not woken.
            job.fail();
            errMsg = SystemLog2.serverFormat(5, 5061, jobId, exc
                    .getLocalizedMessage());
            String cErrMsg = SystemLog2.clientFormat(5, 5061, jobId, exc
                    .getLocalizedMessage());
            fullMsg = SystemLog2.serverFormat(5, 5061, jobId, SystemLog2
                    .getStackTrace(exc));

            SystemLog2.logWarning(fullMsg);
            job.addActivityEntry(0, errMsg, fullMsg);

            throw new DeliveryException(cErrMsg, exc);
        }

        // Only a started job asks for a sweep.
        if (!hold) {
            jobsToRun = true;
        }

        if (!hold) {
            wakeRunner();
        }
    }

    /**
     * Stop a job created in this server.
     * 
     * @param jobId
     *            the id of the job to be stopped
     * @exception DeliveryException
     *                thrown if some error occurs
     */
    public void stopJob(String jobId) throws DeliveryException {
        GuaranteedJob job = DeliveryStore.getJob(jobId, !LOAD_CONTENT);

        String msg = null;
        if (job != null) {
            stopJob(job);
            if (EdaUtils.isUserInitiatedEventsPublishable()) {
                AbstractEventFactory instance = AbstractEventFactory
                        .createFactory(EventTypes.TaskActionEventType);
                EDAClientInterface.publish(instance, jobId,
                        "Stop");
            }
        } else {
            msg = SystemLog2.clientFormat(5, 5058, jobId);
            SystemLog2.logInfo(5, 5058, jobId);
            throw new DeliveryException(msg);
        }
    }

    /**
     * Stop a job created in this server.
     * 
     * @param job
     *            the job to be stopped
     * @exception DeliveryException
     *                thrown if unable to stop the job
     */
    private void stopJob(GuaranteedJob job) throws DeliveryException {
        //
        boolean isCloudMode = ServerManager.isCloudMode();
        //
        int activityLogEntry = -1;
        //
        String clientMessage = null;
        String serverMessage = null;
        //
        String jobId = job.getJobId();

        // A completed job cannot be stopped; type 1 records the refusal.
        if (job.isComplete()) {
            activityLogEntry = 1;
            //
            clientMessage = SystemLog2.clientFormat(5, 5057, jobId);
            //
            serverMessage = SystemLog2.serverFormat(5, 5057, jobId);
        }
        // Update the job status and persist this to disk
        if (activityLogEntry == -1) {
            // stop, then save, so the stopped status is persisted.
            job.stop();
            job.save();
            //
            activityLogEntry = 2;
            //
            serverMessage = SystemLog2.serverFormat(5, 5001, jobId);
            //
            clientMessage = SystemLog2.clientFormat(5, 5001, jobId);
        }
        //
        String briefMessage = (activityLogEntry == 1) ? SystemLog2
                .serverFormat(5, 5051, jobId)
                : SystemLog2.serverFormat(5, 5101, jobId);
        // in cloud servers put in system activity log.

        if (isCloudMode) {
            // In cloud mode this never throws.
            job.addActivityEntry(activityLogEntry, briefMessage, serverMessage);
        } else {
            // On premise, stopping a completed job logs and throws.
            if (activityLogEntry == 1) {
                // put the log message
                SystemLog2.logInfo(serverMessage);
                throw new DeliveryException(clientMessage);
            } else {
                // put it in log output.
                SystemLog2.log(6, serverMessage);
                job.addActivityEntry(activityLogEntry, briefMessage,
                        serverMessage);
            }
        }
    }

    /** Get the number of jobs left in the table. */
    public int size() {
        return DeliveryStore.numActiveJobs();
    }

    /** Sleep for the length of time specified with the timeout property. */
    private void sleepRunner() throws InterruptedException {
        // With a sweep time of 0, the runner starts the next sweep at once.
        if (timeout == 0) {
            // don't even wait for anything
            return;
        }

        // block for the configured duration
        synchronized (jobsObj) {
            if (TASK_DEBUG) {
                SystemLog2.logCritical("TN Task Manager - Sweeper Starting "
                        + "Sleeprunner (jobsInCache="
                        + DeliveryStore.numActiveJobs()
                        + ") (activeJobsCount=" + activejobs
                        + ") (maxJobsAllowed=" + maxjobs + ") using ThreadInfo"
                        + " - " + StringUtil.getCurrentThreadInfo()
                        + " and Sweep time = " + timeout);
            }
            // Ends early on a notify from wakeRunner or an interrupt from terminate. Otherwise it
            // ends after timeout ms, which is 300000 with the default sweep time.
            jobsObj.wait(timeout);
        }
    }

    /** Notifies the thread one or more jobs are available to run. */
    private void wakeRunner() {
        synchronized (jobsObj) {
            // A notify sent while the runner is not waiting is lost. Callers set jobsToRun first,
            // so the run loop then skips its sleep instead.
            jobsObj.notify();
        }
    }

    /** Throw an exception if the job manager has been disabled. */
    private static void checkEnabled() throws DeliveryException {
        if (!JobMgr.enabled)
            throw new DeliveryException(SystemLog2.clientFormat(5, 5059));
    }

    public int getActiveJobCount() {
        return activejobs;
    }

    /**
     * The configured fraction of the server thread pool available to tasks
     */
    public double getMaxThreadPoolPct() {
        // Clamped to the range 0.03 to 0.9: "0.95" gives 0.9 and "0.01" gives 0.03. A non-numeric
        // property throws NumberFormatException.
        double f = Double.parseDouble(System.getProperty("tn.task.threadpool.pct", ".5"));
        
        //% should be at least 3%, but not more than 90%
        if (f > .9)
            f = .9;
        if (f < .03)
            f = .03;
        return f;
    }

    /**
     * The maximum number of jobs allowed to run simultaneously
     */
    public int getMaxJobs() {
        return maxjobs;
    }

    /*
     * Update the &quot;maxjobs&quot; setting to be a percentage of the
     * server's maxthreadpool
     */
    public void setMaxThreadPoolPct(double max) {
        double f = 0;
        // A positive argument overrides the property. A value of 0 or less reads
        // tn.task.threadpool.pct, with a default of .5.
        if (max > 0)
            f = max;
        else
            f = Double.parseDouble(System.getProperty("tn.task.threadpool.pct", ".5"));

        String warning = null;
        if (f > .9) {
            //% should be at least 3%, but not more than 90%
            f = .9;
            warning = SystemLog2.serverFormat(5, 5073, "90%");
        } else if (f < .03) {
            f = .03;
            warning = SystemLog2.serverFormat(5, 5075, "3%");
        }

        int b2bmax = Integer.parseInt(System.getProperty(
                "watt.server.threadPool", "75"));
        // The result is truncated. A pool of 75 at .5 gives 37. A pool of 20 at .03 gives 0, which
        // is raised to 1 so at least one job can run.
        maxjobs = (int) (b2bmax * f);
        if (maxjobs < 1)
            maxjobs = 1;
        if (warning != null) {
            SystemLog2.logWarning(warning);
            // The warning reports the job count that results after clamping.
            SystemLog2.logWarning(5, 5074, Integer.toString(maxjobs));
        }
    }

    /**
     * Enter main job loop on the job manager's thread. This method is called
     * when the job manager is first created.
     */
    public void run() {
        // Check if JobManager has been initialized yet
        // If not, then wait and check again after specified time
        while (!enabled) {
            // With TASK_DEBUG, each check sleeps for timeout ms.
            if (TASK_DEBUG) {
                SystemLog2
                        .logCritical("TN Task Manager - Jobmanager not yet "
                                + "initialized. enabled:" + enabled);

                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    SystemLog2.logError(e);
                    SystemLog2
                            .logCritical("TN Task Manager - Interrupted Exception"
                                    + " when waiting for enabled."
                                    + enabled
                                    + "-"
                                    + e.getMessage());
                }
            }
        }

        // Once earlier checks have passed, start processing
        do {
            try {
                // invoke any jobs ready to run in the table
                processJobs();

                // guard against the waiters count going below 0
                if (waiters < 0)
                    waiters = 0;

                if (TASK_DEBUG) {
                    SystemLog2.logCritical("TN Task Manager - Process Jobs "
                            + "Completed using ThreadInfo - "
                            + StringUtil.getCurrentThreadInfo()
                            + " waiters - : " + waiters
                            + " and jobsToRun - : " + jobsToRun);
                }

                // go to sleep if there's nothing to do
                if (!jobsToRun && waiters == 0) {
                    // Sleeps only when no job asked for another sweep and no thread is waiting in
                    // getJobOutput. While waiters is above zero, the loop keeps sweeping.
                    sleepRunner();
                }
        } catch (InterruptedException exc) {
            // job manager is shutting down
            SystemLog2.log(6, 5, 5078);
            // After terminate, enabled is false and the loop condition ends run. Otherwise
            // sweeping resumes.
            SystemLog2.log(8, 5, 5079, SystemLog2.getStackTrace(exc));
            } catch (Throwable e) {

                // notify OMI about the failure when it is enabled
                if (OmiUtils.isOmiEnabled()) {
                    OmiNotifTask omiTask = new OmiNotifTask(
                            "TNTaskManager",
                            "FAILED", SystemLog2
                                    .serverFormat(2, 4024, e
                                            .getLocalizedMessage()));
                    omiTask.runTask();
                }
                //
                if (TASK_DEBUG) {
                    SystemLog2.logCritical(
                            "TN Task Manager - ERROR!!! disabling Job Manager "
                                    + "due to Throwable; stacktrace follows:\n "
                                    + Server.getErrorText(e));
                }
                //
                disable(e);
            }
        } while (JobMgr.enabled);

        if (TASK_DEBUG) {
            SystemLog2
                    .logCritical("TN Task Manager - ***** Job Manager disabled "
                            + "so returning from main run method");
        }
    }

    /** Invoke jobs sitting in the table. */

    private void processJobs() {
        // Nothing is dispatched until the server reports it is running. jobsToRun is left
        // untouched, so a pending request is kept.
        if (!Server.isRunning()) {
            // wait for startup to complete
            Thread.yield();
            return;
        }

        SystemLog2.log(8, 5, 5077);
        if (TASK_DEBUG) {
            SystemLog2.logCritical("TN Task Manager - Processing active "
                    + "jobs using ThreadInfo - "
                    + StringUtil.getCurrentThreadInfo());
        }

        /*
         * Order of these two statements is important. jobsToRun will only stay
         * false if it was not set to true after executing the line below.
         */
        jobsToRun = false;
        if (DeliveryStore.activeJobs()) {
            if (TASK_DEBUG) {
                SystemLog2.logCritical("TN Task Manager - Active Jobs "
                        + "Available (maxJobsAllowed=" + maxjobs
                        + ") using ThreadInfo - "
                        + StringUtil.getCurrentThreadInfo());
            }
            boolean jobsRefreshed = false;
            Object[] jobs = null;
            // Keeps scanning while the store reports active jobs. processJobs returns only when
            // that check fails or the ordered list comes back null or empty.
            while (DeliveryStore.activeJobs()) {
                if (!jobsRefreshed) {
                    jobs = DeliveryStore.getOrderedActiveJobs(true);
                    // protect against npe for below; also, if there are no jobs,
                    // there's no point continuing
                    if (jobs == null || jobs.length == 0) {
                        return;
                    }
                }
                int jobcount = 0;
                // Cleared so the next outer pass fetches a fresh list, unless the capacity branch
                // has just refreshed it.
                jobsRefreshed = false;
                while (jobcount < jobs.length) {
				// see if we have capacity within the maximum threads for tasks to
				// issue a new job
                    if (activejobs < maxjobs) {
                        GuaranteedJob job = (GuaranteedJob) jobs[jobcount];

					if ( job != null ) {
						if ( job.readyToRun() ) {

							//
							// Invoke the next job asynchronously
							//

	                            // Avoid a race condition by marking this
	                            // job as processing
	                            synchronized (job) {
								// The processing flag is set under the job's monitor, the same one
								// JobExecutor holds while it invokes the job and clears the flag.
								job.setProcessing( true );
							}
                            //
                            JobExecutor je = getJobExecutor(job);
                            //
                            if (TASK_DEBUG) {
                                SystemLog2
                                        .logCritical("TN Task Manager - "
                                                + "Thread Manager set to "
                                                + "start job "
                                                + " (docid="
                                                + job
                                                        .getBizDocEnvelope()
                                                        .getDocumentId()
                                                + " ; "
                                                + job
                                                        .getBizDocEnvelope()
                                                        .getInternalId()
                                                + ") (job="
                                                + job.getJobId()
                                                + ") (activeJobsCount="
                                                + activejobs
                                                + ") (count="
                                                + jobcount
                                                + ") using ThreadInfo - "
                                                + StringUtil
                                                        .getCurrentThreadInfo());
                            }
                            //
                            ThreadManager.runTarget(je);
                        } else {
                                // the job is not ready to be run;
                                // we'll skip it this time around
							jobcount++;

							if ( TASK_DEBUG ) {
								SystemLog2
										.logCritical( "TN Task Manager - "
												+ "job not ready; "
												+ " (docid="
												+ job.getBizDocEnvelope()
														.getDocumentId()
												+ " ; "
												+ job.getBizDocEnvelope()
														.getInternalId()
												+ ") (job="
												+ job.getJobId()
												+ ") (activeJobsCount="
												+ activejobs
												+ ") (count="
												+ jobcount
												+ ") using ThreadInfo - "
												+ StringUtil
														.getCurrentThreadInfo() );
                            }
                            // The counter was already advanced, so the increment at the bottom of
                            // the loop is skipped.
                            continue;
                        }
                    }
                    } else {
                        // We have exceeded maximum # of Task threads. Reset the ordered
                        // list from current table. activejobs would have been
                        // decremented if a thread had just finished.
                        long start = System.currentTimeMillis();
                        // At capacity, the ordered list is read again so the next pass uses
                        // current state. Executors lower activejobs as they finish.
                        jobs = DeliveryStore.getOrderedActiveJobs(true);
                        // if there are no jobs to process, return
                        if (jobs == null || jobs.length == 0) {
                            return;
                        } else {
                            jobsRefreshed = true;
                        }
                        long delta = System.currentTimeMillis() - start;
                        // Wait here before issuing new jobs so that
                        // we don't loop too tightly.
                        if (TASK_DEBUG) {
                            SystemLog2.logCritical("TN Task Manager - "
                                    + "No Capacity to execute jobs "
                                    + "(jobcount= " + jobcount
                                    + ") (refreshing jobs took=" + delta
                                    + " ms); using ThreadInfo - "
                                    + StringUtil.getCurrentThreadInfo());
                        }

                        // start over from the beginning of the job list
                        pauseOnNextJob(delta);
                        // Leaves the inner loop with jobsRefreshed set. The outer loop then reuses
                        // the list just read and restarts scanning at index 0.
                        break;
                    }
                    // Moves past a job that was just handed to the thread manager.
                    jobcount++;
                }
            }
        }
        Thread.yield();
    }

    /**
     * Determine adjusted pause time (period in-between next run and exiting).
     */
    private void pauseOnNextJob(long elapsed) {
        // For example, with the default of 500 ms and a refresh that took 120 ms, it sleeps 380
        // ms. A refresh taking 500 ms or more causes no sleep.
        long pauseTime = 500;
        // If the property is set, then use the property value.
        if (Integer.getInteger("tn.task.pauseOnMaxThreads") != null) {
            // Integer.getInteger reads the system property tn.task.pauseOnMaxThreads. A missing or
            // unparsable value leaves the default in place.
            pauseTime = Integer.getInteger("tn.task.pauseOnMaxThreads")
                    .intValue();
        }

        if ((pauseTime - elapsed) > 0) {
            // Sleep till the next run
            try {
                Thread.sleep((pauseTime - elapsed));
            } catch (InterruptedException e) {
            }
        }

    }

    public void startDbUpdaterThread() {
        // A live updater is reused, and the store flag is set either way. The thread clears the
        // flag itself when it exits.
        if (jobUpdater != null && jobUpdater.isAlive()) {
            DeliveryStore.setUpdaterThreadStarted(true);
            return;
        }
        jobUpdater = new ServerThread(getJobUpdater());
        jobUpdater.setName("TN_Tasks_DbUpdateRetryThread");
        jobUpdater.setDaemon(true);
        jobUpdater.start();
        DeliveryStore.setUpdaterThreadStarted(true);
    }

    /**
     * Provides a job executor used to run jobs. This allows extending classes
     * to create their own flavors of job executors.
     * 
     * @param job
     *                The job to be executed by the job executor
     * @return The job executor to be used.
     */
    protected JobExecutor getJobExecutor(GuaranteedJob job) {
        return new JobExecutor(job);
    }

    /**
     * Runs a single job on a thread of the thread manager and keeps the
     * count of active jobs.
     */
    protected class JobExecutor implements Runnable {
        GuaranteedJob job;

        /**
         * Creates the executor and counts it as an active job.
         * 
         * @param job
         */
        public JobExecutor(GuaranteedJob job) {
            this.job = job;
            synchronized (activeJobsLock) {
                // Counted here, on the sweeper thread that builds the executor, rather than in
                // run(). This way the capacity check in processJobs sees the new job before the
                // pool thread starts. If the count were taken in run(), one sweep could dispatch
                // more than maxjobs jobs.
                activejobs++;
            }
        }

        /**
         * Runs on a ThreadManager thread. It holds the job's monitor while invoking, so a caller
         * in getJobOutput waiting on the same object is woken only after invoke returns.
         */
        public void run() {
            String briefMsg = null;
            String fullMsg = null;
            long start = System.currentTimeMillis();
            try {
                if (job.isNew()) {
                    // A job still in the new state is never invoked here. This is why recovery and
                    // changeServerForJob move new jobs to status 1. The finally block still
                    // releases the slot.
                    return;
                }
                synchronized (job) {
                    /* Invoke the job */
                    job.invoke();

                    /*
                     * Set processing on this job to false. Note that the job's
                     * status is independent of the processing state.
                     */
                    job.setProcessing(false);

                    // if complete, tell a waiting thread about that
                    if (!job.isComplete()) {
                        // An incomplete job needs another run, so the runner is kept from sleeping
                        // after the current sweep. The method returns without notifying any
                        // waiter.
                        jobsToRun = true;
                        return;
                    }

                    // Wakes one thread waiting in getJobOutput on this job object. It is reached
                    // only once the job is complete.
                    job.notify();
                }
            } finally {
                if (TASK_DEBUG) {
                    SystemLog2
                            .logCritical("TN Task Manager JobExecutor - "
                                    + "Execution of Job Completed "
                                    + " (docid="
                                    + job.getBizDocEnvelope().getDocumentId()
                                    + " ; "
                                    + job.getBizDocEnvelope().getInternalId()
                                    + ") (job="
                                    + job.getJobId()
                                    + ") (timeTaken="
                                    + (System.currentTimeMillis() - start)
                                    + ") (service="
                                    + (job.getService() != null ? job
                                            .getService().getName() : "NULL")
                                    + ") using ThreadInfo - "
                                    + StringUtil.getCurrentThreadInfo());
                }
                //
                synchronized (activeJobsLock) {
                    // Always reached, even when invoke throws or a new job is skipped, so every
                    // executor frees its slot. processJobs reads activejobs without taking this
                    // lock.
                    activejobs--;
                }

            }
        }

    }

    /**
     * Create an instance of job updater
     * 
     * @return
     */
    protected JobUpdater getJobUpdater() {
        return new JobUpdater();
    }

    /**
     * <code>JobUpdater</code> provides an mechanism to update the failed
     * entries in the database
     * 
     */
    protected class JobUpdater implements Runnable {

        /**
         * Set when the thread starts; the first update waits one retry sweep time from here.
         */
        long startTime;

        public JobUpdater() {

        }

        public void run() {
            startTime = System.currentTimeMillis();
            SystemLog2.log(6, 5, 5087);
            // keep running until there are no failed jobs left to update in
            // the db
            while (true) {
                // A null failed-jobs table counts as work, so the thread keeps running; only an
                // empty table ends it. Any Throwable, including an interrupt during the sleep,
                // restarts the loop.
                try {
                    // check if there is actually some work to do
                    if (DeliveryStore.getDbUpdateFailedJobs() == null
                            || DeliveryStore.getDbUpdateFailedJobs().size() > 0) {
                        // only start trying to update if the sweep time has
                        // completed.
                        if (System.currentTimeMillis() - startTime > DeliveryStore
                                .getDbUpdateRetrySweepTime()) {
                            // Updates start only after one retry sweep time has passed since the
                            // thread started.
                            updateFailedJobs();
                        }
                        // A retry sweep time of 0 or less means no sleep between attempts.
                        if (DeliveryStore.getDbUpdateRetrySweepTime() > 0)
                            Thread.sleep(DeliveryStore
                                    .getDbUpdateRetrySweepTime());
                    } else
                        break;
                } catch (Throwable e) {
                    // don't log this one
                    continue;
                }
            }
            SystemLog2.log(6, 5, 5088);
            // Cleared so that startDbUpdaterThread starts a new updater next time.
            DeliveryStore.setUpdaterThreadStarted(false);
        }

        /**
         * update failed jobs
         * 
         * @return number of failed jobs to be updated
         */
        private int updateFailedJobs() {
            // Every failed entry is saved again. An exception silently stops the rest of this
            // round. The count returned is the table size read after the saves.
            Hashtable dbUpdateFailed = DeliveryStore.getDbUpdateFailedJobs();

            try {
                if (dbUpdateFailed == null) {
                    return 0;
                }

                if (dbUpdateFailed.size() == 0) {
                    return 0;
                }

                for (Enumeration elems = dbUpdateFailed.elements(); elems
                        .hasMoreElements();) {
                    IData failed = (IData) elems.nextElement();

                    GuaranteedJob job = (GuaranteedJob) ValuesEmulator.get(
                            failed, "job");
                    job.save();
                }
            } catch (Throwable e) {

            }
            return dbUpdateFailed.size();
        }
    }

    /**
     * Runnable that processes a list of tasks in the background. The tasks
     * are processed in chunks whose size is given by the system property
     * b2b.api.task.process.batch.size (default 25).
     * 
     */
    private class AsyncBatchTaskProcessor implements Runnable {
        private String username;

        private List<String> taskList;

        private JobMgr.Action taskAction;

        private boolean isArchive;

        public AsyncBatchTaskProcessor(String username, List<String> taskList, JobMgr.Action taskAction, boolean isArchive) {
            this.username = username;
            this.taskList = taskList;
            this.taskAction = taskAction;
            this.isArchive = isArchive;
        }

        @Override
        public void run() {
            // Store calls in this run use the archive flag and an invoke state whose user is
            // username; an existing current state is reused. The flag is always reset in finally,
            // also for an empty list.
            try {
                // Set the query flag to decide the queries are to be run on
                // archive
                Config.setB2BArchiveQuery(this.isArchive);
                if (taskList == null || taskList.size() == 0) {
                    return;
                }
                //
                InvokeState originalState = InvokeState.getCurrentState();
                //
                InvokeState workingState = originalState == null ? InvokeState
                        .create() : originalState;
                //
                workingState.setUser(UserManager.getUser(username));
                //
                InvokeState.setCurrentState(workingState);
                // size of each chunk.
                int chunkSize = Integer
                        .valueOf(System.getProperty(TASK_PROCESS_BATCH_SIZE,
                                String.valueOf(DEFAULT_TASK_CHUNK_SIZE)));
                //
                List<List<String>> taskIdChunks = Lists.partition(taskList,
                        chunkSize);
                //
                // process in batches controlled by the
                // b2b.api.task.process.batch.size system property.
                for (List<String> taskIdChunk : taskIdChunks) {
                    // Lists.partition returns views of taskList, so each chunk is copied before it
                    // goes to the store. For example, 60 ids with a size of 25 give chunks of 25,
                    // 25 and 10. A size of 0 or less makes partition throw.
                    List<String> clonedList = new ArrayList<String>(taskIdChunk);
                    // get the jobs
                    List<GuaranteedJob> jobsList = DeliveryStore
                            .getAnyServerJobs(clonedList, LOAD_CONTENT);
                    // process the job list based on associated action.
                    if (jobsList != null && jobsList.size() != 0) {
                        for (GuaranteedJob job : jobsList) {
                            try {
                                switch (this.taskAction) {
                                // The server id is changed first, so restartJob resets and saves
                                // the job under this server.
                                case RESTART:
                                    // we need to change the server id
                                    job.setServerId(getServerId());
                                    // restart it on this server.
                                    restartJob(job);
                                    break;
                                case DELETE:
                                    deleteJob(job);
                                    break;
                                case STOP:
                                    stopJob(job);
                                    break;
                                default:
                                    // unsupported action, just log it.
                                    SystemLog2.logInfo(5, 5102,
                                            new String[] {
                                                    this.taskAction == null ? null
                                                            : this.taskAction
                                                                    .toString(),
                                                    job.getJobId() });
                                }
                            } catch (DeliveryException e) {
                                // A rejected job is logged and the batch continues. Other
                                // exceptions end the whole run.
                                SystemLog2.logError(e);
                            }
                        }
                        // The runner is woken once per chunk after restarts.
                        if (Action.RESTART.equals(this.taskAction)) {
                            jobsToRun = true;
                            wakeRunner();
                        }
                    }
                }
            } finally {
                // reset to false
                Config.setB2BArchiveQuery(false);
            }
        }

    }

    /**
     * Returns at once; outcomes appear only in logs and activity entries.
     */
    @B2BCloud
    public void processJobsAsync(List<String> taskList, String userName,
            Action taskAction, boolean isArchive) {
        AsyncBatchTaskProcessor taskProcessor = new AsyncBatchTaskProcessor(
                userName, taskList, taskAction, isArchive);

        // Submit the runnable for the execution, it will execute the task in
        // the background.
        ThreadManager.runTarget(taskProcessor);
    }

}
