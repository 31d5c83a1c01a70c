package com.wm.app.tn.db;

import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.data.IData;

import java.util.Hashtable;
import java.util.List;

/**
 * The delivery jobs (tasks) of this server, kept in memory and in the
 * datastore, and the registered delivery services.
 */
public class DeliveryStore
{
	private DeliveryStore()
	{
	}

	/**
	 * Loads the active jobs and the delivery services of this server.
	 */
	public static void init(String serverId, boolean reload) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * Loads the active jobs of this server again from the datastore.
	 */
	public static void refreshJobCache() throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return true when there are active jobs
	 */
	public static boolean activeJobs()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the active jobs by job id
	 */
	public static Hashtable<String, GuaranteedJob> getActiveJobs()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	public static int numActiveJobs()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the active jobs (GuaranteedJob) that are ready to run, in the order to run them
	 */
	public static Object[] getOrderedActiveJobs(boolean refresh)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the ids of the active jobs
	 */
	public static String[] listJobs()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the job of this server, or null
	 */
	public static GuaranteedJob getJob(String jobId, boolean content)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	public static GuaranteedJob getJob(String jobId, boolean content, boolean includeBizDocErrors)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the job of any server, live or archived, or null
	 */
	public static GuaranteedJob getAnyJob(String jobId, boolean content)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	public static GuaranteedJob getAnyJob(String jobId, boolean content, boolean includeBizDocErrors)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the jobs of any server with these ids
	 */
	public static List<GuaranteedJob> getAnyServerJobs(List<String> jobIds, boolean content)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * Adds a job.
	 *
	 * @return true when it was stored
	 */
	public static boolean insertJob(GuaranteedJob job) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * Saves a changed job.
	 *
	 * @return true when it was stored
	 */
	public static boolean updateJob(GuaranteedJob job)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	public static void deleteJob(String jobId) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the registered delivery service with this name, or null
	 */
	public static DeliveryService getService(String name)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * Tells whether the thread saving jobs whose update failed runs.
	 */
	public static void setUpdaterThreadStarted(boolean started)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the jobs whose update failed, by job id: IData holding the job under "job"
	 */
	public static Hashtable<String, IData> getDbUpdateFailedJobs()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return milliseconds between retries of failed updates
	 */
	public static long getDbUpdateRetrySweepTime()
	{
		throw new UnsupportedOperationException("gap: 8");
	}
}
