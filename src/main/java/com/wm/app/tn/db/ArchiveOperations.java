package com.wm.app.tn.db;

import com.wm.app.tn.archive.ArchivalOptions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The archive runs of the archive schedules in the datastore: the documents that a run takes, and
 * their move into the ARCHIVE_ tables or their removal, a batch of documents in one transaction.
 */
public class ArchiveOperations
{
	private ArchiveOperations()
	{
	}

	/**
	 * @param criteria document type, sender, receiver, system and user status; a null one matches
	 *        any document
	 * @return the IDs of the live or archived documents older than before, oldest first, at most
	 *         maxRows of them (0: no limit)
	 */
	public static List<String> selectOld(boolean archived, Timestamp before, String[] criteria, int maxRows)
			throws SQLException
	{
		List<String> ids = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, archived ? "archive.bd.select.old.archived" : "archive.bd.select.old");
			stmt.setTimestamp(1, before);
			for (int i = 0; i < criteria.length; i++)
				SQLWrappers.setString(stmt, i + 2, criteria[i]);
			stmt.setMaxRows(maxRows);
			set = stmt.executeQuery();
			while (set.next())
				ids.add(set.getString(1));
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return ids;
	}

	/**
	 * Copies the documents into the ARCHIVE_ tables, each with its errors, and with its content,
	 * single and list attribute values and activity log entries as the options say (none when
	 * null); then removes all their rows from the live tables.
	 */
	public static void archive(List<String> docIds, ArchivalOptions options) throws SQLException
	{
		if (options == null)
			options = new ArchivalOptions();
		List<String> keys = new ArrayList<String>();
		keys.add("archive.bd.copy");
		keys.add("archive.bd.copy.error");
		if (options.isBizDocContentEnabled())
			keys.add("archive.bd.copy.content");
		if (options.isBizDocAttributeEnabled())
			keys.add("archive.bd.copy.attrib");
		if (options.isBizDocArrayAttributeEnabled())
			keys.add("archive.bd.copy.attriblist");
		if (options.isActivityLogEnabled())
			keys.add("archive.bd.copy.activity");
		keys.add("archive.bd.delete.activity");
		keys.add("archive.bd.delete");
		run(docIds, keys);
	}

	/**
	 * Removes the live or archived documents with their content, attribute values, errors and
	 * activity log entries.
	 */
	public static void delete(List<String> docIds, boolean archived) throws SQLException
	{
		List<String> keys = new ArrayList<String>();
		if (archived) {
			for (String table : new String[] { "content", "attrib", "error", "activity" })
				keys.add("archive.bd.delete.archived." + table);
			keys.add("archive.bd.delete.archived");
		} else {
			// the live content, attribute values and errors go with their BizDoc row
			keys.add("archive.bd.delete.activity");
			keys.add("archive.bd.delete");
		}
		run(docIds, keys);
	}

	/**
	 * Runs each statement, in the order given, for each document, in one transaction.
	 */
	private static void run(List<String> docIds, List<String> keys) throws SQLException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean ok = false;
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			for (String key : keys) {
				stmt = SQLStatements.prepareStatement(conn, key);
				for (String id : docIds) {
					SQLWrappers.setCharString(stmt, 1, id);
					stmt.executeUpdate();
				}
				SQLStatements.releaseStatement(stmt);
				stmt = null;
			}
			conn.commit();
			ok = true;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw e;
		} finally {
			SQLStatements.releaseStatement(stmt);
			if (!ok)
				SQLWrappers.rollback(conn);
			SQLWrappers.setAutoCommit(conn, true);
			Datastore.releaseConnection(conn);
		}
	}
}
