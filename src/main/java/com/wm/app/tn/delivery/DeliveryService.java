package com.wm.app.tn.delivery;

import java.io.Serializable;

/**
 * A registered delivery service: the IS service (interface and service name) a job runs, and the
 * remote location and credentials it delivers to. Kept by name in the delivery service table.
 */
public class DeliveryService implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String location;
	private String user;
	private String password;
	private String ifc;
	private String svc;
	/**
	 * True when the service delivers on a schedule rather than at once.
	 */
	private boolean scheduledDelivery;

	/**
	 * A service with no remote location or credentials.
	 */
	public DeliveryService(String name, String ifc, String svc)
	{
		this(name, null, null, null, ifc, svc);
	}

	public DeliveryService(String name, String location, String user, String password,
						   String ifc, String svc)
	{
		this.name = name;
		this.location = location;
		this.user = user;
		this.password = password;
		this.ifc = ifc;
		this.svc = svc;
	}

	/** The name the service is registered under. */
	public String getName()
	{
		return name;
	}

	public String getLocation()
	{
		return location;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}

	/** The IS interface (folder) of the service, e.g. "wm.tn.route". */
	public String getIfc()
	{
		return ifc;
	}

	/** The IS service name inside the interface, e.g. "invokeWrapper". */
	public String getSvc()
	{
		return svc;
	}

	public boolean isScheduledDelivery()
	{
		return scheduledDelivery;
	}

	public void setScheduledDelivery(boolean scheduledDelivery)
	{
		this.scheduledDelivery = scheduledDelivery;
	}
}
