package com.wm.app.tn.db;

import com.wm.app.tn.delivery.DeliveryQueue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The delivery queues in the datastore.
 */
public class QueueOperations
{
	private QueueOperations()
	{
	}

	/**
	 * @return the name of the queue of the partner, or null when it has none
	 */
	public static String getPartnerQueue(String partnerID) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	/**
	 * @return the queue with this name, or null
	 */
	public static DeliveryQueue selectByName(String name) throws SQLException, IOException
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	public static void insert(Connection conn, DeliveryQueue queue) throws SQLException, IOException
	{
		throw new UnsupportedOperationException("gap: 8");
	}

	public static void update(Connection conn, DeliveryQueue queue) throws SQLException, IOException
	{
		throw new UnsupportedOperationException("gap: 8");
	}
}
