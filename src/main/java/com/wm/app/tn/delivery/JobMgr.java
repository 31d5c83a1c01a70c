package com.wm.app.tn.delivery;

import com.wm.app.tn.delivery.impl.JobMgrFactory;
import com.wm.app.tn.exception.RestartDeliveryException;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.util.B2BCloud;
import com.wm.data.IData;

import java.util.List;

/**
 * This singleton manages the lifecycle and state of
 * <code>GuaranteedJob</code>s.  Guaranteed delivery is accomplished by
 * submitting a guaranteed job to this manager.  Once submitted, the
 * manager assumes responsibility for managing the job.
 *
 */
public abstract class JobMgr implements Runnable
{
	/**
	 * Singleton instance; assigned only by init() and cleared by refresh().
	 */
	private static JobMgr jobMgr;
	/**
	 * Set to true by init() only after jobMgr has been assigned. getJobMgr() returns null while
	 * this is false.
	 */
	protected static volatile boolean enabled;
	
	public static final String PROP_DEBUG   = "tn.task.debug"; //$NON-NLS-1$
	/**
	 * Written by setDebug(). It is volatile, so a change is seen by every thread without locking.
	 */
	public static volatile boolean TASK_DEBUG = false;
	
	@B2BCloud
	public enum Action {
		/**
		 * Actions that processJobsAsync can apply to a batch of job IDs.
		 */
		RESTART, STOP, DELETE
	}

	public static final String TARGET_SERVER_ID = "targetServerID"; //$NON-NLS-1$
    public static final String JOB_ID = "jobID"; //$NON-NLS-1$

	/**
	 * Initializes the given JobMgr singleton.
	 *
	 * @return the initialized job manager
	 * @exception DeliveryException
	 *     thrown if cannot init JobManager
	 */
	public static synchronized JobMgr init()
		throws DeliveryException
	{
		JobMgr res;

		// Later calls reuse the existing instance and call access() on it. Only the first call
		// builds one through the factory.
		if (enabled)
		{
			// Holding the instance's monitor serializes access() with any other code that
			// synchronizes on the same manager.
			synchronized (jobMgr)
			{
				jobMgr.access();
			    res = jobMgr;
			}
		}
		else
		{
			// The implementation is chosen by the server's install mode.
			jobMgr   = JobMgrFactory.getJobMgr(ServerManager.getInstallMode());
			// The volatile write comes after jobMgr is assigned. A thread that reads enabled as
			// true is therefore guaranteed to also see the assigned jobMgr.
			enabled  = true;
			res = jobMgr;
		}
	
		return res;
	}
	
	protected abstract void postInit();
	
	/**
	 * Obtains the instance of the singleton JobMgr.  Null is
	 * returned if a JobMgr has not be initiated via <code>init</code>.
	 *
	 * @return the JobMgr singleton.
	 */
	public static JobMgr getJobMgr()
	{
		// Every successful lookup calls access() before handing the instance out.
		if (enabled)
			jobMgr.access();

		return enabled ? jobMgr : null;
	}
	
	public static void setDebug(String debug)
	{
		// Only the exact, case-sensitive string "true" turns debugging on. Null, "TRUE" or any
		// other value turns it off.
		TASK_DEBUG = false;
		if (debug != null && debug.equals("true")) //$NON-NLS-1$
			TASK_DEBUG = true;
	}
	
	public static boolean getDebug()
	{
		return TASK_DEBUG;
	}
	
	/**
	 * Clears the reference to the job manager singleton.
	 */
	protected static void refresh()
	{
		// enabled is cleared first, so getJobMgr() and init() never see it true with no manager.
		enabled = false;
		jobMgr = null;
	}

	/**
	 * Acess this instance of the job manager
	 *
	 */
	public abstract void access();

	/**
	 * Get the ID of the server that owns/created this jobManager
	 */
	public abstract String getServerId();

	/**
	 * Change the time between issueing job timeout sweeps.
	 *
	 * @param time	A new time interval (in seconds) between sweeps
	 */
	public abstract void changeSweepTime(long time);

	/**
	 * Get the time between issueing job timeout sweeps.
	 *
	 * @return	The time interval (in seconds) between sweeps
	 */
	public abstract long getSweepTime();

	/**
	 * Organized release of resources and outstanding
	 * threads.  Running jobs will be stopped.
	 */
	public abstract void release();

	/**
	 * Returns true if this job manager is active/processing
	 * jobs
	 *
	 * @return	true if active
	 */
	public abstract boolean enabled();

	/**
	 * Stops and removes all jobs from the system.  Basically
	 * resets the job manager to a clean state.
	 *
	 * @exception DeliveryException
	 *		thrown if problems encountered during reset
	 */
	public abstract void reset()
		throws DeliveryException;

	/**
	 * Shuts down the job manager.
	 *
	 * @param force	If true, running jobs will be stopped.
	 *              If false, shutdown will be rejected if
	 *              running jobs are discovered
	 * @return	true if shutdown was successful. false
	 *              indicates that running jobs were discovered
	 *              and the server shutdown was rejected
	 * @exception DeliveryException
	 *              if Jobmanager throws delivery exception
	 */
	public abstract boolean shutdown(boolean force)
		throws DeliveryException;

	/**
	 * Requests a change in who owns/runs the job.
	 *
	 * The <code>jobId</code> is the key used to lookup the the job.
	 *
	 * <code>serverId</code> is the ID of the server which should process
	 * the specified job.
	 *
	 * @param jobId The job whose owner should be changed.
	 * @param serverId The new owner of the job.
	 * @exception DeliveryException
	 *              If job manager throws delivery exception
	 */
	public abstract void changeServerForJob(String jobId, String serverId)
		throws DeliveryException;

	/**
	 * Gets the IDs of all known jobs.
	 *
	 * @return	An array of job IDs
	 */
	public abstract String[] getJobIds();

	/**
	 * Get the specified job if it exists locally on this server.
	 *
	 * @param  jobId   The ID of the job to get
	 * @param  content   true to load the job's document with its content
	 * @return The specified job if found, otherwise null.
	 */
	public abstract GuaranteedJob getJob(String jobId, boolean content);

	/**
	 * Get the specified job from anywhere in the TN cloud
	 * 
	 * @param  jobId				job id of the job to get
	 * @param  content				true to load the job's document with its content
	 * @return the specified job
	 */
	public abstract GuaranteedJob getAnyJob(String jobId, boolean content);
	
	/**
	 * Overload of getJob that adds the includeBizDocErrors flag.
	 */
	public abstract GuaranteedJob getJob(String jobId, boolean content, boolean includeBizDocErrors);
	 
	/**
	 * Overload of getAnyJob that adds the includeBizDocErrors flag.
	 */
	public abstract GuaranteedJob getAnyJob(String jobId, boolean content, boolean includeBizDocErrors);

	/**
	 * Get job output.  The output is some IData.
	 *
	 * @param  jobId		The job id to get output for
	 *@return The output from the specified job.
	 *@throws DeliveryException thrown if encountered as exception retrieving the output
	 */
	public abstract IData getJobOutput(String jobId, long maxWaitTime) throws DeliveryException;

	/**
	 * Get the current status of the specified job.
	 *
	 * @param  jobId		The job id to get status from
	 * @return The status of the specified job.
	 * @throws DeliveryException thrown if error getting job status
	 */
	public abstract String getJobStatus(String jobId) throws DeliveryException;

	/**
	 * Determines if there are any jobs being managed by the JobMgr.
	 *
	 * @return true if there are jobs under management
	 */
	public abstract boolean hasJobs();

	/**
	 * Determine is an id maps to a known job.
	 *
	 * @param jobId	 The job id in question
	 * @return true	if this job manager is aware of a job with the
	 * 			specified jobId
	 */
	public abstract boolean jobExists(String jobId);

	/**
	 * Remove a job from the managed list.
	 *
	 * @param jobId	The id of the job to remove
	 * @exception DeliveryException
	 *                if deliveryException is encountered removing job
	 */
	public abstract void removeJob(String jobId)
		throws DeliveryException;

	/**
	 * Requests that the job be resubmitted for processing.
	 *
	 * @param  jobId	Job Id of the job to restart
	 * @exception DeliveryException	Exception throw during job submission
	 */
	public abstract void restartJob(String jobId)
		throws DeliveryException;

	/**
	 * Restarts a failed or stopped job wherever it is owned in the TN cloud.
	 *
	 * @param  jobId	Job Id of the job to restart
	 * @exception RestartDeliveryException	the job is missing, in a wrong state or its queue is gone
	 */
	@B2BCloud
	public abstract void restartAnyJob(String jobId)
		throws RestartDeliveryException;

	/**
	 * Submit the specified job to the delivery manager to be processed.
	 *
	 * @param  job	The non-null <code>GuaranteedJob</code> to deliver
	 * @param  hold	If true, the job is stored but held, not run, until it
	 *					is released.  If false, it is run as soon as
	 *					the job manager can.
	 * @exception DeliveryException
	 *		Throws one of the many delivery exceptions.
	 */
	public abstract void startJob(GuaranteedJob job, boolean hold)
		throws DeliveryException;

    /**
     * Kills a <bold>running</bold> job.
     *
     * @param jobId The ID of the job to stop
     * @exception DeliveryException thrown if cannot stop job
     */
	public abstract void stopJob(String jobId)
		throws DeliveryException;

	/**
	 * Get the number of jobs currently managed by the delivery manager.
	 *
	 * @return	The total number of jobs under this delivery manager.
	 */
	public abstract int size();

	/**
	 * Get the number of jobs currently processed by this server.
	 *
	 * @return	Number of jobs currently active.
	 */
	public abstract int getActiveJobCount();

	/**
	 * Get the maximum number of jobs (in percentage) that can be processed
	 * by a single JobMgr in cluster mode.
	 */
	public abstract double getMaxThreadPoolPct();

	/**
	 * Gets the maximum number of jobs that can be processed by the job manager
	 */
	public abstract int getMaxJobs();

	/**
	 * Set the max job pct allowed to be processes by a JobMgr in
	 * cluster mode
	 */
	public abstract void setMaxThreadPoolPct(double maxThreadPoolPct);

	/**
     * Starts the database updater thread of this JobMgr.
     */
	public abstract void startDbUpdaterThread();

	/**
	 * Processes the given jobs asynchronously with the given action
	 * for cloud server operations.
	 */
	@B2BCloud
	public abstract void processJobsAsync(List<String> jobIds, String userName, JobMgr.Action action,  boolean isArchive);
}
