package com.wm.app.tn.route;

import com.wm.app.b2b.server.ServiceException;

/**
 * Thrown by a pre-routing or processing service to stop the routing of a document. It says how
 * the document ends up: its new system and user status (null leaves a status as it is) and
 * whether a document not yet saved is saved.
 *
 * A ServiceException, so that it leaves the service that throws it as it is.
 */
public class RoutingAbortedException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	private String systemStatus;
	private String userStatus;
	private boolean save;

	/**
	 * The document's system status becomes "ABORTED"; it is not saved.
	 */
	public RoutingAbortedException(String msg)
	{
		this(msg, "ABORTED", null, false);
	}

	public RoutingAbortedException(String msg, String systemStatus, String userStatus, boolean save)
	{
		super(msg);
		this.systemStatus = systemStatus;
		this.userStatus = userStatus;
		this.save = save;
	}

	public String getSystemStatus()
	{
		return systemStatus;
	}

	public String getUserStatus()
	{
		return userStatus;
	}

	/**
	 * True if a document not yet saved is to be saved.
	 */
	public boolean getSave()
	{
		return save;
	}
}
