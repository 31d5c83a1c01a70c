package com.wm.app.tn.db;

/**
 * A query on the registered delivery services.
 */
public class DeliveryServiceQuery implements SQLQuery
{
	/** The columns shown in the result. */
	public static final String[] VISIBLE_COLS = {
		"ServiceName", "Interface", "Service", "ScheduledDelivery", "Location", "UserName"
	};

	public String toSql()
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the DELETE statement removing the services this query finds
	 */
	public String toDeletingSql()
	{
		throw new UnsupportedOperationException("gap: 8");
	}
}
