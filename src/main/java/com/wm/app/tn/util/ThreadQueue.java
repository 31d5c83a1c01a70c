package com.wm.app.tn.util;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;

/**
 * Runs services on background threads.
 */
public class ThreadQueue {

	/**
	 * Queues the service to run with the pipeline on a background thread of the server's pool. The
	 * caller does not wait: the service records its own outcome.
	 *
	 * @param option the router passes true
	 */
	public static void doThreadInvoke(String ifc, String svc, IData pipe, boolean option) throws Exception {
		Service.doThreadInvoke(ifc, svc, pipe);
	}
}
