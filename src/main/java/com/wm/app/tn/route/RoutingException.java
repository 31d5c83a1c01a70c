package com.wm.app.tn.route;

/**
 * Thrown when a processing rule cannot be found, read or changed.
 */
public class RoutingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RoutingException(String msg)
	{
		super(msg);
	}
}
