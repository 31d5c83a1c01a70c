package com.wm.app.tn.route;

import java.util.HashSet;

/**
 * Values shared by the routing code.
 */
public class RoutingConstants
{
	/**
	 * The routing statuses known to this server. One set for the whole server: callers add to it.
	 */
	private static final HashSet<String> ROUTING_STATUS_LIST = new HashSet<String>();

	/**
	 * The shared set of routing statuses, not a copy.
	 */
	public static HashSet<String> getRoutingStatusList()
	{
		return ROUTING_STATUS_LIST;
	}
}
