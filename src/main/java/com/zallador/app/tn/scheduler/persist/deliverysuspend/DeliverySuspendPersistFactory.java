package com.zallador.app.tn.scheduler.persist.deliverysuspend;

/**
 * Gives the store of the delivery suspend schedules.
 */
public class DeliverySuspendPersistFactory {

	public static DeliverySuspendPersistStore getDefaultPersistStore() {
		throw new UnsupportedOperationException("gap: 10");
	}
}
