package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.err.SystemLog2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The document attributes, kept in a cache filled from the datastore.
 */
public class BizDocAttributeStore
{
	/** Attribute id to attribute, deleted attributes included, in name order. */
	private static volatile Map<String, BizDocAttribute> attributes = new LinkedHashMap<String, BizDocAttribute>();

	private static boolean filled = false;

	private BizDocAttributeStore()
	{
	}

	/**
	 * Fills the cache from the datastore.
	 *
	 * @param refresh true to read all attributes again
	 */
	public static synchronized void fillCache(boolean refresh) throws DatastoreException
	{
		if (filled && !refresh) {
			return;
		}
		Map<String, BizDocAttribute> all = new LinkedHashMap<String, BizDocAttribute>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "bda.select.all");
			set = stmt.executeQuery();
			while (set.next()) {
				BizDocAttribute attribute = new BizDocAttribute();
				attribute.setId(set.getString(1).trim());
				attribute.setName(set.getString(2));
				attribute.setType(set.getString(3));
				attribute.setSystem(SQLWrappers.getBoolean(set, 4));
				attribute.setDeleted(SQLWrappers.getBoolean(set, 5));
				all.put(attribute.getId(), attribute);
			}
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new DatastoreException(e);
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		attributes = all;
		filled = true;
	}

	/**
	 * The cache is filled first when it is not yet; a failure to fill it is
	 * logged and finds nothing.
	 *
	 * @param includeDeleted true to find a deleted attribute too
	 * @return the attribute with this id, or null
	 */
	public static BizDocAttribute get(String id, boolean includeDeleted)
	{
		BizDocAttribute attribute = (id == null) ? null : cached().get(id.trim());
		return (attribute == null || (attribute.isDeleted() && !includeDeleted)) ? null : attribute;
	}

	/**
	 * When a deleted and a live attribute have the name, the live one is found.
	 *
	 * @param includeDeleted true to find a deleted attribute too
	 * @return the attribute with this name, or null
	 */
	public static BizDocAttribute getByName(String name, boolean includeDeleted)
	{
		BizDocAttribute deleted = null;
		for (BizDocAttribute attribute : cached().values()) {
			if (attribute.getName() != null && attribute.getName().equals(name)) {
				if (!attribute.isDeleted()) {
					return attribute;
				}
				deleted = attribute;
			}
		}
		return includeDeleted ? deleted : null;
	}

	/**
	 * @return the ids (String) of the system attributes
	 */
	public static Enumeration<String> listSystemAttributes()
	{
		List<String> ids = new ArrayList<String>();
		for (BizDocAttribute attribute : cached().values()) {
			if (attribute.isSystem()) {
				ids.add(attribute.getId());
			}
		}
		return Collections.enumeration(ids);
	}

	public static void insert(BizDocAttribute attribute) throws DatastoreException
	{
		write(attribute, "bda.insert");
	}

	public static void update(BizDocAttribute attribute) throws DatastoreException
	{
		write(attribute, "bda.update");
	}

	/**
	 * Runs the statement key (bda.insert or bda.update, with the same binds) on
	 * the attribute and puts the attribute in the cache.
	 */
	private static void write(BizDocAttribute attribute, String key) throws DatastoreException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, key);
			SQLWrappers.setChoppedString(stmt, 1, attribute.getName(), "BizDocAttribute.AttributeName");
			SQLWrappers.setString(stmt, 2, attribute.getType());
			SQLWrappers.setBoolean(stmt, 3, attribute.isSystem());
			SQLWrappers.setBoolean(stmt, 4, attribute.isDeleted());
			SQLWrappers.setCharString(stmt, 5, attribute.getId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new DatastoreException(e);
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		synchronized (BizDocAttributeStore.class) {
			Map<String, BizDocAttribute> all = new LinkedHashMap<String, BizDocAttribute>(attributes);
			all.put(attribute.getId(), attribute);
			attributes = all;
		}
	}

	/**
	 * @return the cache, filled first when it is not yet
	 */
	private static Map<String, BizDocAttribute> cached()
	{
		if (!filled) {
			try {
				fillCache(false);
			} catch (DatastoreException e) {
				SystemLog2.logError(e);
			}
		}
		return attributes;
	}
}
