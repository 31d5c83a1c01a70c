package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The business document types, kept in a cache filled from the datastore.
 */
public class BizDocTypeStore
{
	/** Type id to type, deleted types included, in name order. */
	private static volatile Map<String, BizDocType> types = new LinkedHashMap<String, BizDocType>();

	private static boolean filled = false;

	private static final IDataBinCoder CODER = new IDataBinCoder();

	private BizDocTypeStore()
	{
	}

	/**
	 * Fills the cache from the datastore.
	 *
	 * @param refresh true to read all types again
	 */
	public static synchronized void fillCache(boolean refresh) throws DatastoreException
	{
		if (filled && !refresh) {
			return;
		}
		Map<String, BizDocType> all = new LinkedHashMap<String, BizDocType>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "bdt.select.all");
			set = stmt.executeQuery();
			while (set.next()) {
				BizDocType type;
				synchronized (CODER) {
					IData d = CODER.decode(new ByteArrayInputStream(set.getBytes(1)));
					type = (BizDocType) ValuesEmulator.get(d, "doctype");
				}
				// The columns win over the same fields of the blob.
				type.setId(set.getString(2).trim());
				type.setName(set.getString(3));
				type.setDeleted(SQLWrappers.getBoolean(set, 4));
				all.put(type.getId(), type);
			}
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new DatastoreException(e);
		} catch (IOException | ClassCastException e) {
			SystemLog2.logError(e);
			throw new DatastoreException(e);
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		types = all;
		filled = true;
	}

	/**
	 * @return the type with this id, or null; also null, after logging, when
	 *         the datastore fails
	 */
	public static BizDocType get(String id)
	{
		try {
			return get(id, false, true);
		} catch (DatastoreException e) {
			SystemLog2.logError(e);
			return null;
		}
	}

	/**
	 * A type not in the cache, or any type when useCache is false, is looked up
	 * after the cache is filled again from the datastore.
	 *
	 * @param includeDeleted true to find a deleted type too
	 * @param useCache true to look in the cache first
	 * @return the type with this id, or null
	 */
	public static BizDocType get(String id, boolean includeDeleted, boolean useCache) throws DatastoreException
	{
		BizDocType type = useCache ? find(id, null) : null;
		if (type == null) {
			fillCache(true);
			type = find(id, null);
		}
		return (type == null || (type.isDeleted() && !includeDeleted)) ? null : type;
	}

	/**
	 * As get, by the type's name. When a deleted and a live type have the name,
	 * the live one is found.
	 *
	 * @return the type with this name, or null
	 */
	public static BizDocType getByName(String name, boolean includeDeleted, boolean useCache) throws DatastoreException
	{
		BizDocType type = useCache ? find(null, name) : null;
		if (type == null) {
			fillCache(true);
			type = find(null, name);
		}
		return (type == null || (type.isDeleted() && !includeDeleted)) ? null : type;
	}

	/**
	 * Stores a new type, through conn, or through a connection of its own when
	 * conn is null.
	 */
	public static void insert(BizDocType type, Connection conn) throws DatastoreException
	{
		write(type, conn, "bdt.insert");
	}

	public static void update(BizDocType type) throws DatastoreException
	{
		write(type, null, "bdt.update");
	}

	/**
	 * Runs the statement key (bdt.insert or bdt.update, with the same binds) on
	 * the type and puts the type in the cache.
	 */
	private static void write(BizDocType type, Connection conn, String key) throws DatastoreException
	{
		Connection c = conn;
		PreparedStatement stmt = null;
		try {
			if (c == null) {
				c = Datastore.getConnection();
			}
			IData data = IDataFactory.create();
			ValuesEmulator.put(data, "doctype", type);
			stmt = SQLStatements.prepareStatement(c, key);
			SQLWrappers.setChoppedString(stmt, 1, type.getName(), "BizDocType.TypeName");
			SQLWrappers.setBoolean(stmt, 2, type.isDeleted());
			SQLWrappers.setBinaryStream(stmt, 3, data);
			SQLWrappers.setNow(stmt, 4);
			SQLWrappers.setCharString(stmt, 5, type.getId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			c = Datastore.handleSQLException(c, e);
			throw new DatastoreException(e);
		} catch (IOException e) {
			throw new DatastoreException(e);
		} finally {
			SQLStatements.releaseStatement(stmt);
			if (conn == null) {
				Datastore.releaseConnection(c);
			}
		}
		synchronized (BizDocTypeStore.class) {
			Map<String, BizDocType> all = new LinkedHashMap<String, BizDocType>(types);
			all.put(type.getId(), type);
			types = all;
		}
	}

	/**
	 * @return the cached type of this id, or else of this name (a live one
	 *         first), or null
	 */
	private static BizDocType find(String id, String name)
	{
		Map<String, BizDocType> all = types;
		if (id != null) {
			return all.get(id.trim());
		}
		BizDocType deleted = null;
		for (BizDocType type : all.values()) {
			if (type.getName() != null && type.getName().equals(name)) {
				if (!type.isDeleted()) {
					return type;
				}
				deleted = type;
			}
		}
		return deleted;
	}
}
