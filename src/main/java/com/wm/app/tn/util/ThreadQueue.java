package com.wm.app.tn.util;

import com.wm.data.IData;

/**
 * Runs services on background threads.
 */
public class ThreadQueue {

	/**
	 * Queues the service to run with the pipeline on a background thread.
	 *
	 * @param option the router passes true
	 */
	public static void doThreadInvoke(String ifc, String svc, IData pipe, boolean option) throws Exception {
		throw new UnsupportedOperationException("gap: 9");
	}
}
