package com.wm.app.tn.delivery;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

/**
 * A unit of work that the job manager runs until it completes: a delivery service invoked with
 * some input, retried up to a limit after a time to wait.
 *
 * The fields below are the job's IData view. The job table stores them in its columns (the
 * document by its internal ID, the service by its name; see DeliveryOperations); whatever a subclass needs beyond them goes into the blob of
 * getDBIData(), which also names the subclass under "javaclass" so that the row can be rebuilt with
 * the subclass's public no-argument constructor and setDBIData. The flags attempted, active and
 * processing are run-time state only.
 *
 * Statuses, by code and by the text stored in the JobStatus column: 0 NEW, 1 PENDING, 2 HELD,
 * 3 DONE, 4 FAILED, 5 STOPPED. DONE, FAILED and STOPPED are complete: the job is not run again
 * unless restarted.
 */
public abstract class GuaranteedJob extends TNFixedData
{
	private static final long serialVersionUID = 1L;

	private static final int NEW = 0;
	private static final int PENDING = 1;
	private static final int HELD = 2;
	private static final int DONE = 3;
	private static final int FAILED = 4;
	private static final int STOPPED = 5;

	/** The transport status of a failed attempt. */
	private static final String FAIL = "fail"; //$NON-NLS-1$

	/**
	 * Indexed by status code.
	 */
	private static final String[] STATUS_MSGS = {
		"NEW", "PENDING", "HELD", "DONE", "FAILED", "STOPPED" //$NON-NLS-1$
	};

	/**
	 * Taken in declaration order, the order of the rows of GuaranteedJobSchema(); keep the two in
	 * step.
	 */
	private final int JOBID_IDX = nextID();
	private final int SERVERID_IDX = nextID();
	private final int SERVICE_IDX = nextID();
	private final int INPUTDATA_IDX = nextID();
	private final int OUTPUTDATA_IDX = nextID();
	private final int BIZDOC_IDX = nextID();
	private final int TTW_IDX = nextID();
	private final int RETRIES_IDX = nextID();
	private final int RETRYLIMIT_IDX = nextID();
	private final int RETRYFACTOR_IDX = nextID();
	private final int TRANSPORTSTATUS_IDX = nextID();
	private final int TRANSPORTSTATUSMSG_IDX = nextID();
	private final int TRANSPORTTIME_IDX = nextID();
	private final int TIMECREATED_IDX = nextID();
	private final int TIMEUPDATED_IDX = nextID();
	private final int QUEUENAME_IDX = nextID();
	private final int INVOKEASUSER_IDX = nextID();
	private final int STATUS_IDX = nextID();

	/** Set once the job has been handed to an executor, also before a server restart. */
	private boolean attempted;
	/** True while the job is in the manager's set of active jobs. */
	private boolean active;
	/** True from dispatch until the executor has finished invoking the job. */
	private boolean processing;

	/**
	 * A new job: status NEW, no retries, created and updated now.
	 */
	public GuaranteedJob()
	{
		super(GuaranteedJobSchema());
	}

	/**
	 * A new job whose subclass adds the rows of subSchema after the job's own. A null subSchema
	 * adds nothing.
	 */
	protected GuaranteedJob(Object[][] subSchema)
	{
		super(subSchema == null ? GuaranteedJobSchema() : merge(GuaranteedJobSchema(), subSchema));
	}

	/**
	 * Rows of {key, default value}; the times default to the moment the job is built.
	 */
	private static Object[][] GuaranteedJobSchema()
	{
		Long now = Long.valueOf(System.currentTimeMillis());
		return new Object[][] {
			{ "jobId", null },
			{ "serverId", null },
			{ "service", null },
			{ "inputData", null },
			{ "outputData", null },
			{ "bizdoc", null },
			{ "ttw", Long.valueOf(0) },
			{ "retries", Integer.valueOf(0) },
			{ "retryLimit", Integer.valueOf(0) },
			{ "retryFactor", Integer.valueOf(0) },
			{ "transportStatus", null },
			{ "transportStatusMessage", null },
			{ "transportTime", Long.valueOf(0) },
			{ "timeCreated", now },
			{ "timeUpdated", now },
			{ "queueName", null },
			{ "invokeAsUser", null },
			{ "status", Integer.valueOf(NEW) }
		};
	}

	/**
	 * The status code for a status text, as stored in the job table; -1 for an unknown text.
	 */
	public static int codeForMsg(String status)
	{
		for (int i = 0; i < STATUS_MSGS.length; i++)
		{
			if (STATUS_MSGS[i].equals(status))
				return i;
		}
		return -1;
	}

	/*************************** subclass hooks ********************************/

	/**
	 * The kind of job, stored with the job and shown in the activity log.
	 */
	public abstract String getClassification();

	/**
	 * Adds an activity log entry of the given entry type about this job.
	 */
	public abstract void addActivityEntry(int type, String brief, String full);

	/**
	 * The data stored in the job table's blob. It must name the concrete class under "javaclass".
	 */
	public abstract IData getDBIData();

	/**
	 * Restores the job from the data produced by getDBIData().
	 */
	public abstract void setDBIData(IData data);

	/*************************** running ********************************/

	/**
	 * Runs the job's service once, then updates retries, status and transport results and saves
	 * the job.
	 */
	public void invoke()
	{
		DeliveryService svc = getService();
		IData pipe = IDataFactory.create();
		if (getInputData() != null)
			IDataUtil.merge(getInputData(), pipe);
		// A job read back from the datastore gets its document here, as a new job has it in its input.
		if (ValuesEmulator.get(pipe, "bizdoc") == null && getBizDocEnvelope() != null)
			ValuesEmulator.put(pipe, "bizdoc", getBizDocEnvelope());
		IData out = null;
		String status = null;
		String msg = null;
		long time = 0;
		User caller = InvokeState.getCurrentUser();
		User runAs = UserManager.getUser(getInvokeAsUser());
		long start = System.currentTimeMillis();
		try
		{
			if (runAs != null)
				InvokeState.setCurrentUser(runAs);
			out = Service.doInvoke(svc.getIfc(), svc.getSvc(), pipe);
			time = System.currentTimeMillis() - start;
			IData svcOut = (IData) ValuesEmulator.get(out, "serviceOutput");
			if (svcOut != null)
			{
				status = ValuesEmulator.getString(svcOut, "status");
				msg = ValuesEmulator.getString(svcOut, "statusMessage");
				Object t = ValuesEmulator.get(svcOut, "transportTime");
				if (t instanceof Number)
					time = ((Number) t).longValue();
			}
			// A service may report its failure in $error without throwing.
			if (status == null && ValuesEmulator.getString(out, "$error") != null)
			{
				status = FAIL;
				msg = ValuesEmulator.getString(out, "$error");
			}
		}
		catch (Exception e)
		{
			status = FAIL;
			msg = e.getMessage();
			time = System.currentTimeMillis() - start;
		}
		finally
		{
			if (runAs != null)
				InvokeState.setCurrentUser(caller);
		}
		setAttempted(true);
		setRetries(getRetries() + 1);
		setTransportStatus(status);
		setTransportStatusMessage(msg);
		setTransportTime(time);
		setOutputData(out);
		setTimeUpdated(System.currentTimeMillis());
		// A job still pending after a failure is run again after its back-off.
		if (!FAIL.equalsIgnoreCase(status))
			setStatus(DONE);
		else if (getRetries() > getRetryLimit())
			setStatus(FAILED);
		save();
	}

	/**
	 * True when the job may be dispatched now: pending, not processing, and not yet attempted or
	 * past the back-off after its last failed attempt.
	 */
	public boolean readyToRun()
	{
		if (processing || !isPending())
			return false;
		if (getRetries() == 0)
			return true;
		// After the n-th failed attempt the job waits TTW times retryFactor^(n-1) from that
		// attempt.
		long wait = getTTW();
		for (int i = 1; i < getRetries(); i++)
			wait *= getRetryFactor();
		return System.currentTimeMillis() >= getTimeUpdated() + wait;
	}

	/**
	 * Writes the job to the job store. False when the write failed; the job is then kept for the
	 * job manager's database update retries.
	 */
	public boolean save()
	{
		return DeliveryStore.updateJob(this);
	}

	/*************************** state ********************************/

	/** NEW becomes PENDING: the job may be run. */
	public void start()
	{
		setStatus(PENDING);
	}

	/** The job is stored but not run until released. */
	public void hold()
	{
		setStatus(HELD);
	}

	public void stop()
	{
		setStatus(STOPPED);
	}

	public void fail()
	{
		setStatus(FAILED);
	}

	/**
	 * Makes a failed or stopped job runnable again with no retries counted. The job is not saved.
	 */
	public void reset()
	{
		setRetries(0);
		setStatus(PENDING);
	}

	public boolean isNew()
	{
		return getStatusCode() == NEW;
	}

	public boolean isPending()
	{
		return getStatusCode() == PENDING;
	}

	public boolean isHeld()
	{
		return getStatusCode() == HELD;
	}

	public boolean isDone()
	{
		return getStatusCode() == DONE;
	}

	public boolean isFailed()
	{
		return getStatusCode() == FAILED;
	}

	public boolean isStopped()
	{
		return getStatusCode() == STOPPED;
	}

	/** DONE, FAILED or STOPPED. */
	public boolean isComplete()
	{
		return isDone() || isFailed() || isStopped();
	}

	public void setStatus(int status)
	{
		set(STATUS_IDX, Integer.valueOf(status));
	}

	/**
	 * The status text, as stored in the job table; null for an unknown code.
	 */
	public String getStatus()
	{
		int code = getStatusCode();
		return (code >= 0 && code < STATUS_MSGS.length) ? STATUS_MSGS[code] : null;
	}

	private int getStatusCode()
	{
		return intValue(get(STATUS_IDX));
	}

	public boolean attempted()
	{
		return attempted;
	}

	public void setAttempted(boolean attempted)
	{
		this.attempted = attempted;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isProcessing()
	{
		return processing;
	}

	public void setProcessing(boolean processing)
	{
		this.processing = processing;
	}

	/*************************** fields ********************************/

	public String getJobId()
	{
		return (String) get(JOBID_IDX);
	}

	public void setJobId(String jobId)
	{
		set(JOBID_IDX, jobId);
	}

	/** The ID of the server that runs the job. */
	public String getServerId()
	{
		return (String) get(SERVERID_IDX);
	}

	public void setServerId(String serverId)
	{
		set(SERVERID_IDX, serverId);
	}

	public DeliveryService getService()
	{
		return (DeliveryService) get(SERVICE_IDX);
	}

	/** The same object as getService(). */
	public DeliveryService getDeliveryService()
	{
		return getService();
	}

	public void setService(DeliveryService service)
	{
		set(SERVICE_IDX, service);
	}

	/** The pipeline the service is invoked with. */
	public IData getInputData()
	{
		return (IData) get(INPUTDATA_IDX);
	}

	public void setInputData(IData inputData)
	{
		set(INPUTDATA_IDX, inputData);
	}

	/** The service's output of the last run. */
	public IData getOutputData()
	{
		return (IData) get(OUTPUTDATA_IDX);
	}

	public void setOutputData(IData outputData)
	{
		set(OUTPUTDATA_IDX, outputData);
	}

	/** The document the job works on; may be null. */
	public BizDocEnvelope getBizDocEnvelope()
	{
		return (BizDocEnvelope) get(BIZDOC_IDX);
	}

	public void setBizDocEnvelope(BizDocEnvelope bizDocEnvelope)
	{
		set(BIZDOC_IDX, bizDocEnvelope);
	}

	/** Time to wait after a failed attempt before the job is run again, in ms. */
	public long getTTW()
	{
		return longValue(get(TTW_IDX));
	}

	public void setTTW(long ttw)
	{
		set(TTW_IDX, Long.valueOf(ttw));
	}

	/** Attempts made so far. */
	public int getRetries()
	{
		return intValue(get(RETRIES_IDX));
	}

	public void setRetries(int retries)
	{
		set(RETRIES_IDX, Integer.valueOf(retries));
	}

	public int getRetryLimit()
	{
		return intValue(get(RETRYLIMIT_IDX));
	}

	public void setRetryLimit(int retryLimit)
	{
		set(RETRYLIMIT_IDX, Integer.valueOf(retryLimit));
	}

	/** Multiplies the wait between failed attempts. */
	public int getRetryFactor()
	{
		return intValue(get(RETRYFACTOR_IDX));
	}

	public void setRetryFactor(int retryFactor)
	{
		set(RETRYFACTOR_IDX, Integer.valueOf(retryFactor));
	}

	public String getTransportStatus()
	{
		return (String) get(TRANSPORTSTATUS_IDX);
	}

	public void setTransportStatus(String transportStatus)
	{
		set(TRANSPORTSTATUS_IDX, transportStatus);
	}

	public String getTransportStatusMessage()
	{
		return (String) get(TRANSPORTSTATUSMSG_IDX);
	}

	public void setTransportStatusMessage(String transportStatusMessage)
	{
		set(TRANSPORTSTATUSMSG_IDX, transportStatusMessage);
	}

	/** How long the last delivery took, in ms. */
	public long getTransportTime()
	{
		return longValue(get(TRANSPORTTIME_IDX));
	}

	public void setTransportTime(long transportTime)
	{
		set(TRANSPORTTIME_IDX, Long.valueOf(transportTime));
	}

	/** Epoch ms. */
	public long getTimeCreated()
	{
		return longValue(get(TIMECREATED_IDX));
	}

	public void setTimeCreated(long timeCreated)
	{
		set(TIMECREATED_IDX, Long.valueOf(timeCreated));
	}

	/** Epoch ms. */
	public long getTimeUpdated()
	{
		return longValue(get(TIMEUPDATED_IDX));
	}

	public void setTimeUpdated(long timeUpdated)
	{
		set(TIMEUPDATED_IDX, Long.valueOf(timeUpdated));
	}

	/** The delivery queue the job belongs to; null for a job outside any queue. */
	public String getQueueName()
	{
		return (String) get(QUEUENAME_IDX);
	}

	public void setQueueName(String queueName)
	{
		set(QUEUENAME_IDX, queueName);
	}

	/** The user the service runs as. */
	public String getInvokeAsUser()
	{
		return (String) get(INVOKEASUSER_IDX);
	}

	public void setInvokeAsUser(String invokeAsUser)
	{
		set(INVOKEASUSER_IDX, invokeAsUser);
	}

	private static int intValue(Object o)
	{
		return o == null ? 0 : ((Number) o).intValue();
	}

	private static long longValue(Object o)
	{
		return o == null ? 0L : ((Number) o).longValue();
	}
}
