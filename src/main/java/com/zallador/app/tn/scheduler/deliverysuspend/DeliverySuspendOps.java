/*
 * Passes a delivery suspend schedule to the store that DeliverySuspendPersistFactory gives, which
 * inserts it under its ID.
 */
package com.zallador.app.tn.scheduler.deliverysuspend;

import com.zallador.app.tn.scheduler.persist.deliverysuspend.DeliverySuspendPersistFactory;

/**
 * Adds delivery suspend schedules to their store.
 */
public class DeliverySuspendOps {

	public static void addSchedule(DeliverySuspendData schedule) throws Exception {
		DeliverySuspendPersistFactory.getDefaultPersistStore().add(schedule);
	}
}
