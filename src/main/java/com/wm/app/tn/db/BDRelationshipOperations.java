package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The relationships between business documents in the datastore.
 */
class BDRelationshipOperations
{
	/**
	 * Stores the relationships of doc.
	 */
	static void insert(Connection conn, BizDocEnvelope doc) throws SQLException
	{
		throw new UnsupportedOperationException("gap: 4");
	}
}
