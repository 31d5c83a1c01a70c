/*
 * Callback pair for change notifications: accept filters a change, processChange handles it.
 */
package com.zallador.app.tn.cluster;

public interface ChangeListener {

	boolean accept(final ChangeType type);

	void processChange(final ChangeType type);
	
}
