package com.wm.app.tn.db;

/**
 * A query on the registered delivery services. A criterion left unset matches
 * every service.
 */
public class DeliveryServiceQuery implements SQLQuery
{
	/** The columns shown in the result. */
	public static final String[] VISIBLE_COLS = {
		"ServiceName", "Interface", "Service", "ScheduledDelivery", "Location", "UserName"
	};

	private String serviceName = null;

	/**
	 * @param serviceName the name the service is registered under
	 */
	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * @return the SELECT giving the columns of VISIBLE_COLS, in that order
	 */
	public String toSql()
	{
		return "SELECT ServiceName, B2BInterface AS Interface, B2BService AS Service, ScheduledDelivery, "
				+ "RemoteLocation AS Location, RemoteUser AS UserName FROM DeliveryService" + getWhere()
				+ " ORDER BY ServiceName";
	}

	/**
	 * @return the DELETE statement removing the services this query finds
	 */
	public String toDeletingSql()
	{
		return "DELETE FROM DeliveryService" + getWhere();
	}

	/**
	 * @return " WHERE ..." with the criterion set, as a literal; "" when none is set
	 */
	private String getWhere()
	{
		return serviceName == null ? "" : " WHERE ServiceName = '" + serviceName.replace("'", "''") + "'";
	}
}
