package com.wm.app.tn.route;

/**
 * Thrown when the caller's copy of the processing rule list is out of date: the list has been
 * changed since the caller read its change ID.
 */
public class StaleRuleListException extends RoutingException
{
	private static final long serialVersionUID = 1L;

	public StaleRuleListException(String msg)
	{
		super(msg);
	}
}
