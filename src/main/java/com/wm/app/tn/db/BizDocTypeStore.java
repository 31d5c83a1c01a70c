package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocType;

import java.sql.Connection;

/**
 * The business document types, kept in a cache filled from the datastore.
 */
public class BizDocTypeStore
{
	private BizDocTypeStore()
	{
	}

	/**
	 * Fills the cache from the datastore.
	 *
	 * @param refresh true to read all types again
	 */
	public static void fillCache(boolean refresh) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 3");
	}

	/**
	 * @return the type with this id, or null
	 */
	public static BizDocType get(String id)
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * @param includeDeleted true to find a deleted type too
	 * @param useCache true to look in the cache first
	 * @return the type with this id, or null
	 */
	public static BizDocType get(String id, boolean includeDeleted, boolean useCache) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * @return the type with this name, or null
	 */
	public static BizDocType getByName(String name, boolean includeDeleted, boolean useCache) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Stores a new type, through conn, or through a connection of its own when
	 * conn is null.
	 */
	public static void insert(BizDocType type, Connection conn) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	public static void update(BizDocType type) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}
}
