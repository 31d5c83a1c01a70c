/*
 * Reads and inserts delivery suspend schedules on a pooled datastore connection, using SQL
 * statements that the datastore looks up by name. Each row holds the schedule ID and the
 * binary-encoded settings IData. Both methods prepare their statement, bind it and run it, and the
 * finally block always releases the statement and the connection. An SQLException goes to the
 * datastore's handler before it is thrown again.
 */
package com.zallador.app.tn.scheduler.persist.deliverysuspend;

import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.util.IDataCodingUtil;
import com.zallador.app.tn.scheduler.deliverysuspend.DeliverySuspendData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps the delivery suspend schedules in the datastore, each as the binary coded form of its
 * settings (DeliverySuspendData.getIData) under its ID.
 */
public class DBDeliverySuspendPersistStore implements DeliverySuspendPersistStore {

	public DeliverySuspendData view(String id) throws Exception {
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "deliverysuspend.select");
			SQLWrappers.setString(stmt, 1, id);
			set = stmt.executeQuery();
			// An ID with no row gives null, not an exception, and the finally block still closes
			// the result set and releases the connection.
			if (!set.next()) {
				return null;
			}
			DeliverySuspendData schedule = new DeliverySuspendData();
			schedule.setIData(IDataCodingUtil.binDecode(set.getBytes(1)));
			return schedule;
		} catch (SQLException e) {
			// conn takes the connection the handler returns, so the finally block releases that
			// connection rather than the one that failed.
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	public void add(DeliverySuspendData schedule) throws Exception {
		Connection conn = Datastore.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "deliverysuspend.insert");
			SQLWrappers.setString(stmt, 1, schedule.getId());
			SQLWrappers.setBinaryStream(stmt, 2, IDataCodingUtil.binEncode(schedule.getIData()));
			stmt.executeUpdate();
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}
}
