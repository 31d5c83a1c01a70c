package com.zallador.app.tn.scheduler.persist.deliverysuspend;

/**
 * Gives the store of the delivery suspend schedules.
 */
public class DeliverySuspendPersistFactory {

	private static final DeliverySuspendPersistStore STORE = new DBDeliverySuspendPersistStore();

	/**
	 * The datastore's store.
	 */
	public static DeliverySuspendPersistStore getDefaultPersistStore() {
		return STORE;
	}
}
