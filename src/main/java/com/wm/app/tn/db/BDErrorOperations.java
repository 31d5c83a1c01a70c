package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.data.IDataCursor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The errors recorded with business documents in the datastore (BizDocError): the entries of the
 * document's error set when it is stored, numbered by ErrorIndex in the order of the set. Read
 * back, each entry keeps its time and relates to its document.
 */
class BDErrorOperations
{
	/**
	 * Reads the errors of the documents docIds into their envelopes in docs.
	 */
	static void selectErrors(Connection conn, String[] docIds, HashMap<String, BizDocEnvelope> docs) throws SQLException
	{
		if (docIds == null || docIds.length == 0) {
			return;
		}
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			StringBuffer sql = new StringBuffer(SQLStatements.getSql("bd.error.select.list"));
			sql.append(" ( ");
			for (int i = 0; i < docIds.length; i++) {
				sql.append(i == 0 ? "?" : " , ?");
			}
			sql.append(" ) ORDER BY DocID, ErrorIndex");
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < docIds.length; i++) {
				SQLWrappers.setCharString(stmt, i + 1, docIds[i]);
			}
			set = stmt.executeQuery();
			while (set.next()) {
				BizDocEnvelope doc = docs.get(set.getString(1));
				if (doc != null) {
					addError(doc, set, 2);
				}
			}
		} finally {
			SQLWrappers.close(set);
			SQLWrappers.close(stmt);
		}
	}

	/**
	 * Reads the errors of doc into it.
	 *
	 * @param archive non-null to read the archive tables
	 */
	static void selectErrors(Connection conn, BizDocEnvelope doc, String archive) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, archive == null ? "bd.error.select" : "bd.error.archive.select");
			SQLWrappers.setCharString(stmt, 1, doc.getInternalId());
			set = stmt.executeQuery();
			while (set.next()) {
				addError(doc, set, 1);
			}
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Stores the errors of doc.
	 */
	static void insertErrors(Connection conn, BizDocEnvelope doc) throws SQLException
	{
		PreparedStatement stmt = null;
		IDataCursor cur = doc.getErrorSet().getCursor();
		try {
			stmt = SQLStatements.prepareStatement(conn, "bd.error.insert");
			int index = 0;
			while (cur.next()) {
				ActivityLogEntry[] entries = (ActivityLogEntry[]) cur.getValue();
				for (int i = 0; entries != null && i < entries.length; i++) {
					ActivityLogEntry e = entries[i];
					SQLWrappers.setCharString(stmt, 1, doc.getInternalId());
					stmt.setInt(2, index++);
					SQLWrappers.setTimestamp(stmt, 3, e.getEntryTimestamp());
					stmt.setInt(4, e.getEntryType());
					SQLWrappers.setChoppedString(stmt, 5, e.getEntryClass(), "BizDocError.EntryClass");
					SQLWrappers.setChoppedString(stmt, 6, e.getBriefMessage(), "BizDocError.BriefMessage");
					SQLWrappers.setChoppedString(stmt, 7, e.getFullMessage(), "BizDocError.FullMessage");
					stmt.addBatch();
				}
			}
			if (index > 0) {
				stmt.executeBatch();
			}
		} finally {
			cur.destroy();
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Adds the entry of the row, read from column first on, to the error set of doc.
	 */
	private static void addError(BizDocEnvelope doc, ResultSet set, int first) throws SQLException
	{
		ActivityLogEntry e = new ActivityLogEntry(set.getInt(first + 1), set.getString(first + 2),
				set.getString(first + 3), set.getString(first + 4));
		e.setEntryTimestamp(SQLWrappers.getTimestamp(set, first));
		e.setRelatedDocId(doc.getInternalId());
		doc.getErrorSet().addError(e);
	}
}
