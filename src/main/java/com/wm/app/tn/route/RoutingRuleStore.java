package com.wm.app.tn.route;

/**
 * The server's processing rule list, cached in memory and kept in step with the rule table
 * (RROperations).
 */
public class RoutingRuleStore
{
	/**
	 * Reloads the cached list from the rule table.
	 */
	public static void load() throws RoutingException
	{
		throw new UnsupportedOperationException("gap: 3");
	}

	/**
	 * The cached rule list, in index order.
	 */
	public static RoutingRuleList getList()
	{
		throw new UnsupportedOperationException("gap: 6");
	}

	/**
	 * The rule with the given ID, or null.
	 */
	public static RoutingRule getRule(String id) throws RoutingException
	{
		throw new UnsupportedOperationException("gap: 6");
	}

	/**
	 * The rule with the given name, or null.
	 */
	public static RoutingRule getRuleByName(String name) throws RoutingException
	{
		throw new UnsupportedOperationException("gap: 6");
	}

	/**
	 * Adds the rule at its index, or at the end, if the list is still at changeId.
	 *
	 * @exception StaleRuleListException the list has changed since changeId
	 */
	public static void add(RoutingRule rule, String changeId) throws RoutingException
	{
		throw new UnsupportedOperationException("gap: 6");
	}

	/**
	 * Saves the changes to an existing rule.
	 */
	public static void update(RoutingRule rule) throws RoutingException
	{
		throw new UnsupportedOperationException("gap: 6");
	}

	/**
	 * Replaces the whole rule list with rules, in their list order.
	 */
	public static void save(RoutingRuleList rules) throws RoutingException
	{
		throw new UnsupportedOperationException("gap: 6");
	}

	/**
	 * The change ID of the rule list as last loaded.
	 */
	public static String getLastChangeId() throws RoutingException
	{
		throw new UnsupportedOperationException("gap: 6");
	}
}
