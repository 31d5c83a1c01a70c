package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.RoutingConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * The business documents in the datastore: store, read and change documents,
 * and the known routing and user statuses. The work is done by
 * BDSingleDocOperations; its failures come out as DatastoreExceptions.
 */
public class BizDocStore
{
	/** The user statuses known so far; also the lock of changes to them. */
	private static Set<String> userStatusList = new HashSet<String>();

	/** The statements of checkUnique, by uniqueness type. */
	private static final String[] UNIQUE_KEYS = { "bd.unique.count.docid", "bd.unique.count.sender",
			"bd.unique.count.receiver", "bd.unique.count.doctype" };

	private BizDocStore()
	{
	}

	/**
	 * Stores a new document. A document whose persist option is empty is stored
	 * as the pre-routing flags of its type say: it takes the type's option.
	 *
	 * @return true when it was stored
	 */
	public static boolean insertDocument(BizDocEnvelope doc, boolean content) throws DatastoreException
	{
		if ("".equals(doc.getPersistOption()) && doc.getDocType().getPreRoutingFlags() != null) {
			doc.setPersistOption(doc.getDocType().getPreRoutingFlags().getPersistOption());
		}
		try {
			return BDSingleDocOperations.insert(doc, content);
		} catch (DatastoreException e) {
			throw e;
		} catch (Exception e) {
			throw new DatastoreException(e);
		}
	}

	/**
	 * @return the document, with the content parts named by includeParts and
	 *         not named by excludeParts when content is true; null when there is
	 *         no such document
	 */
	public static BizDocEnvelope getDocument(String docId, boolean content, String[] includeParts, String[] excludeParts)
			throws DatastoreException
	{
		try {
			return BDSingleDocOperations.get(docId, content, includeParts, excludeParts);
		} catch (DatastoreException e) {
			throw e;
		} catch (Exception e) {
			throw new DatastoreException(e);
		}
	}

	public static BizDocEnvelope getDocument(String docId, boolean content) throws DatastoreException
	{
		return getDocument(docId, content, null, null);
	}

	public static BizDocEnvelope getDocument(Connection conn, String docId, boolean content) throws DatastoreException
	{
		return getDocument(conn, docId, content, null, true);
	}

	/**
	 * @param dbSource "archive" (in any case) to read the archive tables; null for the live ones
	 */
	public static BizDocEnvelope getDocument(Connection conn, String docId, boolean content, String dbSource)
			throws DatastoreException
	{
		return getDocument(conn, docId, content, dbSource, true);
	}

	public static BizDocEnvelope getDocument(Connection conn, String docId, boolean content, boolean includeBizDocErrors)
			throws DatastoreException
	{
		return getDocument(conn, docId, content, null, includeBizDocErrors);
	}

	public static BizDocEnvelope getDocument(Connection conn, String docId, boolean content, String dbSource,
			boolean includeBizDocErrors) throws DatastoreException
	{
		try {
			return BDSingleDocOperations.get(conn, docId, content, null, null, archive(dbSource), includeBizDocErrors);
		} catch (DatastoreException e) {
			throw e;
		} catch (Exception e) {
			throw new DatastoreException(e);
		}
	}

	/**
	 * Sets the system and the user status of a document; a null status is left
	 * as it is.
	 */
	public static void changeStatus(String docId, String sysStatus, String userStatus) throws DatastoreException
	{
		try {
			BDSingleDocOperations.changeStatus(docId, sysStatus, userStatus, null);
		} catch (SQLException e) {
			throw new DatastoreException(e);
		}
	}

	public static void changeStatus(BizDocEnvelope doc, String sysStatus, String userStatus) throws DatastoreException
	{
		changeStatus(doc, sysStatus, userStatus, null);
	}

	/**
	 * Also sets the statuses of the envelope, stored or not, so that a document
	 * stored later keeps them.
	 *
	 * @param dbSource "archive" (in any case) to change the archive tables; null for the live ones
	 */
	public static void changeStatus(BizDocEnvelope doc, String sysStatus, String userStatus, String dbSource)
			throws DatastoreException
	{
		try {
			BDSingleDocOperations.changeStatus(doc.getInternalId(), sysStatus, userStatus, archive(dbSource));
		} catch (SQLException e) {
			throw new DatastoreException(e);
		}
		if (sysStatus != null) {
			doc.setSystemStatus(sysStatus);
		}
		if (userStatus != null) {
			doc.setUserStatus(userStatus);
		}
	}

	/**
	 * Counts the stored documents, other than internalId, that have the same
	 * document id and sender (type 1), also the same receiver (type 2, other =
	 * receiver id) or the same document type (type 3, other = type id); type 0
	 * compares the document id only.
	 */
	public static int checkUnique(int type, String internalId, String documentId, String senderId, String other)
			throws DatastoreException
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, UNIQUE_KEYS[type]);
			SQLWrappers.setString(stmt, 1, documentId);
			SQLWrappers.setCharString(stmt, 2, internalId);
			if (type > 0) {
				SQLWrappers.setCharString(stmt, 3, senderId);
			}
			if (type > 1) {
				SQLWrappers.setCharString(stmt, 4, other);
			}
			set = stmt.executeQuery();
			return set.next() ? set.getInt(1) : 0;
		} catch (SQLException e) {
			conn = Datastore.handleSQLException(conn, e);
			throw new DatastoreException(e);
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Queues the document for polling by its receiver. A document that is not
	 * stored is not queued.
	 */
	public static void queueForPolling(BizDocEnvelope doc) throws DatastoreException
	{
		try {
			BDSingleDocOperations.queue(doc.getInternalId());
		} catch (SQLException e) {
			throw new DatastoreException(e);
		}
	}

	/**
	 * @return the routing statuses known so far
	 */
	public static Set<String> getRoutingStatusList()
	{
		return RoutingConstants.getRoutingStatusList();
	}

	/**
	 * Adds a new routing status to the known ones, stored through conn.
	 */
	static void loadRoutingStatus(Connection conn, String status) throws DatastoreException
	{
		try {
			BDSingleDocOperations.insertUniqueRoutingStatus(conn, status);
		} catch (SQLException e) {
			throw new DatastoreException(e);
		}
		loadRoutingStatus(status);
	}

	/**
	 * Reads the known routing statuses from the datastore; called by the package start.
	 */
	public static void loadRoutingStatus()
	{
		try {
			BDSingleDocOperations.loadRoutingStatus();
		} catch (SQLException e) {
			SystemLog2.logError(e);
		}
	}

	/**
	 * Adds a routing status, added on another node, to the known ones.
	 */
	public static void loadRoutingStatus(String status)
	{
		Set<String> statuses = getRoutingStatusList();
		synchronized (statuses) {
			statuses.add(status);
		}
	}

	/**
	 * Reads the known user statuses again from the datastore.
	 */
	public static void loadUserStatus()
	{
		try {
			BDSingleDocOperations.loadUserStatus();
		} catch (SQLException e) {
			SystemLog2.logError(e);
		}
	}

	/**
	 * @return the user statuses known so far
	 */
	public static Set<String> getUserStatusList()
	{
		return userStatusList;
	}

	static void setUserStatusList(HashSet<String> statuses)
	{
		userStatusList = statuses;
	}

	/**
	 * @return "archive" when dbSource names the archive tables, else null
	 */
	private static String archive(String dbSource)
	{
		return "archive".equalsIgnoreCase(dbSource) ? "archive" : null;
	}
}
