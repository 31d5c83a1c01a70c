package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The errors recorded with business documents in the datastore.
 */
class BDErrorOperations
{
	/**
	 * Reads the errors of the documents docIds into their envelopes in docs.
	 */
	static void selectErrors(Connection conn, String[] docIds, HashMap<String, BizDocEnvelope> docs) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Reads the errors of doc into it.
	 *
	 * @param archive non-null to read the archive tables
	 */
	static void selectErrors(Connection conn, BizDocEnvelope doc, String archive) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Stores the errors of doc.
	 */
	static void insertErrors(Connection conn, BizDocEnvelope doc) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 4");
	}
}
