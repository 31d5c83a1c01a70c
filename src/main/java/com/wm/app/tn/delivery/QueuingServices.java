package com.wm.app.tn.delivery;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

/**
 * The queue delivery service wm.tn.queuing:deliverQueue, which the scheduler task of each
 * delivery queue runs (QueuingUtils.scheduleDelivery). The work is done by QueuingUtils.
 */
public final class QueuingServices
{
	private QueuingServices()
	{
	}

	public static void register()
	{
		Service.register("wm.tn.queuing:deliverQueue", QueuingServices::deliverQueue);
	}

	/**
	 * In: queueName. Out: released, the number of the queue's held jobs handed to the job manager.
	 */
	private static IData deliverQueue(IData pipe)
	{
		String queueName = ValuesEmulator.getString(pipe, "queueName");
		ValuesEmulator.put(pipe, "released", Integer.valueOf(QueuingUtils.deliverQueue(queueName)));
		return pipe;
	}
}
