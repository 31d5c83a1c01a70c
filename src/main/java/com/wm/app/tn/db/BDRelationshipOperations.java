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
	 * Stores the relationships of doc. A document being stored for the first time relates to no
	 * other document yet (its envelope holds no relationships), so there is nothing to write.
	 */
	static void insert(Connection conn, BizDocEnvelope doc) throws SQLException
	{
	}
}
