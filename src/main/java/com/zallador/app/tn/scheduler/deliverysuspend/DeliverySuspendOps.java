package com.zallador.app.tn.scheduler.deliverysuspend;

/**
 * Adds delivery suspend schedules: stores them and puts them on the scheduler.
 */
public class DeliverySuspendOps {

	public static void addSchedule(DeliverySuspendData schedule) throws Exception {
		throw new UnsupportedOperationException("gap: 10");
	}
}
