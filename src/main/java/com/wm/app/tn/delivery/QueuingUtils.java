package com.wm.app.tn.delivery;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Hashtable;

/**
 * Puts documents into delivery queues and keeps the scheduler tasks that deliver each queue.
 * The tasks are known by queue name: queueScheds maps a queue name to its scheduler task ID, on
 * every server of a cluster.
 */
public class QueuingUtils
{
	private static Hashtable<String, String> queueScheds = new Hashtable<String, String>();

	/**
	 * Adds a delivery job for doc to the named queue.
	 */
	public static void enqueueDocument(BizDocEnvelope doc, String queueName)
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * Adds (0), updates (1), cancels (2), suspends (3) or resumes (4) the scheduler task that
	 * delivers the queue. Throws UnknownServiceException when the scheduler services are missing.
	 */
	public static void scheduleDelivery(DeliveryQueue queue, int op) throws Exception
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * Throws if the queue's schedule is incomplete or already over.
	 */
	public static void validateSchedule(DeliveryQueue queue) throws DeliveryException
	{
		throw new UnsupportedOperationException("gap: 8");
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
