package com.wm.app.tn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A lock on a record, held in the datastore so that it holds across the nodes
 * of a cluster. A lock not released expires after its expiry time.
 *
 * <p>The lock is a row of the RecordLock table keyed by id and name; the
 * holder's token tells its own row from one that another holder took after
 * this one expired.</p>
 */
public class DBLock
{
	/** Milliseconds between two tries while the lock is held by another. */
	private static final long RETRY_MILLIS = 50;

	private final String id;
	private final long expireMillis;
	private final String name;

	/** The token of the held lock; null while it is not held. */
	private String owner = null;

	/**
	 * @param id the id of the locked record
	 * @param expireMillis milliseconds after which the lock expires
	 * @param name the kind of lock; locks of the same id and name exclude each other
	 */
	public DBLock(String id, long expireMillis, String name)
	{
		this.id = id;
		this.expireMillis = expireMillis;
		this.name = name;
	}

	/**
	 * Waits until this lock is held. A lock of the same id and name held by
	 * another is waited for until it is released or has expired.
	 */
	public void aquire() throws SQLException
	{
		String token = Counter.next();
		while (true) {
			Connection conn = null;
			PreparedStatement stmt = null;
			try {
				conn = Datastore.getConnection();
				// an expired lock is given up for its holder
				stmt = SQLStatements.prepareStatement(conn, "dblock.delete.expired");
				SQLWrappers.setString(stmt, 1, id);
				SQLWrappers.setString(stmt, 2, name);
				SQLWrappers.setNow(stmt, 3);
				stmt.executeUpdate();
				SQLStatements.releaseStatement(stmt);

				stmt = SQLStatements.prepareStatement(conn, "dblock.insert");
				SQLWrappers.setString(stmt, 1, id);
				SQLWrappers.setString(stmt, 2, name);
				SQLWrappers.setString(stmt, 3, token);
				SQLWrappers.setTimestamp(stmt, 4, new Timestamp(System.currentTimeMillis() + expireMillis));
				if (stmt.executeUpdate() == 1) {
					owner = token;
					return;
				}
			} catch (SQLException e) {
				conn = Datastore.handleSQLException(conn, e);
				throw e;
			} finally {
				SQLStatements.releaseStatement(stmt);
				Datastore.releaseConnection(conn);
			}

			try {
				Thread.sleep(RETRY_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SQLException("Interrupted while waiting for the lock " + name + " of " + id);
			}
		}
	}

	/**
	 * Gives the lock up. Releasing a lock not held, or one that expired and
	 * was taken by another, does nothing.
	 */
	public void release() throws SQLException
	{
		if (owner == null) {
			return;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "dblock.delete");
			SQLWrappers.setString(stmt, 1, id);
			SQLWrappers.setString(stmt, 2, name);
			SQLWrappers.setString(stmt, 3, owner);
			stmt.executeUpdate();
			owner = null;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}
}
