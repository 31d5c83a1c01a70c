package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocAttribute;

import java.util.Enumeration;

/**
 * The document attributes, kept in a cache filled from the datastore.
 */
public class BizDocAttributeStore
{
	private BizDocAttributeStore()
	{
	}

	/**
	 * Fills the cache from the datastore.
	 *
	 * @param refresh true to read all attributes again
	 */
	public static void fillCache(boolean refresh) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 3");
	}

	/**
	 * @param includeDeleted true to find a deleted attribute too
	 * @return the attribute with this id, or null
	 */
	public static BizDocAttribute get(String id, boolean includeDeleted)
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * @param includeDeleted true to find a deleted attribute too
	 * @return the attribute with this name, or null
	 */
	public static BizDocAttribute getByName(String name, boolean includeDeleted)
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * @return the ids (String) of the system attributes
	 */
	public static Enumeration<String> listSystemAttributes()
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	public static void insert(BizDocAttribute attribute) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	public static void update(BizDocAttribute attribute) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}
}
