/*
 * Routes every JobMgr operation to a job manager kept per tenant stage, so each stage gets its own
 * manager behind one shared object. The holder field stores those managers, and getICJobMgr looks
 * up the current stage's entry on each call, creating an ICJobMgrImpl when the stage has none. The
 * constructor seeds the entry for whichever stage is current when this object is built; other
 * stages get theirs lazily on first use.
 */
package com.wm.app.tn.delivery.impl;

import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.exception.RestartDeliveryException;
import com.wm.app.tn.util.ic.ICTenantStageDataHolder;
import com.wm.data.IData;

import java.util.List;

class ICJobMgrDeligator extends JobMgr
{

	/**
	 * One JobMgr per tenant stage; which entry isICDataExist, get and putIfAbsent act on depends
	 * on the holder's notion of the current stage.
	 */
	private final ICTenantStageDataHolder<JobMgr> tenantStageHolder = new ICTenantStageDataHolder<>();

	public ICJobMgrDeligator() throws DeliveryException
	{
		// Building the first manager here lets its DeliveryException reach the caller of this
		// constructor instead of being wrapped later.
		tenantStageHolder.putIfAbsent(new ICJobMgrImpl());
	}

	// Returns the job manager of the current tenant stage, creating it if none is held yet.
	private JobMgr getICJobMgr()
	{
		// Fast path that avoids constructing a throwaway ICJobMgrImpl when the stage already has a
		// manager; whatever putIfAbsent returns is handed back as the manager otherwise.
		if (tenantStageHolder.isICDataExist())
			return tenantStageHolder.get();
		try
		{
			return tenantStageHolder.putIfAbsent(new ICJobMgrImpl());
		}
		catch (DeliveryException e)
		{
			// Wrapped unchecked because many forwarding methods, such as run and size, declare no
			// DeliveryException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void run()
	{
		getICJobMgr().run();
	}

	@Override
	protected void postInit()
	{
		// Only an ICJobMgrImpl gets postInit; the cast to this same-package class lets the
		// protected method be called, which a plain JobMgr reference here would not allow.
		if (getICJobMgr() instanceof ICJobMgrImpl)
			((ICJobMgrImpl) getICJobMgr()).postInit();
	}

	@Override
	public void access()
	{
		getICJobMgr().access();
	}

	@Override
	public String getServerId()
	{
		return getICJobMgr().getServerId();
	}

	@Override
	public void changeSweepTime(long t)
	{
		getICJobMgr().changeSweepTime(t);
	}

	@Override
	public long getSweepTime()
	{
		return getICJobMgr().getSweepTime();
	}

	@Override
	public void release()
	{
		getICJobMgr().release();
	}

	@Override
	public boolean enabled()
	{
		return getICJobMgr().enabled();
	}

	@Override
	public void reset() throws DeliveryException
	{
		getICJobMgr().reset();
	}

	@Override
	public boolean shutdown(boolean force) throws DeliveryException
	{
		return getICJobMgr().shutdown(force);
	}

	@Override
	public void changeServerForJob(String jobId, String serverId) throws DeliveryException
	{
		getICJobMgr().changeServerForJob(jobId, serverId);
	}

	@Override
	public String[] getJobIds()
	{
		return getICJobMgr().getJobIds();
	}

	@Override
	public GuaranteedJob getJob(String jobId, boolean content)
	{
		// Defaults includeBizDocErrors to true and goes through this class's three-argument
		// override, so the call still reaches the stage's manager.
		return getJob(jobId, content, true);
	}

	@Override
	public GuaranteedJob getAnyJob(String jobId, boolean content)
	{
		// Same defaulting as getJob: true for includeBizDocErrors, then the three-argument
		// override.
		return getAnyJob(jobId, content, true);
	}

	@Override
	public GuaranteedJob getJob(String jobId, boolean content, boolean includeBizDocErrors)
	{
		return getICJobMgr().getJob(jobId, content, includeBizDocErrors);
	}

	@Override
	public GuaranteedJob getAnyJob(String jobId, boolean content, boolean includeBizDocErrors)
	{
		return getICJobMgr().getAnyJob(jobId, content, includeBizDocErrors);
	}

	@Override
	public IData getJobOutput(String jobId, long maxWaitTime) throws DeliveryException
	{
		return getICJobMgr().getJobOutput(jobId, maxWaitTime);
	}

	@Override
	public String getJobStatus(String jobId) throws DeliveryException
	{
		return getICJobMgr().getJobStatus(jobId);
	}

	@Override
	public boolean hasJobs()
	{
		return getICJobMgr().hasJobs();
	}

	@Override
	public boolean jobExists(String jobId)
	{
		return getICJobMgr().jobExists(jobId);
	}

	@Override
	public void restartAnyJob(String jobId) throws RestartDeliveryException
	{
		getICJobMgr().restartAnyJob(jobId);
	}

	@Override
	public void removeJob(String jobId) throws DeliveryException
	{
		getICJobMgr().removeJob(jobId);
	}

	@Override
	public void restartJob(String jobId) throws DeliveryException
	{
		getICJobMgr().restartJob(jobId);
	}

	@Override
	public void startJob(GuaranteedJob job, boolean hold) throws DeliveryException
	{
		getICJobMgr().startJob(job, hold);
	}

	@Override
	public void stopJob(String jobId) throws DeliveryException
	{
		getICJobMgr().stopJob(jobId);
	}

	@Override
	public int size()
	{
		return getICJobMgr().size();
	}

	@Override
	public int getActiveJobCount()
	{
		return getICJobMgr().getActiveJobCount();
	}

	@Override
	public double getMaxThreadPoolPct()
	{
		return getICJobMgr().getMaxThreadPoolPct();
	}

	@Override
	public int getMaxJobs()
	{
		return getICJobMgr().getMaxJobs();
	}

	@Override
	public void setMaxThreadPoolPct(double max)
	{
		getICJobMgr().setMaxThreadPoolPct(max);
	}

	@Override
	public void startDbUpdaterThread()
	{
		getICJobMgr().startDbUpdaterThread();
	}

	@Override
	public void processJobsAsync(final List<String> currentServerTasks, final String username, final Action action,
			final boolean isArchive)
	{
		// Arguments pass through unchanged; whatever asynchronous work follows is done by the
		// stage's manager.
		getICJobMgr().processJobsAsync(currentServerTasks, username, action, isArchive);
	}
}
