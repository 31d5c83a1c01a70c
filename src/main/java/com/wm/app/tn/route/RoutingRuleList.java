package com.wm.app.tn.route;

import java.util.Vector;

/**
 * The processing rules in list order.
 */
public class RoutingRuleList extends Vector<RoutingRule>
{
	private static final long serialVersionUID = 1L;

	public RoutingRuleList()
	{
	}

	/**
	 * The rule at position i.
	 */
	public RoutingRule getRule(int i)
	{
		return elementAt(i);
	}

	/**
	 * The rules as a new array, in list order.
	 */
	public RoutingRule[] list()
	{
		return toArray(new RoutingRule[0]);
	}
}
