package com.zallador.app.tn.scheduler.persist.deliverysuspend;

import com.zallador.app.tn.scheduler.deliverysuspend.DeliverySuspendData;

/**
 * Where delivery suspend schedules are kept.
 */
public interface DeliverySuspendPersistStore {

	/**
	 * The stored schedule with this ID, or null.
	 */
	DeliverySuspendData view(String id) throws Exception;

	/**
	 * Stores a new schedule.
	 */
	void add(DeliverySuspendData schedule) throws Exception;
}
