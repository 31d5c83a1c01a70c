package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The attribute values of business documents in the datastore.
 */
class BDDocAttributeOperations
{
	/**
	 * Reads the attribute values of the documents docIds into their envelopes in docs.
	 */
	static void getAttributeValues(Connection conn, String[] docIds, HashMap<String, BizDocEnvelope> docs) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Reads the attribute values of doc into it.
	 *
	 * @param archive non-null to read the archive tables
	 */
	static void getAttributeValues(Connection conn, BizDocEnvelope doc, String archive) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Stores the attribute values of doc.
	 */
	static void setAttributeValues(Connection conn, BizDocEnvelope doc) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 4");
	}
}
