package com.wm.app.tn.db;

import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * The delivery jobs (tasks) of this server, kept in memory and in the
 * datastore, and the registered delivery services.
 *
 * The cache holds this server's jobs that are not complete (new, pending and
 * held); a job leaves it when it is saved complete, moved to another server or
 * deleted. Lookups of a cached job give the cached instance, the one the job
 * manager runs and its waiters wait on.
 */
public class DeliveryStore
{
	/** Sweep time of failed updates while no job manager runs: 300 s. */
	private static final long DEFAULT_RETRY_SWEEP = 300000L;

	private static String serverId;

	/** Job id to job: the active jobs of this server. */
	private static final Hashtable<String, GuaranteedJob> jobs = new Hashtable<String, GuaranteedJob>();

	/** Service name to registered delivery service. */
	private static final Hashtable<String, DeliveryService> services = new Hashtable<String, DeliveryService>();

	/** Job id to {"job": job}: jobs whose update failed, saved again by the job manager's updater. */
	private static final Hashtable<String, IData> dbUpdateFailed = new Hashtable<String, IData>();

	private static volatile boolean updaterThreadStarted = false;

	private DeliveryStore()
	{
	}

	/**
	 * Loads the active jobs and the delivery services of this server, at once;
	 * refreshJobCache reads the jobs again in the background.
	 */
	public static void init(String serverId, boolean reload) throws DatastoreException
	{
		DeliveryStore.serverId = serverId;
		try {
			services.clear();
			DeliveryOperations.getServices(services);
			jobs.clear();
			DeliveryOperations.getOtherJobs(jobs, serverId, true);
		} catch (SQLException | IOException | ProfileStoreException | DeliveryException e) {
			throw new DatastoreException(e);
		}
	}

	/**
	 * Loads the active jobs of this server again from the datastore.
	 */
	public static void refreshJobCache() throws DatastoreException
	{
		try {
			DeliveryOperations.clearActiveJobsCacheAndReload(jobs, serverId);
		} catch (SQLException | IOException e) {
			throw new DatastoreException(e);
		}
	}

	/**
	 * @return true when there are active jobs
	 */
	public static boolean activeJobs()
	{
		return !jobs.isEmpty();
	}

	/**
	 * @return the active jobs by job id
	 */
	public static Hashtable<String, GuaranteedJob> getActiveJobs()
	{
		return jobs;
	}

	public static int numActiveJobs()
	{
		return jobs.size();
	}

	/**
	 * @return the active jobs (GuaranteedJob) that are ready to run, in the order to run them:
	 *         oldest first. Waiting, held and processing jobs are left out, so the job manager's
	 *         sweep ends once it has dispatched every ready job.
	 */
	public static Object[] getOrderedActiveJobs(boolean refresh)
	{
		List<GuaranteedJob> ready = new ArrayList<GuaranteedJob>();
		for (GuaranteedJob job : new ArrayList<GuaranteedJob>(jobs.values())) {
			if (job.readyToRun()) {
				ready.add(job);
			}
		}
		ready.sort(Comparator.comparingLong(GuaranteedJob::getTimeCreated));
		return ready.toArray();
	}

	/**
	 * @return the ids of the active jobs
	 */
	public static String[] listJobs()
	{
		return new ArrayList<String>(jobs.keySet()).toArray(new String[0]);
	}

	/**
	 * @return the job of this server, or null
	 */
	public static GuaranteedJob getJob(String jobId, boolean content)
	{
		return getJob(jobId, content, true);
	}

	public static GuaranteedJob getJob(String jobId, boolean content, boolean includeBizDocErrors)
	{
		GuaranteedJob job = jobs.get(jobId);
		if (job == null) {
			job = getAnyJob(jobId, content, includeBizDocErrors);
			if (job != null && !serverId.equals(job.getServerId())) {
				job = null;
			}
		}
		return job;
	}

	/**
	 * @return the job of any server, live or archived, or null
	 */
	public static GuaranteedJob getAnyJob(String jobId, boolean content)
	{
		return getAnyJob(jobId, content, true);
	}

	public static GuaranteedJob getAnyJob(String jobId, boolean content, boolean includeBizDocErrors)
	{
		try {
			return DeliveryOperations.getAnyJob(jobId, content, includeBizDocErrors);
		} catch (SQLException | IOException | DatastoreException | ProfileStoreException | DeliveryException e) {
			SystemLog2.logError(e);
			return null;
		}
	}

	/**
	 * @return the jobs of any server with these ids
	 */
	public static List<GuaranteedJob> getAnyServerJobs(List<String> jobIds, boolean content)
	{
		try {
			return new ArrayList<GuaranteedJob>(DeliveryOperations.getAnyServerJobs(jobIds, content, true));
		} catch (SQLException e) {
			SystemLog2.logError(e);
			return null;
		}
	}

	/**
	 * Adds a job.
	 *
	 * @return true when it was stored
	 */
	public static boolean insertJob(GuaranteedJob job) throws DatastoreException
	{
		if (job.getServerId() == null) {
			job.setServerId(serverId);
		}
		boolean stored;
		try {
			stored = DeliveryOperations.changeJob(job.getServerId(), job, DeliveryOperations.OP_INSERT);
		} catch (SQLException | IOException e) {
			throw new DatastoreException(e);
		}
		if (stored) {
			cache(job);
		}
		return stored;
	}

	/**
	 * Saves a changed job. When the write fails, the job is kept for the job
	 * manager's updater thread, which is started if it does not run.
	 *
	 * @return true when it was stored
	 */
	public static boolean updateJob(GuaranteedJob job)
	{
		String jobId = job.getJobId();
		boolean stored;
		try {
			stored = DeliveryOperations.changeJob(job.getServerId(), job, DeliveryOperations.OP_UPDATE);
		} catch (SQLException | IOException e) {
			SystemLog2.logError(e);
			IData failed = IDataFactory.create(1);
			ValuesEmulator.put(failed, "job", job);
			dbUpdateFailed.put(jobId, failed);
			JobMgr mgr = JobMgr.getJobMgr();
			if (!updaterThreadStarted && mgr != null) {
				mgr.startDbUpdaterThread();
				mgr.release();
			}
			return false;
		}
		dbUpdateFailed.remove(jobId);
		if (stored) {
			cache(job);
		} else {
			jobs.remove(jobId);
		}
		return stored;
	}

	public static void deleteJob(String jobId) throws DatastoreException
	{
		try {
			DeliveryOperations.changeJob(serverId, jobId, DeliveryOperations.OP_DELETE);
		} catch (SQLException | IOException e) {
			throw new DatastoreException(e);
		}
		jobs.remove(jobId);
		dbUpdateFailed.remove(jobId);
	}

	/**
	 * Keeps an incomplete job of this server in the cache and drops any other.
	 */
	private static void cache(GuaranteedJob job)
	{
		boolean active = !job.isComplete() && serverId.equals(job.getServerId());
		job.setActive(active);
		if (active) {
			jobs.put(job.getJobId(), job);
		} else {
			jobs.remove(job.getJobId());
		}
	}

	/**
	 * @return the registered delivery service with this name, or null
	 */
	public static DeliveryService getService(String name)
	{
		return name == null ? null : services.get(name);
	}

	/**
	 * Tells whether the thread saving jobs whose update failed runs.
	 */
	public static void setUpdaterThreadStarted(boolean started)
	{
		updaterThreadStarted = started;
	}

	/**
	 * @return the jobs whose update failed, by job id: IData holding the job under "job"
	 */
	public static Hashtable<String, IData> getDbUpdateFailedJobs()
	{
		return dbUpdateFailed;
	}

	/**
	 * @return milliseconds between retries of failed updates: the job manager's sweep time
	 */
	public static long getDbUpdateRetrySweepTime()
	{
		JobMgr mgr = JobMgr.getJobMgr();
		if (mgr == null) {
			return DEFAULT_RETRY_SWEEP;
		}
		long sweep = mgr.getSweepTime();
		mgr.release();
		return sweep;
	}
}
