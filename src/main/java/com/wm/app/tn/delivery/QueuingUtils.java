package com.wm.app.tn.delivery;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.archive.ScheduledArchivalException;
import com.wm.app.tn.archive.ScheduledArchivingUtils;
import com.wm.app.tn.db.DeliveryStore;
import com.wm.app.tn.db.QueueOperations;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.RoutingActions;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Puts documents into delivery queues and keeps the scheduler tasks that deliver each queue.
 * The tasks are known by queue name: queueScheds maps a queue name to its scheduler task ID, on
 * every server of a cluster.
 */
public class QueuingUtils
{
	private static Hashtable<String, String> queueScheds = new Hashtable<String, String>();

	/** The service that the scheduler task of a queue runs, with the queue's name as "queueName". */
	private static final String DELIVER_SVC = "wm.tn.queuing:deliverQueue";

	/**
	 * Adds a delivery job for doc to the named queue: a job of the queue's delivery service, held
	 * until the queue's task runs (deliverQueue), with the task limits of DeliveryUtils. A failure
	 * is added to the document's errors.
	 */
	public static void enqueueDocument(BizDocEnvelope doc, String queueName)
	{
		JobMgr mgr = JobMgr.getJobMgr();
		try {
			if (mgr == null)
				throw new DeliveryException(SystemLog2.clientFormat(5, 5059));
			DeliveryQueue queue = QueueOperations.selectByName(queueName);
			DeliveryService svc = (queue == null) ? null
					: DeliveryUtils.getRegistedDeliveryService(queue.getDeliveryService(), doc);
			// no such queue, or it names no registered delivery service
			if (svc == null)
				throw new DeliveryException(queueName);
			RoutingJob job = DeliveryUtils.createJob(mgr.getServerId(), svc, doc);
			job.setQueueName(queueName);
			mgr.startJob(job, true);
		} catch (Exception e) {
			RoutingActions.addError(doc, ActivityLogEntry.createError("Processing",
					SystemLog2.serverFormat(5, 4033, e.toString())));
		} finally {
			if (mgr != null)
				mgr.release();
		}
	}

	/**
	 * Releases the held jobs of the queue on this server: they become pending, and the job
	 * manager runs them at its next sweep.
	 *
	 * @return the number of jobs released
	 */
	public static int deliverQueue(String queueName)
	{
		int released = 0;
		for (GuaranteedJob job : new ArrayList<GuaranteedJob>(DeliveryStore.getActiveJobs().values())) {
			if (job.isHeld() && queueName.equals(job.getQueueName())) {
				job.start();
				if (job.save())
					released++;
			}
		}
		return released;
	}

	/**
	 * Adds (0), updates (1), cancels (2), suspends (3) or resumes (4) the scheduler task that
	 * delivers the queue. Throws UnknownServiceException when the scheduler services are missing.
	 * A queue without a schedule is left alone. An update or resume of a task that is not known
	 * or is gone adds a new one; a cancel or suspend of one does nothing. Adds and cancels are
	 * sent to the cluster (updateQueueSched).
	 */
	public static void scheduleDelivery(DeliveryQueue queue, int op) throws Exception
	{
		String qName = queue.getQueueName();
		DeliverySchedule schedule = queue.getSchedule();
		if (schedule == null)
			return;

		String id = null;
		if (op != ScheduledArchivingUtils.OP_ADD) {
			id = queueScheds.get(qName);
			if (id != null && !taskExists(id)) {
				queueScheds.remove(qName);
				id = null;
			}
			if (id == null) {
				if (op != ScheduledArchivingUtils.OP_UPDATE && op != ScheduledArchivingUtils.OP_RESUME)
					return;
				op = ScheduledArchivingUtils.OP_ADD;
			}
		}

		IData task = IDataFactory.create(1);
		ValuesEmulator.put(task, "taskID", id);
		switch (op) {
			case ScheduledArchivingUtils.OP_UPDATE:
				// The task is replaced, so that the schedule may change its type too.
				Service.doInvoke("pub.scheduler", "cancelTask", task);
				// fall through
			case ScheduledArchivingUtils.OP_ADD:
				IData inputs = IDataFactory.create(1);
				ValuesEmulator.put(inputs, "queueName", qName);
				IData schedPipe = schedule.getIData();
				ValuesEmulator.put(schedPipe, "inputs", inputs);
				ValuesEmulator.put(schedPipe, "service", DELIVER_SVC);
				ValuesEmulator.put(schedPipe, "description", queue.toString());
				ValuesEmulator.put(schedPipe, "runAsUser", "Administrator");
				ValuesEmulator.put(schedPipe, "runInCluster", "true");
				String type = schedule.getType();
				String svc = "repeat".equals(type) ? "addRepeatingTask"
						: "complex".equals(type) ? "addComplexTask" : "addOneTimeTask";
				id = ValuesEmulator.getString(Service.doInvoke("pub.scheduler", svc, schedPipe), "taskID");
				if (id != null) {
					queueScheds.put(qName, id);
					IData data = IDataFactory.create(1);
					ValuesEmulator.put(data, "schedAdd", new String[] { qName, id });
					ClusterSyncUtil.notifyChange(ClusterSyncUtil.QUEUE_SCHED_CHANGE, data);
				}
				break;
			case ScheduledArchivingUtils.OP_CANCEL:
				Service.doInvoke("pub.scheduler", "cancelTask", task);
				queueScheds.remove(qName);
				IData data = IDataFactory.create(1);
				ValuesEmulator.put(data, "schedRemove", qName);
				ClusterSyncUtil.notifyChange(ClusterSyncUtil.QUEUE_SCHED_CHANGE, data);
				break;
			case ScheduledArchivingUtils.OP_SUSPEND:
				Service.doInvoke("pub.scheduler", "suspendTask", task);
				break;
			case ScheduledArchivingUtils.OP_RESUME:
				Service.doInvoke("pub.scheduler", "resumeTask", task);
				break;
			default:
				throw new IllegalArgumentException("op = " + op);
		}
	}

	/**
	 * Throws if the queue's schedule is incomplete (no schedule or type, a repeating one without
	 * an interval, a one-time one without its date and time) or already over.
	 */
	public static void validateSchedule(DeliveryQueue queue) throws DeliveryException
	{
		DeliverySchedule sched = queue.getSchedule();
		String type = (sched == null) ? null : sched.getType();
		if (Strings.isEmpty(type)
				|| ("once".equals(type) && (Strings.isEmpty(sched.getDate()) || Strings.isEmpty(sched.getTime()))))
			throw new DeliveryException(SystemLog2.clientFormat(0, 2236));
		if ("repeat".equals(type) && Strings.isEmpty(sched.getInterval()))
			throw new DeliveryException(SystemLog2.clientFormat(0, 2220));
		try {
			if (ScheduledArchivingUtils.timeHasPassed(sched))
				throw new DeliveryException(SystemLog2.clientFormat(0, 2233));
		} catch (ScheduledArchivalException e) {
			throw new DeliveryException(e.getMessage(), e);
		}
	}

	/**
	 * True if a scheduler task is known for the queue.
	 */
	public static boolean scheduled(String qName)
	{
		// Hashtable.containsKey throws on a null key.
		if (qName == null)
			return false;
		return queueScheds.containsKey(qName);
	}

	/**
	 * False when the scheduler no longer has the task of that ID.
	 */
	private static boolean taskExists(String id) throws Exception
	{
		IData d = IDataFactory.create(1);
		ValuesEmulator.put(d, "oid", id);
		return !"false".equals(ValuesEmulator.getString(Service.doInvoke("wm.server.schedule", "getUserTask", d), "validOid"));
	}

	/**
	 * Applies a change sent by another server of the cluster: "schedAdd" is a [queue name, task
	 * ID] pair to add, "schedRemove" a queue name to drop. The add is applied first.
	 */
	public static void updateQueueSched(IData input)
	{
		String[] add = (String[]) ValuesEmulator.get(input, "schedAdd");
		String remove = ValuesEmulator.getString(input, "schedRemove");
		if ((add != null) && (add.length == 2))
			queueScheds.put(add[0], add[1]);
		if (remove != null)
			queueScheds.remove(remove);
	}
}
