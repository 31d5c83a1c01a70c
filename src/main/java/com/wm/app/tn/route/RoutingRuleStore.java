package com.wm.app.tn.route;

import com.wm.app.tn.db.RROperations;
import com.wm.app.tn.err.SystemLog2;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The server's processing rule list, cached in memory and kept in step with the rule table
 * (RROperations).
 */
public class RoutingRuleStore
{
	private static volatile RoutingRuleList rules = new RoutingRuleList();

	/**
	 * Reloads the cached list from the rule table.
	 */
	public static synchronized void load() throws RoutingException
	{
		try {
			rules = RROperations.loadAll();
		} catch (SQLException | IOException e) {
			SystemLog2.logError(e);
			throw new RoutingException(e.getMessage());
		}
	}

	/**
	 * The cached rule list, in index order. The list is a copy: changing it changes neither the
	 * cache nor the rule table (see save).
	 */
	public static RoutingRuleList getList()
	{
		RoutingRuleList copy = new RoutingRuleList();
		copy.addAll(rules);
		return copy;
	}

	/**
	 * The rule with the given ID, or null.
	 */
	public static RoutingRule getRule(String id) throws RoutingException
	{
		RoutingRuleList list = rules;
		for (int i = 0; i < list.size(); i++) {
			RoutingRule r = list.getRule(i);
			if (r.getID() != null && r.getID().equals(id)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The rule with the given name, or null. With several rules of that name, the first in list
	 * order.
	 */
	public static RoutingRule getRuleByName(String name) throws RoutingException
	{
		RoutingRuleList list = rules;
		for (int i = 0; i < list.size(); i++) {
			RoutingRule r = list.getRule(i);
			if (r.getName() != null && r.getName().equals(name)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Adds the rule at its index, or at the end, if the list is still at changeId.
	 *
	 * @exception StaleRuleListException the list has changed since changeId (the rule is then
	 *            added at the end)
	 */
	public static void add(RoutingRule rule, String changeId) throws RoutingException
	{
		try {
			RROperations.add(rule, changeId);
		} catch (StaleRuleListException e) {
			load();
			throw e;
		} catch (SQLException | IOException e) {
			SystemLog2.logError(e);
			throw new RoutingException(e.getMessage());
		}
		load();
	}

	/**
	 * Saves the changes to an existing rule.
	 *
	 * @exception RoutingException the rule has been changed since it was read, or is gone
	 */
	public static void update(RoutingRule rule) throws RoutingException
	{
		try {
			RROperations.update(rule);
		} catch (SQLException | IOException e) {
			SystemLog2.logError(e);
			throw new RoutingException(e.getMessage());
		}
		load();
	}

	/**
	 * Replaces the whole rule list with rules, in their list order.
	 */
	public static void save(RoutingRuleList rules) throws RoutingException
	{
		try {
			RROperations.saveAll(rules);
		} catch (SQLException | IOException e) {
			SystemLog2.logError(e);
			throw new RoutingException(e.getMessage());
		}
		load();
	}

	/**
	 * The change ID of the rule list as last loaded; the list is first reloaded when the rule
	 * table has been changed since.
	 */
	public static String getLastChangeId() throws RoutingException
	{
		try {
			return RROperations.getLastChangeId();
		} catch (SQLException e) {
			SystemLog2.logError(e);
			throw new RoutingException(e.getMessage());
		}
	}
}
