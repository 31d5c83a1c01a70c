package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.route.RoutingConstants;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

/**
 * The business documents in the datastore: store, read and change documents,
 * and the known routing and user statuses.
 */
public class BizDocStore
{
	/** The user statuses known so far; also the lock of changes to them. */
	private static Set<String> userStatusList = new HashSet<String>();

	private BizDocStore()
	{
	}

	/**
	 * Stores a new document.
	 *
	 * @return true when it was stored
	 */
	public static boolean insertDocument(BizDocEnvelope doc, boolean content) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * @return the document, with the content parts named by includeParts and
	 *         not named by excludeParts when content is true; null when there is
	 *         no such document
	 */
	public static BizDocEnvelope getDocument(String docId, boolean content, String[] includeParts, String[] excludeParts)
			throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	public static BizDocEnvelope getDocument(String docId, boolean content) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	public static BizDocEnvelope getDocument(Connection conn, String docId, boolean content) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * @param dbSource "archive" (in any case) to read the archive tables; null for the live ones
	 */
	public static BizDocEnvelope getDocument(Connection conn, String docId, boolean content, String dbSource)
			throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	public static BizDocEnvelope getDocument(Connection conn, String docId, boolean content, boolean includeBizDocErrors)
			throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	public static BizDocEnvelope getDocument(Connection conn, String docId, boolean content, String dbSource,
			boolean includeBizDocErrors) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Sets the system and the user status of a document; a null status is left
	 * as it is.
	 */
	public static void changeStatus(String docId, String sysStatus, String userStatus) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	public static void changeStatus(BizDocEnvelope doc, String sysStatus, String userStatus) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * @param dbSource "archive" (in any case) to change the archive tables; null for the live ones
	 */
	public static void changeStatus(BizDocEnvelope doc, String sysStatus, String userStatus, String dbSource)
			throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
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
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Queues the document for polling by its receiver.
	 */
	public static void queueForPolling(BizDocEnvelope doc) throws DatastoreException
	{
		throw new UnsupportedOperationException("gap: 4");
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
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Adds a routing status, added on another node, to the known ones.
	 */
	public static void loadRoutingStatus(String status)
	{
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Reads the known user statuses again from the datastore.
	 */
	public static void loadUserStatus()
	{
		throw new UnsupportedOperationException("gap: 4");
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
}
