package com.wm.app.tn.util.ic;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds one object for the current tenant stage. This server runs a single stage, so the holder
 * keeps one object.
 *
 * @param <T> the type of the object held
 */
public class ICTenantStageDataHolder<T> {

	private final AtomicReference<T> data = new AtomicReference<T>();

	/**
	 * Holds the object unless one is held already.
	 *
	 * @return the object held after the call
	 */
	public T putIfAbsent(T value) {
		return data.compareAndSet(null, value) ? value : data.get();
	}

	/**
	 * True when an object is held for the current stage.
	 */
	public boolean isICDataExist() {
		return data.get() != null;
	}

	public T get() {
		return data.get();
	}
}
