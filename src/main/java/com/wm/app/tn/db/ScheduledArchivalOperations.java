package com.wm.app.tn.db;

import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.util.IDataCodingUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The scheduled archival services in the datastore: the name and state of each, and the whole
 * service (schedule and criteria included) in the binary form of its IData.
 */
public class ScheduledArchivalOperations
{
	private ScheduledArchivalOperations()
	{
	}

	/**
	 * @return the service with this name, or null
	 */
	public static ScheduledArchivalService selectByName(String name) throws SQLException, IOException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "archive.svc.select.name");
			SQLWrappers.setChoppedString(stmt, 1, name, "ScheduledArchivalService.ServiceName");
			set = stmt.executeQuery();
			if (!set.next()) {
				return null;
			}
			ScheduledArchivalService service = new ScheduledArchivalService();
			service.setIData(IDataCodingUtil.binDecode(set.getBytes(1)));
			// The columns win over the same fields of the blob.
			service.setState(set.getString(2));
			service.setName(set.getString(3));
			return service;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	public static void insert(ScheduledArchivalService service) throws SQLException, IOException
	{
		write("archive.svc.insert", service);
	}

	/**
	 * Replaces the state and the whole service of that name.
	 */
	public static void update(ScheduledArchivalService service) throws SQLException, IOException
	{
		write("archive.svc.update", service);
	}

	/**
	 * Binds the service's IData, its state and then its name, as both statements take them.
	 */
	private static void write(String key, ScheduledArchivalService service) throws SQLException, IOException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, key);
			SQLWrappers.setBinaryStream(stmt, 1, service.getIData());
			SQLWrappers.setChoppedString(stmt, 2, service.getState(), "ScheduledArchivalService.State");
			SQLWrappers.setChoppedString(stmt, 3, service.getName(), "ScheduledArchivalService.ServiceName");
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
