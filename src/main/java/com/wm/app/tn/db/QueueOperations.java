package com.wm.app.tn.db;

import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.delivery.DeliverySchedule;
import com.wm.app.tn.util.IDataCodingUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
	 * @return the name of the queue of the partner (the delivery queue of its
	 *         profile), or null when it has none or that queue does not exist
	 */
	public static String getPartnerQueue(String partnerID) throws SQLException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "deliver.queue.select.partner");
			SQLWrappers.setChoppedString(stmt, 1, partnerID, "DeliveryQueue.QueueName");
			set = stmt.executeQuery();
			return set.next() ? set.getString(1) : null;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * @return the queue with this name, or null
	 */
	public static DeliveryQueue selectByName(String name) throws SQLException, IOException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "deliver.queue.select.name");
			SQLWrappers.setChoppedString(stmt, 1, name, "DeliveryQueue.QueueName");
			set = stmt.executeQuery();
			if (!set.next()) {
				return null;
			}
			DeliveryQueue queue = new DeliveryQueue();
			queue.setQueueName(set.getString(1));
			queue.setQueueType(set.getString(2));
			queue.setState(set.getString(3));
			queue.setDeliveryService(set.getString(4));
			byte[] sched = set.getBytes(5);
			if (sched != null) {
				queue.setSchedule(new DeliverySchedule());
				queue.getSchedule().setIData(IDataCodingUtil.binDecode(sched));
			}
			return queue;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	public static void insert(Connection conn, DeliveryQueue queue) throws SQLException, IOException
	{
		write(conn, "deliver.queue.insert", queue);
	}

	/**
	 * Changes the type, state, delivery service and schedule of the queue of that name.
	 */
	public static void update(Connection conn, DeliveryQueue queue) throws SQLException, IOException
	{
		write(conn, "deliver.queue.update", queue);
	}

	/**
	 * Binds the type, the state, the delivery service, the schedule and then the name, as both
	 * statements take them.
	 */
	private static void write(Connection conn, String key, DeliveryQueue queue) throws SQLException, IOException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, key);
			SQLWrappers.setChoppedString(stmt, 1, queue.getQueueType(), "DeliveryQueue.QueueType");
			SQLWrappers.setChoppedString(stmt, 2, queue.getState(), "DeliveryQueue.State");
			SQLWrappers.setChoppedString(stmt, 3, queue.getDeliveryService(), "DeliveryQueue.ServiceName");
			SQLWrappers.setBinaryStream(stmt, 4, queue.getSchedule() == null ? null : queue.getSchedule().getIData());
			SQLWrappers.setChoppedString(stmt, 5, queue.getQueueName(), "DeliveryQueue.QueueName");
			stmt.executeUpdate();
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}
}
