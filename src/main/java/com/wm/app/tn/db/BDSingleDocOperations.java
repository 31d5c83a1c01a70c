/*
 * Reads and writes single business-document rows, their content parts, statuses and comments
 * through JDBC, with each SQL text fetched from SQLStatements by key. Public methods without a
 * Connection borrow one from Datastore, delegate to a Connection overload, pass SQLExceptions
 * through Datastore.handleSQLException and release the connection in finally. When the datastore
 * is MySQL and tn.payload.encrypt is true, content statements switch to ".mysql" keys that also
 * bind a hashed document id. Parts are kept as in-memory bytes or as "tspace" reservations,
 * streamed between BLOB columns and reservations and cached in BizDocContentCacheMgr. With cloud
 * store enabled, part bytes also go to an object-store service with retries.
 */
package com.wm.app.tn.db;

import com.zallador.app.tn.eda.AbstractEventFactory;
import com.zallador.app.tn.eda.EDAClientInterface;
import com.zallador.app.tn.eda.EdaUtils;
import com.zallador.app.tn.eda.EventTypes;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.doc.BizDocContentCacheMgr;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocContentUtil;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeReg;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.payload.exception.PayloadManagerException;
import com.wm.app.tn.payload.util.PayloadUtil;
import com.wm.app.tn.payload.util.RetryBackOff;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.route.RoutingConstants;
import com.wm.app.tn.util.B2BCloud;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.Strings;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holder of static methods only; it keeps no state apart from the string constants below.
 */
class BDSingleDocOperations {

	/**
	 * System property that caps how many user statuses are loaded; loadUserStatus reads the same
	 * key as a literal, with a default of 100.
	 */
	static final String MAXROWS = "tn.userList.maxrows";
	/**
	 * When this property is true and Datastore.DBTYPE is MySQL, each content read and write uses
	 * the ".mysql" statement variant and binds BizDocContentUtil.hashDocId(docId) as an extra
	 * parameter; the property defaults to "false".
	 */
	static final String PROP_PAYLOADENCRYPT = "tn.payload.encrypt";
	/**
	 * API label passed to RetryBackOff and to the log and throw helpers, so messages name the
	 * object-store call that failed.
	 */
	static final String SAVE_PAYLOAD = "savePayload";
	static final String GET_PAYLOAD = "getPayload";

	// accept/accerr/queue------------------------------------------------------
	public static boolean accept(String rec_id, String doc_id, boolean err) throws SQLException {
		// Chooses "bd.poll.accerr" when err is true and "bd.poll.accept" otherwise, binds the
		// receiver id then the document id, and logs the three arguments before taking a
		// connection.
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			String[] args = { doc_id, rec_id, Boolean.toString(err) };
			SystemLog2.log(8, 0, 2177, args);
			conn = Datastore.getConnection();
			stmt = err ? SQLStatements.prepareStatement(conn, "bd.poll.accerr") : SQLStatements.prepareStatement(conn, "bd.poll.accept");

			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, rec_id);
			SQLWrappers.setCharString(stmt, 2, doc_id);

			// True only when exactly one row changed; a document the statement does not match
			// gives false rather than an exception.
			return stmt.executeUpdate() == 1;
		} catch (SQLException sqlex) {
			// The connection returned by handleSQLException replaces the original, so the finally
			// block releases whatever that handler hands back.
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Moves one document through the "bd.poll.queue" update by its id; true only when exactly one
	 * row changed.
	 */
	public static boolean queue(String doc_id) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "bd.poll.queue");

			SQLWrappers.setCharString(stmt, 1, doc_id);

			return stmt.executeUpdate() == 1;
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	// get----------------------------------------------------------------------
	public static BizDocEnvelope get(String doc_id, boolean content, String[] includeParts, String[] excludeParts) throws Exception {
		// The connection is taken before the try, so a failure to obtain it propagates without
		// going through handleSQLException; archive is null, so the live tables are read.
		Connection conn = Datastore.getConnection();

		try {
			return get(conn, doc_id, content, includeParts, excludeParts, null);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Bulk read from the live tables (archive null); see the Connection overload for how rows,
	 * attributes, errors and parts are gathered.
	 */
	public static BizDocEnvelope[] get(String[] doc_ids, boolean contents, boolean attribs, boolean errors) throws Exception {
		Connection conn = Datastore.getConnection();

		try {
			return get(conn, doc_ids, contents, attribs, errors, null);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Any non-null archive value switches the envelope query to the archive statement and is
	 * passed on to the attribute and error lookups.
	 */
	public static BizDocEnvelope get(String doc_id, boolean content, String[] includeParts, String[] excludeParts, String archive) throws Exception {
		Connection conn = Datastore.getConnection();

		try {
			return get(conn, doc_id, content, includeParts, excludeParts, archive);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	// insert--------------------------------------------------------------------
	public static boolean insert(BizDocEnvelope doc, boolean content) throws Exception {
		// When the envelope's internal persist option is off, it is only marked "persist none" and
		// false is returned without touching the database.
		if (!doc.getInternalPersistOption()) {
			doc.setPersistOption("persist none");
			return false;
		}

		Connection conn = Datastore.getConnection();
		try {
			return insert(conn, doc, content);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	// status--------------------------------------------------------------------
	public static boolean changeStatus(String doc_id, String sys, String usr, String dbSource) throws SQLException {
		// Runs the status update first, then registers status values not yet seen in the shared
		// caches and tells other cluster nodes; exceptions from that follow-up are discarded, so
		// they never change the returned result.
		Connection conn = Datastore.getConnection();

		try {
			boolean changeStatus = changeStatus(conn, doc_id, sys, usr, dbSource);
			// If Routing Status added to the BIZDOC, notify the other nodes
			if (sys != null && !sys.trim().equals("") && !BizDocStore.getRoutingStatusList().contains(sys)) {
				try {
					BizDocStore.loadRoutingStatus(conn, sys);
					IData input = IDataFactory.create();
					ValuesEmulator.put(input, "status", sys);
					ClusterSyncUtil.notifyChange(ClusterSyncUtil.ROUTING_STATUS_CHANGE, input);
				} catch (Exception e) {

				}
			}
			// If User Status added to the BIZDOC, notify the other nodes
			if (usr != null && !usr.trim().equals("") && getUserStatusList(conn) != null && !getUserStatusList(conn).contains(usr)) {
				try {
					insertUniqueUserStatus(conn, usr);
					// Locks the set object itself, the same monitor loadUserStatus holds while it
					// swaps in a new set.
					synchronized (BizDocStore.getUserStatusList()) {
						BizDocStore.getUserStatusList().add(usr);
					}
					IData input = IDataFactory.create();
					ValuesEmulator.put(input, "status", usr);
					ClusterSyncUtil.notifyChange(ClusterSyncUtil.USER_STATUS_CHANGE, input);
				} catch (Exception e) {

				}
			}
			// The result reflects only the BizDoc update, not whether the cache and cluster steps
			// succeeded.
			return changeStatus;
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Borrows a connection for the repeat counter update; the Connection overload writes repeatNum
	 * plus one.
	 */
	public static boolean changeRepeatByOne(String doc_id, int repeatNum) throws SQLException {
		Connection conn = Datastore.getConnection();

		try {
			return changeRepeatByOne(conn, doc_id, repeatNum);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Borrows a connection for the resubmission update; repeatNum is passed along but that
	 * overload does not bind it.
	 */
	public static boolean changeRepeatByOneForResubmission(String doc_id, int repeatNum) throws SQLException {
		Connection conn = Datastore.getConnection();

		try {
			return changeRepeatByOneForResubmission(conn, doc_id, repeatNum);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	// getDocInfo--------------------------------------------------------------------

	public static Vector getDocInfo(String documentId, String senderId, String receiverId) throws SQLException {
		// An SQLException is handed to handleSQLException and an empty Vector returned, so callers
		// see the same result for a failure and for no matching document.
		Connection conn = Datastore.getConnection();

		try {
			return getDocInfo(conn, documentId, senderId, receiverId);
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);
			return new Vector();
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	// retrievePart
	// -------------------------------------------------------------------
	public static BizDocContentPart retrievePart(String docId, String partName) throws Exception {
		// Looks a part up by name only, because the delegate receives partIndex -1.
		Connection conn = Datastore.getConnection();

		try {
			return retrievePart(conn, docId, partName);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * A non-empty partName takes precedence; partIndex is used only when the name is null or empty
	 * and the index is zero or more.
	 */
	public static BizDocContentPart retrievePart(String docId, String partName, int partIndex) throws Exception {
		Connection conn = Datastore.getConnection();

		try {
			return retrievePart(conn, docId, partName, partIndex);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	// utilities
	// ----------------------------------------------------------------
	// method takes boolean archive to decide which table to query
	// archive.bizdoc or bizdoc
	public static boolean exists(String doc_id, boolean isArchive) throws SQLException {
		// There is no catch here, so an SQLException reaches the caller without passing through
		// handleSQLException; the connection is still released.
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			return exists(conn, doc_id, isArchive);
		} finally {
				Datastore.releaseConnection(conn);
		}
	}

	// get with Connection Object
	// --------------------------------------------------

	public static boolean exists(Connection conn, String doc_id, boolean isArchive) throws SQLException {
		// Fails fast with a RuntimeException before any statement is prepared when no connection
		// is given.
		if (conn == null)
			throw new RuntimeException("Connection is null");

		PreparedStatement stmt = null;
		ResultSet set = null;
		String dbKey = null;

		try {
			// isArchive selects the "archive.bd.exists" key, otherwise "bd.exists".
			if (!isArchive)
				dbKey = "bd.exists";
			else
				dbKey = "archive.bd.exists";

			stmt = SQLStatements.prepareStatement(conn, dbKey);
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, doc_id);

			set = stmt.executeQuery();
			// Only tests for at least one row; the row content is not read.
			return set.next();
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Builds one IN query over all ids, turns each row into an envelope kept in a map by internal
	 * id, then optionally fills attributes, errors and content or the large-document flag. The
	 * array returned follows HashMap iteration order, not the order of doc_ids, and ids with no
	 * row are simply absent.
	 */
	public static BizDocEnvelope[] get(Connection conn, String[] doc_ids, boolean contents, boolean attribs, boolean errors, String archive) throws Exception {
		HashMap<String, BizDocEnvelope> bizdocsMap = new HashMap();

		String prepSql;
		StringBuffer sql;
		int i;
		PreparedStatement dynStmt1 = null;
		PreparedStatement dynStmt2 = null;
		PreparedStatement pstmt = null;
		Statement createTableStmt = null;
		Statement dropTempTableStmt = null;
		ResultSet set = null;

		Collection<BizDocEnvelope> bizdocs = null;

		BizDocEnvelope doc;
		PreparedStatement insertStmt = null;
		try {
			// A null id array is treated as empty.
			if (doc_ids == null) {
				doc_ids = new String[0];
			}
			// from SELECT_LIST
			if (archive == null)
				prepSql = SQLStatements.getSql("bd.select.list");
			else
				prepSql = SQLStatements.getSql("bd.archive.select.list");

			sql = new StringBuffer();
			sql.append(prepSql);
			sql.append(" ( ");

			i = 0;
			int last = doc_ids.length;
			for (int iterator = 0; iterator < last; iterator++) {
				// Each id gets a named marker, for two ids giving "( ?<#DocIds[0]#> ,
				// ?<#DocIds[1]#> )"; getPureSQLString turns that text into the SQL to prepare, and
				// getPreparedStatementBindings pairs positions with values from map.
				sql.append("?<#DocIds[" + iterator + "]#>");
				if (iterator + 1 != last) {
					sql.append(" , ");
				}

			}
			sql.append(" ) ");

			Map<String, Object> map = new HashMap();
			// The "DocIds" entry is put in the map only when at least one id was given.
			if (doc_ids.length > 0) {
				map.put("DocIds", Arrays.asList(doc_ids));
			}
			pstmt = conn.prepareStatement(SQLStatements.getPureSQLString(sql.toString()));

			Map<Integer, Object> preparedStatementBindings = SQLStatements.getPreparedStatementBindings(sql.toString(), map);
			for (Integer key : preparedStatementBindings.keySet()) {
				// The cast holds because every value placed in map is a String from doc_ids.
				String v = (String) preparedStatementBindings.get(key);
				SQLWrappers.setString(pstmt, key.intValue(), v);
			}

			set = pstmt.executeQuery();
			while (set.next()) {
				doc = unpickleDocument(set);
				// Envelopes are keyed by internal id, so a repeated id in the result keeps only
				// the last row read.
				bizdocsMap.put(doc.getInternalId(), doc);
			}
			// Closed here because set is reused for the content and large-part queries below;
			// pstmt is released again in finally.
			SQLWrappers.close(set);
			SQLWrappers.close(pstmt);

			// get attributes if asked for
			if (attribs) {
				// Attribute and error lookups receive the whole id array and fill the envelopes
				// already in the map.
				BDDocAttributeOperations.getAttributeValues(conn, doc_ids, bizdocsMap);
			}

			// get errors if asked for
			if (errors) {
				BDErrorOperations.selectErrors(conn, doc_ids, bizdocsMap);
			}

			// The large-document flag is queried exactly when contents are not loaded.
			boolean determineLargeDocStatus = false;

			if (!contents) {
				determineLargeDocStatus = true;
			}

			// get contents if asked for
			if (contents) {

				// from SELECT_CONTENT
				prepSql = null;
				// With MySQL and tn.payload.encrypt=true, each id and its hashDocId are first
				// written to a temporary table that the ".mysql" content statement reads. The
				// table is dropped again after the content rows are consumed.
				if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue()))
				{
					String createSQL = SQLStatements.getSql("bd.create.temptable.mysql");
					// The create statement is closed straight away; the finally block closes the
					// same reference again.
					createTableStmt = conn.createStatement();
					createTableStmt.executeUpdate(createSQL);
					SQLWrappers.close(createTableStmt);

					String insertSQL = SQLStatements.getSql("bd.insert.temptable.mysql");
					insertStmt = conn.prepareStatement(insertSQL);

					// Each batch row pairs an id with its hashed id, which the ".mysql" content
					// statements read from the temporary table.
					for (String doc_id : doc_ids) {
						insertStmt.setString(1, doc_id);
						insertStmt.setString(2, BizDocContentUtil.hashDocId(doc_id));
						insertStmt.addBatch();
					}
					insertStmt.executeBatch();
					SQLWrappers.close(insertStmt);

					// Now query for getting the payload
					if (!Config.isMWSArchiveQuery()) {
						prepSql = SQLStatements.getSql("bd.select.content.list.mysql");
					} else {
						prepSql = SQLStatements.getSql("bd.select.archivecontent.list.mysql");
					}

				} else {
					if (!Config.isMWSArchiveQuery()) {
						prepSql = SQLStatements.getSql("bd.select.content.list");
					} else {
						prepSql = SQLStatements.getSql("bd.select.archivecontent.list");
					}
				}

				sql = new StringBuffer();
				sql.append(prepSql);
				sql.append(" ( ");

				i = 0;
				// These placeholders are plain "?" bound by position; last still holds
				// doc_ids.length, so three ids yield "( ? , ? , ? )".
				for (String doc_id1 : doc_ids) {
					i++;
					sql.append("?");

					if (i != last) {
						sql.append(" , ");
					}
				}

				sql.append(" ) ");
				// Ordering by document then part index makes each envelope receive its parts in
				// index order.
				sql.append("  ORDER BY bdc.DocID, bdc.PartIndex ");

				dynStmt1 = conn.prepareStatement(sql.toString());
				i = 0;
				for (String doc_id1 : doc_ids) {
					SQLWrappers.setString(dynStmt1, ++i, doc_id1);
				}
				set = dynStmt1.executeQuery();

				while (set.next()) {
					// Column 1 carries the document id, which selects the envelope that receives
					// the part.
					doc = bizdocsMap.get(set.getString(1));

					String partName = set.getString(2);
					String mimeType = set.getString(3);
					String storageType = set.getString(4);
					int length = set.getInt(5);
					// Empty or "database" storage types are read fully into memory;
					// getBytesFromStream returns null for a zero length.
					if ((Strings.isEmpty(storageType)) || (storageType.equalsIgnoreCase("database"))) {
						doc.addContentPart(partName, mimeType, getBytesFromStream(set.getBinaryStream(6), length), set.getInt(7));
						doc.getContentBytes();
					} else {

						// Any other storage type first tries the reservation cached for this
						// document and part; a failed reservation lookup is treated like a cache
						// miss.
						String reservId = null;
						reservId = BizDocContentCacheMgr.getFromCache(doc.getInternalId(), partName);

						Reservation r = null;
						try {
							r = ReservationAgent.current().getReservation(reservId);
						} catch (Exception e) {
							r = null;
						}
						if ((reservId == null) || (r == null)) {
							ReservationAgent ra = ReservationAgent.current();


							// On a miss a reservation sized to the stored length is filled from
							// the BLOB stream in 40000-byte chunks and its soft reference cached
							// for later reads.
							r = ra.createReservation(length);
							InputStream is = set.getBinaryStream(6);
							if (is != null) {
								BufferedInputStream bis = new BufferedInputStream(is, 40000);
								BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), 40000);

								byte[] data = new byte[40000];
								int bytesRead;
								while ((bytesRead = bis.read(data, 0, 40000)) >= 0) {
									bos.write(data, 0, bytesRead);
								}

								// Closing the buffered output writes its remaining bytes into the
								// reservation before the part is registered.
								bos.close();

								bis.close();
							}
							// add the reservation to the cache
							BizDocContentCacheMgr.addToCache(doc.getInternalId(), partName, r.getSoftReference());
						}
						// The part is added as "tspace" with the reservation instead of bytes.
						doc.addContentPart(partName, mimeType, set.getInt(7), length, "tspace", r);
					}
				}
				SQLWrappers.close(set);
				SQLWrappers.close(dynStmt1);

				// The temporary table is dropped only after all content rows have been consumed;
				// the finally below closes the drop statement either way.
				if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue()))
				{
					try {
						String dropTempTableSQL = SQLStatements.getSql("bd.drop.temptable.mysql");
						dropTempTableStmt = conn.createStatement();
						dropTempTableStmt.executeUpdate(dropTempTableSQL);
					} catch (SQLException sqlExc) {
						// table does not exist, dismiss the error
							if (sqlExc.getErrorCode() != 1051) {
								throw sqlExc;
							}
					} finally {

						SQLWrappers.close(dropTempTableStmt);
					}
				}
			}

			// Runs when contents were not loaded; each row the count statement returns names a
			// document to be flagged as large.
			if (determineLargeDocStatus) {
				// from COUNT_LARGEPARTS
				prepSql = null;
				// MySQL and PostgreSQL share the ".mysql" count statements, whatever the
				// encryption property says.
				if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) || (Datastore.DBTYPE == Datastore.DBTYPE_POSTGRESQL)) {
					if (!(Config.isMWSArchiveQuery())) {
						prepSql = SQLStatements.getSql("bd.count.largeparts.list.mysql");
					} else {
						prepSql = SQLStatements.getSql("bd.count.archivelargeparts.list.mysql");
					}
				} else {
					if (!(Config.isMWSArchiveQuery())) {
						prepSql = SQLStatements.getSql("bd.count.largeparts.list");
					} else {
						prepSql = SQLStatements.getSql("bd.count.archivelargeparts.list");
					}
				}

				sql = new StringBuffer();
				sql.append(prepSql);
				sql.append(" ( ");

				i = 0;
				last = doc_ids.length;
				for (String doc_id1 : doc_ids) {
					i++;
					sql.append("?");

					if (i != last) {
						sql.append(" , ");
					}
				}

				sql.append(" ) ");

				// Bound positionally with the same id order used to build the placeholder list.
				dynStmt2 = conn.prepareStatement(sql.toString());
				i = 0;
				for (String doc_id1 : doc_ids) {
					SQLWrappers.setString(dynStmt2, ++i, doc_id1);
				}
				set = dynStmt2.executeQuery();

				BizDocEnvelope doc1 = null;
				while (set.next()) {
					// Ids not present in the map are skipped; each other listed envelope gets
					// setLargeDocument(true).
					doc1 = bizdocsMap.get(set.getString(1));

					if (doc1 != null) {
						doc1.setLargeDocument(true);
					}
				}
				SQLWrappers.close(set);
				SQLWrappers.close(dynStmt2);
			}

			// Maps monitored attributes for each envelope; an exception from any mapping is
			// discarded so the read still returns.
			try {
				bizdocs = bizdocsMap.values();
				for (BizDocEnvelope bizD : bizdocs) {
					BizDocTypeReg.mapMonitoredAttributes(null, bizD);
				}
			} catch (Exception e) {

			}
		} finally {
			// Releases every statement and result set whatever step was reached, including those
			// closed earlier on the normal path.
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(pstmt);
			SQLWrappers.close(dynStmt1);
			SQLWrappers.close(dynStmt2);
			SQLWrappers.close(createTableStmt);
			SQLWrappers.close(insertStmt);
			SQLWrappers.close(dropTempTableStmt);
		}

		// The array follows the map's value order.
		if (bizdocs != null) {
			return bizdocs.toArray(new BizDocEnvelope[0]);
		}
		return null;
	}

	/**
	 * Same as the full overload with includeBizDocErrors set to true.
	 */
	public static BizDocEnvelope get(Connection conn, String doc_id, boolean content, String[] includeParts, String[] excludeParts, String archive) throws Exception {
		return get(conn, doc_id, content, includeParts, excludeParts, archive, true);
	}

	/**
	 * Reads the envelope row, its attributes and optionally its errors, then either the content
	 * parts (all, or filtered by name) or the large-document flag. Returns null when no row
	 * exists; a PayloadManagerException from the object store is logged as an activity entry and
	 * replaced by a new one with a fixed message.
	 */
	public static BizDocEnvelope get(Connection conn, String doc_id, boolean content, String[] includeParts, String[] excludeParts, String archive,
			boolean includeBizDocErrors) throws Exception {
		BizDocEnvelope doc = null;

		PreparedStatement stmt = null;
		PreparedStatement dynStmt = null;
		ResultSet set = null;
		try {
			// Logs the requested id before the query.
			SystemLog2.log(6, 0, 2072, doc_id);
			if (archive == null)
				stmt = SQLStatements.prepareStatement(conn, "bd.select");
			else
				stmt = SQLStatements.prepareStatement(conn, "bd.archive.select");

			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, doc_id);
			set = stmt.executeQuery();

			// A missing row returns null before any attribute, error or content lookup runs.
			if (!(set.next())) {
				return null;
			}

			// Uses the layout without an id column, since the id is already known.
			doc = unpickleDocument(doc_id, set);

			// get attributes
			BDDocAttributeOperations.getAttributeValues(conn, doc, archive);

			if (includeBizDocErrors) {
				// get errors
				BDErrorOperations.selectErrors(conn, doc, archive);
			}

			boolean determineLargeDocStatus = false;

			if (!content) {
				determineLargeDocStatus = true;
			}

			// get contents if asked
			if (content) {
				// With include or exclude lists, the content query is rebuilt dynamically, and the
				// large-document check is forced because filtered parts may leave large ones
				// unread.
				if (((includeParts != null) && (includeParts.length != 0)) || ((excludeParts != null) && (excludeParts.length != 0))) {
					determineLargeDocStatus = true;
					// The envelope result and statement are freed before stmt and set are reused.
					SQLWrappers.close(set);
					SQLStatements.releaseStatement(stmt);

					// from SELECT_CONTENT
					String prepSql = null;
					if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue())) {
						if (archive == null)
							prepSql = SQLStatements.getSql("bd.select.content.mysql");
						else
							prepSql = SQLStatements.getSql("bd.select.archivecontent.mysql");
					} else {
						if (archive == null)
							prepSql = SQLStatements.getSql("bd.select.content");
						else
							prepSql = SQLStatements.getSql("bd.select.archivecontent");
					}
					// The stored SQL must contain "WHERE" before "ORDER BY": text up to WHERE is
					// kept, the where clause is replaced, and the ORDER BY tail is re-appended; if
					// either keyword is missing, substring throws.
					String orderby = prepSql.substring(prepSql.indexOf("ORDER BY"));

					StringBuffer sql = new StringBuffer();
					sql.append(prepSql.substring(0, prepSql.indexOf("WHERE")));
					Map map = new HashMap();

					// With includeParts {"a","b"} this becomes " WHERE DocID = ?<#DocID#> AND
					// PartName IN (?<#includeParts[0]#>,?<#includeParts[1]#>) ".
					sql.append(" WHERE DocID = ?<#DocID#>");
					map.put("DocID", doc_id);
					StringBuffer temp = null;
					if ((includeParts != null) && (includeParts.length > 0)) {
						temp = new StringBuffer();
						temp.append(" AND PartName IN (");
						for (int i = 0; i < includeParts.length; i++) {
							if (i > 0) {
								temp.append(",");
							}
							temp.append("?<#includeParts[" + i + "]#>");
						}

						temp.append(") ");
						sql.append(temp.toString());
						map.put("includeParts", Arrays.asList(includeParts));
					}

					if ((excludeParts != null) && (excludeParts.length > 0)) {
						temp = new StringBuffer();
						temp.append(" AND PartName NOT IN (");
						for (int i = 0; i < excludeParts.length; i++) {
							if (i > 0) {
								temp.append(",");
							}

							temp.append("?<#excludeParts[" + i + "]#>");
						}

						temp.append(") ");
						sql.append(temp.toString());
						map.put("excludeParts", Arrays.asList(excludeParts));
					}

					sql.append(orderby);

					// In encrypted mode the last "aes_decrypt(Content, ?)" is rewritten to
					// "aes_decrypt(Content, ?<#DocKey#>)" so its key is bound by name to the
					// hashed id; the SQL must contain that exact text, or position is -1 and
					// replace throws.
					if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue())) {
						String aesDecryptFunction = "aes_decrypt(Content, ?)".replaceAll("\\?", "?<#DocKey#>");
						map.put("DocKey", BizDocContentUtil.hashDocId(doc_id));
						int position = sql.lastIndexOf("aes_decrypt(Content, ?)");
						sql.replace(position, position + "aes_decrypt(Content, ?)".length(), aesDecryptFunction);
					}

					dynStmt = conn.prepareStatement(SQLStatements.getPureSQLString(sql.toString()));

					// Values are cast to String because map holds only the id and the string lists
					// of part names.
					Map<Integer, Object> preparedStatementBindings = SQLStatements.getPreparedStatementBindings(sql.toString(), map);
					for (Integer key : preparedStatementBindings.keySet()) {
						String v = (String) preparedStatementBindings.get(key);
						SQLWrappers.setString(dynStmt, key.intValue(), v);
					}

					set = dynStmt.executeQuery();

				} else {
					// Without filters the whole-document content statement is used; the encrypted
					// variant binds the hashed id first and the plain id second.
					SQLWrappers.close(set);
					SQLStatements.releaseStatement(stmt);

					if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue())) {
						if (archive == null)
							stmt = SQLStatements.prepareStatement(conn, "bd.select.content.mysql");
						else
							stmt = SQLStatements.prepareStatement(conn, "bd.select.archivecontent.mysql");

						stmt.clearParameters();
						SQLWrappers.setCharString(stmt, 1, BizDocContentUtil.hashDocId(doc_id));
						SQLWrappers.setCharString(stmt, 2, doc_id);
					} else {
						if (archive == null)
							stmt = SQLStatements.prepareStatement(conn, "bd.select.content");
						else
							stmt = SQLStatements.prepareStatement(conn, "bd.select.archivecontent");

						stmt.clearParameters();
						SQLWrappers.setCharString(stmt, 1, doc_id);

					}
					set = stmt.executeQuery();
				}

				// Content columns: 1 name, 2 MIME type, 3 storage type, 4 length, 5 content
				// stream, 6 part index.
				while (set.next()) {
					String partName = set.getString(1);
					String mimeType = set.getString(2);
					String storageType = set.getString(3);
					int length = set.getInt(4);

					// "external" rows are read like inline ones; when that gives null or no bytes
					// and cloud store is enabled, the bytes are fetched from the object store by
					// document id and part name.
					if ((Strings.isEmpty(storageType)) || (storageType.equalsIgnoreCase("database")) || (storageType.equalsIgnoreCase("external"))) {
						byte[] contentBytes = getBytesFromStream(set.getBinaryStream(5), length);
						if ((contentBytes == null || contentBytes.length == 0) && (PayloadUtil.isCloudStoreEnabled())) {
							InputStream is = getPayload(doc_id, partName);
							contentBytes = getBytesFromStream(is, length);
						}
						doc.addContentPart(partName, mimeType, contentBytes, set.getInt(6));
						doc.getContentBytes();
					} else {
						// Non-inline parts reuse a cached reservation or build and cache a new
						// one, as in the bulk read.
						String reservId = null;
						reservId = BizDocContentCacheMgr.getFromCache(doc_id, partName);
						Reservation r = null;
						try {
							r = ReservationAgent.current().getReservation(reservId);
						} catch (Exception e) {
							r = null;
						}
						if ((reservId == null) || (r == null)) {
							ReservationAgent ra = ReservationAgent.current();
							r = ra.createReservation(length);
							InputStream is = set.getBinaryStream(5);
							if (is != null) {
								BufferedInputStream bis = new BufferedInputStream(is, 40000);
								BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), 40000);

								byte[] data = new byte[40000];

								int bytesRead;
								while ((bytesRead = bis.read(data, 0, 40000)) >= 0) {
									bos.write(data, 0, bytesRead);
								}

								bos.close();
								bis.close();
							}
							// add the reservation to the cache
							BizDocContentCacheMgr.addToCache(doc_id, partName, r.getSoftReference());
						}
						doc.addContentPart(partName, mimeType, set.getInt(6), length, "tspace", r);
					}
				}
			}
			// Closed before the large-part count, which assigns set again.
			SQLWrappers.close(set);

			// The count statement binds the document id and "tspace"; a count above zero marks the
			// envelope as a large document.
			if (determineLargeDocStatus) {
				SQLStatements.releaseStatement(stmt);

				if (archive == null)
					stmt = SQLStatements.prepareStatement(conn, "bd.count.largeparts");
				else
					stmt = SQLStatements.prepareStatement(conn, "bd.count.archivelargeparts");

				stmt.setString(1, doc_id);
				stmt.setString(2, "tspace");

				set = stmt.executeQuery();
				if ((set != null) && (set.next())) {
					int size = set.getInt(1);
					if (size > 0) {
						doc.setLargeDocument(true);
					}
				}
			}

			// A monitored-attribute mapping failure is only logged and does not fail the read.
			try {
				BizDocTypeReg.mapMonitoredAttributes(null, doc);
			} catch (Exception e) {
				SystemLog2.log(9, "Optimize monitoring mapping warning with error: " + e.getMessage());
			}

		} catch (PayloadManagerException pme) {

			// The failure is recorded as an activity entry on the same connection before the
			// exception is rethrown.
			ActivityLogEntry en = new ActivityLogEntry(0, "General", SystemLog2.serverFormat(0, 4102, doc_id), SystemLog2.serverFormat(0, 4111));
			EventOperations.log(conn, en);

			throw new PayloadManagerException(SystemLog2.serverFormat(0, 4111));
		}

		finally {
			// Frees both the fixed and the dynamic statement, since either may be open depending
			// on the branch taken.
			SQLWrappers.close(set);
			SQLWrappers.close(dynStmt);
			SQLStatements.releaseStatement(stmt);
		}

		return doc;
	}

	/**
	 * Uses inline SQL against the live BizDoc table for every database type; each matching row
	 * becomes an IData with InternalDocId, SystemStatus and UserStatus, and one native id may
	 * match several rows.
	 */
	private static Vector getDocInfo(Connection conn, String documentId, String senderId, String receiverId) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet set = null;
		Vector docinfo = new Vector();

		String sql = "SELECT DocID, RoutingStatus, UserStatus FROM BizDoc "
		+ " WHERE NativeID = ? AND SenderID = ? AND ReceiverID = ? ";

		try {
			pstmt = conn.prepareStatement(sql);

			pstmt.setString(1, documentId);
			pstmt.setString(2, senderId);
			pstmt.setString(3, receiverId);

			set = pstmt.executeQuery();

			IData info = null;
			IDataCursor cursor = null;

			while (set.next()) {
				info = IDataFactory.create(3);
				cursor = info.getCursor();
				cursor.insertAfter("InternalDocId", set.getString(1));
				cursor.insertAfter("SystemStatus", set.getString(2));
				cursor.insertAfter("UserStatus", set.getString(3));
				// The cursor is destroyed after each row; the IData itself stays in the Vector.
				cursor.destroy();
				docinfo.addElement(info);
			}
		} finally {
			SQLWrappers.close(set);
			SQLWrappers.close(pstmt);
		}
		return docinfo;
	}

	/**
	 * Returns the first matching part or null; with an empty name and a negative index no
	 * statement is prepared and null comes back.
	 */
	private static BizDocContentPart retrievePart(Connection conn, String docId, String partName, int partIndex) throws Exception {
		PreparedStatement stmt = null;
		ResultSet set = null;
		BizDocContentPart part = null;
		try {
			// A non-empty name selects the by-name statement; the encrypted variant binds the
			// hashed id, the id, then the name.
			if (partName != null && !(partName.equals(""))) {
				if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue())) {
					stmt = SQLStatements.prepareStatement(conn, "bd.select.contentpart.mysql");
					stmt.clearParameters();
					SQLWrappers.setCharString(stmt, 1, BizDocContentUtil.hashDocId(docId));
					SQLWrappers.setCharString(stmt, 2, docId);
					stmt.setString(3, partName);

				} else {
					stmt = SQLStatements.prepareStatement(conn, "bd.select.contentpart");
					stmt.clearParameters();
					SQLWrappers.setCharString(stmt, 1, docId);
					stmt.setString(2, partName);
				}
			} else {
				// Index lookup applies only to indexes of zero or more.
				if (partIndex >= 0) {
					if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue())) {
						stmt = SQLStatements.prepareStatement(conn, "bd.select.contentpart.bypartindex.mysql");
						stmt.clearParameters();
						SQLWrappers.setCharString(stmt, 1, BizDocContentUtil.hashDocId(docId));
						SQLWrappers.setCharString(stmt, 2, docId);
						stmt.setInt(3, partIndex);

					} else {
						stmt = SQLStatements.prepareStatement(conn, "bd.select.contentpart.bypartindex");
						stmt.clearParameters();
						SQLWrappers.setCharString(stmt, 1, docId);
						stmt.setInt(2, partIndex);
					}
				}
			}
			if (stmt != null)
				set = stmt.executeQuery();

			if ((set != null) && (set.next())) {
				// Name and index are taken from the row, so a lookup by index reports the part's
				// stored name.
				partName = set.getString(1);
				String mimeType = set.getString(2);
				String storageType = set.getString(3);
				int length = set.getInt(4);
				partIndex = set.getInt(6);
				// Empty or "database" storage yields a byte-backed part; other types yield a
				// "tspace" part backed by a cached or newly filled reservation.
				if ((Strings.isEmpty(storageType)) || (storageType.equalsIgnoreCase("database"))) {
					part = new BizDocContentPart(partName, mimeType, getBytesFromStream(set.getBinaryStream(5), length), partIndex);
				} else {

					String reservId = null;
					reservId = BizDocContentCacheMgr.getFromCache(docId, partName);

					Reservation r = null;
					try {
						r = ReservationAgent.current().getReservation(reservId);
					} catch (Exception e) {
						r = null;
					}
					// A new reservation is built only when nothing is cached for this id and name
					// or the cached id no longer resolves.
					if ((reservId == null) || (r == null)) {
						ReservationAgent ra = ReservationAgent.current();

						r = ra.createReservation(length);
						InputStream is = set.getBinaryStream(5);
						if (is != null) {
							BufferedInputStream bis = new BufferedInputStream(is, 40000);
							BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), 40000);

							byte[] data = new byte[40000];
							int bytesRead;
							while ((bytesRead = bis.read(data, 0, 40000)) >= 0) {
								bos.write(data, 0, bytesRead);
							}

							bos.close();

							bis.close();
						}
						// add the reservation to the cache
						BizDocContentCacheMgr.addToCache(docId, partName, r.getSoftReference());
					}

					part = new BizDocContentPart(partName, mimeType, partIndex, length, "tspace", r);
				}
			}

			return part;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	private static BizDocContentPart retrievePart(Connection conn, String docId, String partName) throws Exception {
		// Index -1 limits the lookup to the part name.
		return retrievePart(conn, docId, partName, -1);
	}

	// utilities
	// ----------------------------------------------------------------
	protected static byte[] getBytesFromStream(InputStream is, int length) throws DatastoreException {
		// A zero length or a null stream yields null, not an empty array, so callers treat an
		// empty part as absent.
		if ((length == 0) || (is == null)) {
			return null;
		}
		byte[] content = null;

		// length only sizes the initial buffer; bytes are read until the stream ends, so the
		// result may be longer or shorter than length.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
		try {
			BufferedInputStream bis = new BufferedInputStream(is, 40000);

			byte[] data = new byte[40000];
			int bytesRead;
			// Copies in 40000-byte chunks until read returns -1.
			while ((bytesRead = bis.read(data, 0, 40000)) >= 0) {
				baos.write(data, 0, bytesRead);
				baos.flush();
			}
			baos.flush();
			content = baos.toByteArray();
		} catch (IOException ioe) {
			// I/O failures surface as DatastoreException.
			throw new DatastoreException(ioe);
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
			}
		}

		return content;
	}

	/**
	 * Inserts the envelope row, attributes, errors and content rows in one transaction, commits,
	 * then writes the activity entry and relationships. A statement that does not affect exactly
	 * one row returns false, and the finally block rolls back; a document-persisted event is
	 * published only when the method runs to its end.
	 */
	public static boolean insert(Connection conn, BizDocEnvelope doc, boolean content) throws Exception {

		// Must set related doc id to session for transaction log.
		String doc_id = doc.getInternalId();
		Config.reSetRelatedDocIdIntoSession();
		Config.setRelatedDocIdIntoSession(doc_id);

		boolean content_local = content;

		boolean ok = false;
		PreparedStatement stmt = null;

		try {
			// One timestamp feeds both timestamp columns and the envelope, so stored and in-memory
			// values match.
			Timestamp time = new Timestamp(System.currentTimeMillis());
			doc.setLastModifiedTime(time);
			doc.setTimestamp(time);

			// Auto-commit is turned off so the BizDoc and content rows commit together; finally
			// turns it back on.
			conn.setAutoCommit(false);
			// With tn.doc.saveAsDone set to "true", a "NEW" system status is stored as "DONE";
			// other statuses are left as they are.
			if (System.getProperty("tn.doc.saveAsDone", "false").equalsIgnoreCase("true") && "NEW".equals(doc.getSystemStatus())) {
				doc.setSystemStatus("DONE");
			}

			// from INSERT
			SystemLog2.logInfo(0, 2073, doc_id);
			stmt = SQLStatements.prepareStatement(conn, "bd.insert");
			stmt.clearParameters();

			SQLWrappers.setCharString(stmt, 1, doc_id); // DocID
			SQLWrappers.setTimestamp(stmt, 2, time); // Timestamp
			SQLWrappers.setCharString(stmt, 3, doc.getDocType().getId()); // DocTypeID
																			// DevNote:
																			// Store
																			// id,
																			// *not*
																			// name
			SQLWrappers.setCharString(stmt, 4, doc.getSenderId()); // SenderID
			SQLWrappers.setCharString(stmt, 5, doc.getReceiverId()); // ReceiverID
			SQLWrappers.setChoppedString(stmt, 6, doc.getDocumentId(), "BizDoc.NativeID"); // DocNativeID
			SQLWrappers.setChoppedString(stmt, 7, doc.getGroupId(), "BizDoc.GroupID"); // DocGroupID
			SQLWrappers.setChoppedString(stmt, 8, doc.getConversationId(), "BizDoc.ConversationID"); // ConversationID
			SQLWrappers.setChoppedString(stmt, 9, doc.getSystemStatus(), "BizDoc.RoutingStatus"); // RoutingStatus
			SQLWrappers.setChoppedString(stmt, 10, doc.getUserStatus(), "BizDoc.UserStatus"); // UserStatus
			SQLWrappers.setTimestamp(stmt, 11, time); // LastModifiedTime
			SQLWrappers.setChoppedString(stmt, 12, doc.getReceiveSvc(), "BizDoc.ReceiveSvc"); // ReceiveSvc

			SQLWrappers.setCharString(stmt, 13, doc.getOriginalSenderId());
			SQLWrappers.setCharString(stmt, 14, doc.getOriginalReceiverId());
			SQLWrappers.setChoppedString(stmt, 15, doc.getComments(), "BizDoc.Comments");
			stmt.setInt(16, doc.getRepeatNum());
			// Column 17 holds the UTC date as a number and column 18 the minute of the UTC day
			// from getTimeID.
			stmt.setInt(17, SQLWrappers.getUTCDateAsNumber());
			stmt.setInt(18, getTimeID());

			// False here leaves ok unset, so the finally block rolls the transaction back.
			if (stmt.executeUpdate() != 1) {
				return false;
			}

			// per type flags
			if (PreRoutingFlags.isPersistAttrib(doc.getPersistOption())) {
				BDDocAttributeOperations.setAttributeValues(conn, doc);
			}

			if (PreRoutingFlags.isPersistActLog(doc.getPersistOption())) {
				BDErrorOperations.insertErrors(conn, doc);
			}

			content_local = PreRoutingFlags.isPersistContent(doc.getPersistOption());

			// INSERT BLOB CONTENT
			int contentLength = 0;

			BizDocContentPart[] parts = doc.getContentParts();
			// An envelope without parts skips all content inserts.
			if (parts == null) {
				content_local = false;
			}

			if (content_local) {
				// from INSERT_CONTENT

				SQLStatements.releaseStatement(stmt);

				SystemLog2.log(6, 0, 2010, doc_id);

				// Encrypted layout: 1 id, 2 name, 3 MIME type, 4 length, 5 content, 6 hashed id, 7
				// storage type, 8 null, 9 part index; the generic layout below drops the hashed id
				// and shifts columns 6 to 8 down by one.
				if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue())) {
					stmt = SQLStatements.prepareStatement(conn, "bd.insert.content.mysql");
					int i = 0;
					while (i < parts.length) {
						stmt.clearParameters();
						SQLWrappers.setCharString(stmt, 1, doc_id);
						SQLWrappers.setCharString(stmt, 6, BizDocContentUtil.hashDocId(doc_id));
						SQLWrappers.setChoppedString(stmt, 2, parts[i].getPartName(), "BizDocContent.PartName");
						SQLWrappers.setChoppedString(stmt, 3, parts[i].getMimeType(), "BizDocContent.MimeType");

						String storageType = parts[i].getStorageType();
						InputStream in = null;
						// Non-tspace parts: with cloud store on, the BLOB is left empty and marked
						// "external" and the bytes are saved after the insert; otherwise the bytes
						// are stored inline with no storage type.
						if ((storageType == null) || (!storageType.equalsIgnoreCase("tspace"))) {
							stmt.setInt(4, parts[i].getLength());
							if (PayloadUtil.isCloudStoreEnabled()) {
								SQLWrappers.setBinaryEmpty(stmt, 5);
								SQLWrappers.setString(stmt, 7, "external");
							} else {
								SQLWrappers.setBinaryStream(stmt, 5, getContentBytes(parts[i]));
								SQLWrappers.setString(stmt, 7, null);
							}

							SQLWrappers.setString(stmt, 8, null);

						} else {
							Reservation r = (Reservation) parts[i].getStorageRef();

							int length = parts[i].getLength();
							// A length of -1 means unknown and is replaced by the reservation's
							// used size, which is also written back into the part; a reservation
							// using 52000 bytes gives 52000.
							length = length == -1 ? Long.valueOf(r.getUsed()).intValue() : length;

							stmt.setInt(4, length);
							parts[i].setLength(length);

							// fall back to the stored content when the reservation file is gone
							try {
								in = r.getInputStream();
							} catch (FileNotFoundException fnf) {
								in = getReservationFromDB(conn, doc_id, parts[i].getPartName()).getInputStream();
							}
							stmt.setObject(5, in, 2004);// Types.BLOB
							SQLWrappers.setChoppedString(stmt, 7, storageType, "BizDocContent.StorageType");
							SQLWrappers.setString(stmt, 8, null);

							// The reservation is cached so later reads of this part skip the BLOB
							// copy.
							BizDocContentCacheMgr.addToCache(doc_id, parts[i].getPartName(), r.getSoftReference());

						}
						stmt.setInt(9, parts[i].getPartIndex());

						String[] args = { doc_id, Integer.toString(parts[i].getLength()) };
						SystemLog2.log(8, 0, 2030, args);
						// The running total feeds the byte count in the activity message written
						// after commit.
						contentLength += parts[i].getLength();
						int updateCnt = stmt.executeUpdate();
						// The part stream is closed after each row is written.
						if (in != null) {
							in.close();
							in = null;
						}

						if (updateCnt != 1) {
							return false;
						}

						// The object-store save runs after its row is inserted; a save that keeps
						// failing throws PayloadManagerException, and the finally block then rolls
						// back the whole insert.
						if (PayloadUtil.isCloudStoreEnabled()) {
							savePayload(doc_id, parts[i].getPartName(), parts[i].getBytes(), parts[i].getLength(), parts[i].getMimeType(), parts[i].getPartIndex());
						}

						i++;
					}
				} else {
					// Generic layout: 1 id, 2 name, 3 MIME type, 4 length, 5 content, 6 storage
					// type, 7 null, 8 part index.
					stmt = SQLStatements.prepareStatement(conn, "bd.insert.content");
					for (int i = 0; i < parts.length; i++) {
						stmt.clearParameters();
						SQLWrappers.setCharString(stmt, 1, doc_id);
						SQLWrappers.setChoppedString(stmt, 2, parts[i].getPartName(), "BizDocContent.PartName");
						SQLWrappers.setChoppedString(stmt, 3, parts[i].getMimeType(), "BizDocContent.MimeType");

						String storageType = parts[i].getStorageType();
						InputStream in = null;
						if ((storageType == null) || (!storageType.equalsIgnoreCase("tspace"))) {
							stmt.setInt(4, parts[i].getLength());
							if (PayloadUtil.isCloudStoreEnabled()) {
								SQLWrappers.setBinaryEmpty(stmt, 5);
								SQLWrappers.setString(stmt, 6, "external");
							} else {
								SQLWrappers.setBinaryStream(stmt, 5, getContentBytes(parts[i]));
								SQLWrappers.setString(stmt, 6, null);
							}

							SQLWrappers.setString(stmt, 7, null);

						} else {
							Reservation r = (Reservation) parts[i].getStorageRef();

							int length = parts[i].getLength();
							length = length == -1 ? Long.valueOf(r.getUsed()).intValue() : length;

							stmt.setInt(4, length);
							parts[i].setLength(length);

							// fall back to the stored content when the reservation file is gone
							try {
								in = r.getInputStream();
							} catch (FileNotFoundException fnf) {
								in = getReservationFromDB(conn, doc_id, parts[i].getPartName()).getInputStream();
							}
							// This branch binds the reservation stream with setBinaryStream, where
							// the encrypted branch uses setObject with BLOB type.
							stmt.setBinaryStream(5, in);
							SQLWrappers.setChoppedString(stmt, 6, storageType, "BizDocContent.StorageType");
							SQLWrappers.setString(stmt, 7, null);

							BizDocContentCacheMgr.addToCache(doc_id, parts[i].getPartName(), r.getSoftReference());

						}
						stmt.setInt(8, parts[i].getPartIndex());

						String[] args = { doc_id, Integer.toString(parts[i].getLength()) };
						SystemLog2.log(8, 0, 2030, args);
						contentLength += parts[i].getLength();
						int updateCnt = stmt.executeUpdate();
						if (in != null) {
							in.close();
							in = null;
						}

						if (updateCnt != 1) {
							return false;
						}

						if (PayloadUtil.isCloudStoreEnabled()) {
							savePayload(doc_id, parts[i].getPartName(), parts[i].getBytes(), parts[i].getLength(), parts[i].getMimeType(), parts[i].getPartIndex());
						}
					}
				}
			}

			// Once ok is true the finally block no longer rolls back, so the document stays
			// committed even if the activity-log or relationship steps below throw.
			conn.commit();
			doc.setPersisted(true);
			ok = true;

			// from INSERT_EVENT
			if (PreRoutingFlags.isPersistActLog(doc.getPersistOption())) {
				// The message reports the total content bytes when content was stored and a
				// different message otherwise; the entry is committed separately.
				ActivityLogEntry e = new ActivityLogEntry(2, "General", SystemLog2.serverFormat(0, 2117), content_local ? SystemLog2
						.serverFormat(0, 2083, Integer.valueOf(contentLength)) : SystemLog2.serverFormat(0, 2101));

				e.setRelatedDocId(doc_id);
				e.setRelatedPartnerId(doc.getSenderId());
				EventOperations.log(conn, e);
				conn.commit();
			}

			// Auto-commit is restored before relationships are written, so
			// BDRelationshipOperations.insert runs outside the document transaction.
			conn.setAutoCommit(true);

			// relationships
			BDRelationshipOperations.insert(conn, doc);

		} catch (SQLException e) {
			// An SQL failure is logged as a "Saving" activity entry through EventOperations.log
			// without the connection, then rethrown.
			Datastore.handleSQLException(conn, e);
			ActivityLogEntry en = new ActivityLogEntry(0, "Saving", SystemLog2.serverFormat(0, 2009, doc_id),
					SystemLog2.serverFormat(0, 2096, doc_id, SystemLog2.getMessage(e)));

			en.setRelatedPartnerId(doc.getSenderId());
			EventOperations.log(en);

			throw e;
		} catch (PayloadManagerException pme) {
			// A payload failure gets a general activity entry and is rethrown unchanged.
			ActivityLogEntry en = new ActivityLogEntry(0, "General", SystemLog2.serverFormat(0, 4107), SystemLog2.serverFormat(0, 4110));
			EventOperations.log(en);

			throw pme;
		}

		finally {
			SQLStatements.releaseStatement(stmt);
			// Rolls back only when the commit was not reached.
			if (!ok) {
				SQLWrappers.rollback(conn);
			}
			conn.setAutoCommit(true);
		}

		// A document-persisted event is published only when transaction events are publishable.
		if (EdaUtils.isTransactionEventsPublishable()) {
			AbstractEventFactory instance = AbstractEventFactory.createFactory(EventTypes.DocumentPersistedEventType);
			EDAClientInterface.publish(instance, doc);
		}

		return ok;
	}

	private static byte[] getContentBytes(BizDocContentPart part) {
		// A null part gives null bytes.
		return part != null ? part.getBytes() : null;
	}

	/**
	 * Builds a fresh reservation from the stored content row of the named part. Returns null when
	 * the document has no such content row.
	 */
	public static Reservation getReservationFromDB(Connection conn, String docId, String name) throws Exception {
		// Scans every content row of the document and copies the row whose name matches exactly
		// into a new reservation; with duplicate names the last match wins, and the reservation is
		// not added to the cache.
		Reservation r = null;
		ResultSet set = null;
		PreparedStatement stmt = null;
		try {
			if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue())) {
				stmt = SQLStatements.prepareStatement(conn, "bd.select.content.mysql");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, BizDocContentUtil.hashDocId(docId));
				SQLWrappers.setCharString(stmt, 2, docId);
			} else {
				stmt = SQLStatements.prepareStatement(conn, "bd.select.content");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, docId);
			}
			set = stmt.executeQuery();

			BufferedInputStream bis = null;
			while (set.next()) {
				String partName = set.getString(1);
				// The stored part name must be non-null, since equals is called on it; the match
				// is case-sensitive.
				if (!partName.equals(name))
					continue;
				String mimeType = set.getString(2);
				String storageType = set.getString(3);
				int length = set.getInt(4);

				ReservationAgent ra = ReservationAgent.current();


				r = ra.createReservation(length);
				InputStream is = set.getBinaryStream(5);
				if (is != null) {
					bis = new BufferedInputStream(is, 40000);
					BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), 40000);

					byte[] data = new byte[40000];
					int bytesRead;
					while ((bytesRead = bis.read(data, 0, 40000)) >= 0) {
						bos.write(data, 0, bytesRead);
					}

					bos.close();

					bis.close();
				}

			}
		} catch (Exception e) {
			throw e;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
		return r;
	}

	/**
	 * Inserts one content row in its own transaction; with cloud store on, the bytes are saved to
	 * the object store after a successful insert and before commit, so a save failure rolls the
	 * row back. Returns true only when exactly one row was inserted.
	 */
	public static boolean insertPart(String doc_id, BizDocContentPart part) throws Exception {

		Connection conn = null;
		PreparedStatement stmt = null;
		InputStream in = null;

		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			Reservation r;
			if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue())) {
				stmt = SQLStatements.prepareStatement(conn, "bd.insert.content.mysql");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, doc_id);
				SQLWrappers.setCharString(stmt, 6, BizDocContentUtil.hashDocId(doc_id));
				SQLWrappers.setChoppedString(stmt, 2, part.getPartName(), "BizDocContent.PartName");
				SQLWrappers.setChoppedString(stmt, 3, part.getMimeType(), "BizDocContent.MimeType");
				String storageType = part.getStorageType();

				if ((storageType != null) && (storageType.equalsIgnoreCase("tspace"))) {
					r = (Reservation) part.getStorageRef();
				
					// Length -1 is replaced by the reservation's used size parsed from its string
					// form, e.g. 1200L becomes 1200.
					int length = part.getLength() == -1 ? Integer.parseInt("" + r.getUsed()) : part.getLength();
					stmt.setInt(4, length);
					part.setLength(length);
					// The resolved length is passed along with the reservation stream.
					SQLWrappers.setBinaryStream(stmt, 5, r.getInputStream(), length);
					SQLWrappers.setChoppedString(stmt, 7, storageType, "BizDocContent.StorageType");
					SQLWrappers.setString(stmt, 8, null);

					BizDocContentCacheMgr.addToCache(doc_id, part.getPartName(), r.getSoftReference());
				} else {
					stmt.setInt(4, part.getLength());
					SQLWrappers.setBinaryStream(stmt, 5, getContentBytes(part));
					SQLWrappers.setString(stmt, 7, null);
					SQLWrappers.setString(stmt, 8, null);
				}
				stmt.setInt(9, part.getPartIndex());
			} else {
				stmt = SQLStatements.prepareStatement(conn, "bd.insert.content");
				stmt.clearParameters();
				SQLWrappers.setCharString(stmt, 1, doc_id);
				SQLWrappers.setChoppedString(stmt, 2, part.getPartName(), "BizDocContent.PartName");
				SQLWrappers.setChoppedString(stmt, 3, part.getMimeType(), "BizDocContent.MimeType");
				String storageType = part.getStorageType();
				if ((storageType != null) && (storageType.equalsIgnoreCase("tspace"))) {
					r = (Reservation) part.getStorageRef();

					int length = part.getLength() == -1 ? Integer.parseInt("" + r.getUsed()) : part.getLength();
					stmt.setInt(4, length);
					part.setLength(length);
					SQLWrappers.setBinaryStream(stmt, 5, r.getInputStream(), length);
					SQLWrappers.setChoppedString(stmt, 6, storageType, "BizDocContent.StorageType");
					SQLWrappers.setString(stmt, 7, null);
					BizDocContentCacheMgr.addToCache(doc_id, part.getPartName(), r.getSoftReference());
				} else {


					stmt.setInt(4, part.getLength());

					// With cloud store on, the BLOB is left empty and the row marked "external";
					// the bytes go to the object store after the insert.
					if ((PayloadUtil.isCloudStoreEnabled())) {
						SQLWrappers.setBinaryEmpty(stmt, 5);
						SQLWrappers.setString(stmt, 6, "external");

						in = new ByteArrayInputStream(getContentBytes(part));

					} else {
						SQLWrappers.setBinaryStream(stmt, 5, getContentBytes(part));
						SQLWrappers.setString(stmt, 6, null);
					}

					SQLWrappers.setString(stmt, 7, null);
				}

				stmt.setInt(8, part.getPartIndex());
			}

			String[] args = { doc_id, Integer.toString(part.getLength()) };
			SystemLog2.log(8, 0, 2030, args);

			int updateCount = stmt.executeUpdate();

		
			// The object-store save happens only when the row was inserted.
			if (updateCount == 1) {

				if (PayloadUtil.isCloudStoreEnabled()) {
					savePayload(doc_id, part.getPartName(), getContentBytes(part), part.getLength(), part.getMimeType(), part.getPartIndex());
				}

			}		

			// The commit runs even when the insert changed no row; the return value then reports
			// false.
			conn.commit();
			return updateCount == 1;
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} catch (PayloadManagerException pme) {
			// Records the failed object-store save as an activity entry, then rolls back before
			// rethrowing.
			ActivityLogEntry en = new ActivityLogEntry(0, "General", SystemLog2.serverFormat(0, 4107), SystemLog2.serverFormat(0, 4110));
			EventOperations.log(en);

			SQLWrappers.rollback(conn); // Rollback changes
			throw pme;

		} finally {
			// Auto-commit is restored before the connection is released.
			if (conn != null) {
				conn.setAutoCommit(true);
			}
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Updates the existing content row matched by document id and part name, in auto-commit mode,
	 * with no object-store step. Encrypted layout: 1 MIME type, 2 length, 3 content, 4 hashed id,
	 * 5 storage type, 6 null, 7 index, 8 id, 9 name; the generic layout omits the hashed id.
	 */
	public static boolean replacePart(String doc_id, BizDocContentPart part) throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Datastore.getConnection();
			Reservation r;
			if ((Datastore.DBTYPE == Datastore.DBTYPE_MYSQL) && (Boolean.valueOf(System.getProperty(PROP_PAYLOADENCRYPT, "false")).booleanValue())) {
				stmt = SQLStatements.prepareStatement(conn, "bd.replace.content.mysql");
				stmt.clearParameters();
				SQLWrappers.setChoppedString(stmt, 1, part.getMimeType(), "BizDocContent.MimeType");
				String storageType = part.getStorageType();

				if ((storageType != null) && (storageType.equalsIgnoreCase("tspace"))) {
					r = (Reservation) part.getStorageRef();

					// Length -1 is resolved from the reservation's used size and stored back in
					// the part.
					int length = part.getLength() == -1 ? Integer.parseInt("" + r.getUsed()) : part.getLength();
					stmt.setInt(2, length);
					part.setLength(length);
					SQLWrappers.setBinaryStream(stmt, 3, r.getInputStream(), length);
					SQLWrappers.setCharString(stmt, 4, BizDocContentUtil.hashDocId(doc_id));
					SQLWrappers.setChoppedString(stmt, 5, storageType, "BizDocContent.StorageType");
					SQLWrappers.setString(stmt, 6, null);
					BizDocContentCacheMgr.addToCache(doc_id, part.getPartName(), r.getSoftReference());
				} else {
					stmt.setInt(2, part.getLength());
					SQLWrappers.setBinaryStream(stmt, 3, part.getBytes());
					SQLWrappers.setCharString(stmt, 4, BizDocContentUtil.hashDocId(doc_id));
					SQLWrappers.setString(stmt, 5, null);
					SQLWrappers.setString(stmt, 6, null);
				}
				stmt.setInt(7, part.getPartIndex());
				SQLWrappers.setCharString(stmt, 8, doc_id);
				SQLWrappers.setChoppedString(stmt, 9, part.getPartName(), "BizDocContent.PartName");
			} else {
				stmt = SQLStatements.prepareStatement(conn, "bd.replace.content");
				stmt.clearParameters();
				SQLWrappers.setChoppedString(stmt, 1, part.getMimeType(), "BizDocContent.MimeType");
				String storageType = part.getStorageType();

				if ((storageType != null) && (storageType.equalsIgnoreCase("tspace"))) {
					r = (Reservation) part.getStorageRef();

					int length = part.getLength() == -1 ? Integer.parseInt("" + r.getUsed()) : part.getLength();
					stmt.setInt(2, length);
					part.setLength(length);
					SQLWrappers.setBinaryStream(stmt, 3, r.getInputStream(), length);
					SQLWrappers.setChoppedString(stmt, 4, storageType, "BizDocContent.StorageType");
					SQLWrappers.setString(stmt, 5, null);
					BizDocContentCacheMgr.addToCache(doc_id, part.getPartName(), r.getSoftReference());
				} else {
					stmt.setInt(2, part.getLength());
					SQLWrappers.setBinaryStream(stmt, 3, part.getBytes());
					SQLWrappers.setString(stmt, 4, null);
					SQLWrappers.setString(stmt, 5, null);
				}
				stmt.setInt(6, part.getPartIndex());
				SQLWrappers.setCharString(stmt, 7, doc_id);
				SQLWrappers.setChoppedString(stmt, 8, part.getPartName(), "BizDocContent.PartName");
			}

			String[] args = { doc_id, Integer.toString(part.getLength()) };
			SystemLog2.log(8, 0, 2030, args);

			// True only when exactly one row matched the document and part name.
			return stmt.executeUpdate() == 1;
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	// status
	// --------------------------------------------------=-----------------------------------------------------------
	protected static boolean changeStatus(Connection conn, String doc_id, String sys, String usr, String dbSource) throws SQLException {
		// Both statuses set: "bd.status.both" with routing then user status; user only:
		// "bd.status.usronly", or the archive form when dbSource equals "archive" in any case;
		// otherwise "bd.status.sysonly". The current time and the id follow, e.g. sys "DONE" binds
		// (DONE, now, id).
		PreparedStatement stmt = null;

		try {
			SystemLog2.log(6, 0, 2105, doc_id);
			if (sys != null) {
				SystemLog2.log(6, 0, 2019, new String[] { doc_id, sys });
			}
			if (usr != null) {
				SystemLog2.log(6, 0, 2017, new String[] { doc_id, usr });
			}

			int idx = 1;
			if (usr != null) {
				if (sys != null) {
					stmt = SQLStatements.prepareStatement(conn, "bd.status.both");
					SQLWrappers.setChoppedString(stmt, idx++, sys, "BizDoc.RoutingStatus");
				} else {
					if ((dbSource != null) && (dbSource.equalsIgnoreCase("archive")))
						stmt = SQLStatements.prepareStatement(conn, "bd.status.archiveusronly");
					else {
						stmt = SQLStatements.prepareStatement(conn, "bd.status.usronly");
					}
				}
				SQLWrappers.setChoppedString(stmt, idx++, usr, "BizDoc.UserStatus");
			} else {
				stmt = SQLStatements.prepareStatement(conn, "bd.status.sysonly");
				SQLWrappers.setChoppedString(stmt, idx++, sys, "BizDoc.RoutingStatus");
			}
			SQLWrappers.setNow(stmt, idx++);
			SQLWrappers.setCharString(stmt, idx++, doc_id);

			// When both statuses change, only the system-status event is published.
			if (stmt.executeUpdate() == 1) {
				if(EdaUtils.isTransactionEventsPublishable() && null != sys){
					AbstractEventFactory instance = AbstractEventFactory
							.createFactory(EventTypes.SystemStatusChangedEventType);
					EDAClientInterface.publish(instance, doc_id, sys);
				}else if(EdaUtils.isTransactionEventsPublishable() && null != usr){
					AbstractEventFactory instance = AbstractEventFactory
							.createFactory(EventTypes.UserStatusChangedEventType );
					EDAClientInterface.publish(instance, doc_id, usr );
				}
				return true;
			}
			return false;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * The new count is computed here, so repeatNum 3 is written as 4.
	 */
	protected static boolean changeRepeatByOne(Connection conn, String doc_id, int repeatNum) throws SQLException {
		PreparedStatement stmt = null;

		try {
			SystemLog2.log(6, 0, 2196, doc_id);
			int newNumber;
			newNumber = repeatNum + 1;

			stmt = SQLStatements.prepareStatement(conn, "bd.update.repeat");
			stmt.clearParameters();
			stmt.setInt(1, newNumber);
			SQLWrappers.setCharString(stmt, 2, doc_id);

			return stmt.executeUpdate() == 1;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	protected static boolean changeRepeatByOneForResubmission(Connection conn, String doc_id, int repeatNum) throws SQLException {
		PreparedStatement stmt = null;

		try {
			SystemLog2.log(6, 0, 2196, doc_id);


			// repeatNum is not bound; the resubmission statement takes only the document id.
			stmt = SQLStatements.prepareStatement(conn, "bd.update.repeat.resubmit");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, doc_id);

			return stmt.executeUpdate() == 1;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	// utilities
	// --------------------------------------------------=-----------------------------------------------------------
	public static boolean documentExists(String doc_id) throws SQLException {
		// True when "bd.unique.webm" returns any row for the id.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		boolean ex = false;
		try {
			SystemLog2.log(8, 0, 2043, doc_id);
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "bd.unique.webm");

			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, doc_id);

			set = stmt.executeQuery();
			ex = set.next();
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return ex;
	}

	public static boolean updateConversationID(BizDocEnvelope bizdoc) throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "bd.update.convId");
			stmt.clearParameters();

			SQLWrappers.setChoppedString(stmt, 1, bizdoc.getConversationId(), "BizDoc.ConversationID");
			SQLWrappers.setCharString(stmt, 2, bizdoc.getInternalId());

			// True when at least one row changed, unlike the exactly-one checks used elsewhere.
			return stmt.executeUpdate() > 0;
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Config.isMWSArchiveQuery chooses the archive table; a successful update also logs a
	 * "Comments" activity entry carrying the comment text, while zero rows returns false without
	 * logging.
	 */
	public static boolean updateComments(String docId, String comments) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			conn = Datastore.getConnection();
			if (!(Config.isMWSArchiveQuery()))
				stmt = SQLStatements.prepareStatement(conn, "bd.update.comments");
			else
				stmt = SQLStatements.prepareStatement(conn, "bd.update.archivecomments");
			stmt.clearParameters();

			SQLWrappers.setChoppedString(stmt, 1, comments, "BizDoc.Comments");
			SQLWrappers.setCharString(stmt, 2, docId);

			int update = stmt.executeUpdate();

			if (update <= 0) {
				return false;
			}
			String msg = SystemLog2.serverFormat(1, 1022);
			ActivityLogEntry e = new ActivityLogEntry(2, "Comments", msg, comments);
			e.setRelatedDocId(docId);
			EventOperations.log(conn, e);

			return true;
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Returns null when no row is found; the statement binds the id twice. The timestamp is stored
	 * as epoch milliseconds under MWS, otherwise as a UTC string, and as null when missing.
	 */
	public static IData getCommentsInfo(String docId) throws SQLException {
		IData commentsData = null;
		IDataCursor cur = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			conn = Datastore.getConnection();
			if (!(Config.isMWSArchiveQuery()))
				stmt = SQLStatements.prepareStatement(conn, "bd.select.comments");
			else
				stmt = SQLStatements.prepareStatement(conn, "bd.select.comments.archive");
			stmt.clearParameters();

			SQLWrappers.setCharString(stmt, 1, docId);
			SQLWrappers.setCharString(stmt, 2, docId);

			set = stmt.executeQuery();

			if (set.next()) {
				commentsData = IDataFactory.create();
				cur = commentsData.getCursor();
				String comments = set.getString(1);
				Timestamp ts = SQLWrappers.getTimestamp(set, 2);
				String user = set.getString(3);

				cur.insertAfter("comments", comments);

				if (ts != null) {
					if (Config.isMWS())
						cur.insertAfter("timestamp", Long.toString(ts.getTime()));
					else
						cur.insertAfter("timestamp", SQLWrappers.getTimestampAsUTCString(ts));
				} else {
					cur.insertAfter("timestamp", null);
				}

				cur.insertAfter("user", user);
			}
			return commentsData;
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
			if (cur != null)
				cur.destroy();
		}
	}

	// utilities
	// ----------------------------------------------------------------
	static BizDocEnvelope unpickleDocument(String doc_id, ResultSet set) throws DatastoreException, SQLException {
		// Row layout without an id column: 1 timestamp, 2 type id, 3 to 12 the identity and status
		// fields, 13 last-modified time, 14 comments, 15 repeat count; an unknown type id is
		// logged and raised as DatastoreException.
		Timestamp t = SQLWrappers.getTimestamp(set, 1);
		String typeId = set.getString(2);
		BizDocType type = BizDocTypeStore.get(typeId, true, true);
		if (type == null) {
			SystemLog2.logInfo(0, 2090, new String[] { doc_id, typeId });
			throw new DatastoreException(SystemLog2.clientFormat(0, 2131, doc_id, typeId));
		}
		SystemLog2.log(8, 0, 2013, new String[] { doc_id, typeId, type.getName() });

		// The envelope comes from the document type, so its class matches that type.
		BizDocEnvelope doc = type.newEnvelope();
		doc.setInternalId(doc_id);

		doc.setTimestamp(t);
		doc.setSenderId(set.getString(3));
		doc.setReceiverId(set.getString(4));
		doc.setDocumentId(set.getString(5));
		doc.setGroupId(set.getString(6));
		doc.setConversationId(set.getString(7));
		doc.setSystemStatus(set.getString(8));
		doc.setUserStatus(set.getString(9));
		doc.setReceiveSvc(set.getString(10));
		doc.setOriginalSenderId(set.getString(11));
		doc.setOriginalReceiverId(set.getString(12));

		doc.setLastModifiedTime(SQLWrappers.getTimestamp(set, 13));
		doc.setComments(set.getString(14));
		doc.setRepeatNum(set.getInt(15));
		// Envelopes read from the store are marked as persisted.
		doc.setPersisted(true);

		return doc;
	}

	/**
	 * Same mapping as the overload above, but with the id in column 1 and each later column
	 * shifted by one.
	 */
	static BizDocEnvelope unpickleDocument(ResultSet set) throws DatastoreException, SQLException {
		String doc_id = set.getString(1);
		Timestamp t = SQLWrappers.getTimestamp(set, 2);
		String typeId = set.getString(3);
		BizDocType type = BizDocTypeStore.get(typeId, true, true);
		if (type == null) {
			SystemLog2.logInfo(0, 2090, new String[] { doc_id, typeId });
			throw new DatastoreException(SystemLog2.clientFormat(0, 2131, doc_id, typeId));
		}
		SystemLog2.log(8, 0, 2013, new String[] { doc_id, typeId, type.getName() });

		BizDocEnvelope doc = type.newEnvelope();
		doc.setInternalId(doc_id);

		doc.setTimestamp(t);
		doc.setSenderId(set.getString(4));
		doc.setReceiverId(set.getString(5));
		doc.setDocumentId(set.getString(6));
		doc.setGroupId(set.getString(7));
		doc.setConversationId(set.getString(8));
		doc.setSystemStatus(set.getString(9));
		doc.setUserStatus(set.getString(10));
		doc.setReceiveSvc(set.getString(11));
		doc.setOriginalSenderId(set.getString(12));
		doc.setOriginalReceiverId(set.getString(13));

		doc.setLastModifiedTime(SQLWrappers.getTimestamp(set, 14));
		doc.setComments(set.getString(15));
		doc.setRepeatNum(set.getInt(16));
		doc.setPersisted(true);

		return doc;
	}

	public static void loadRoutingStatus() throws SQLException {
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			// The returned set is not used here; loading adds to the set the routing-status list
			// provides.
			BDSingleDocOperations.loadRoutingStatus(conn);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;

		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Adds each status from "bd.unique.routestatus" to the set returned by
	 * RoutingConstants.getRoutingStatusList and returns that set.
	 */
	public static HashSet<String> loadRoutingStatus(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet set = null;
		HashSet<String> routingStatusList = RoutingConstants.getRoutingStatusList();
		try {
			SystemLog2.log(6, 0, 2198);


			stmt = SQLStatements.prepareStatement(conn, "bd.unique.routestatus");
			set = stmt.executeQuery();

			while (set.next()) {
				String status = set.getString(1);
				routingStatusList.add(status);
			}
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
		return routingStatusList;
	}

	/**
	 * Every exception is discarded, so a failed load leaves the previous cache in place and
	 * nothing is thrown.
	 */
	public static void loadUserStatus() throws SQLException {
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			BDSingleDocOperations.loadUserStatus(conn);
		} catch (Exception e) {

		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	public static void loadUserStatus(Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet set = null;

		HashSet<String> tempUserStatusList = new HashSet();
		try {
			SystemLog2.log(6, 0, 2198);
			stmt = SQLStatements.prepareStatement(conn, "bd.unique.userstatus");

			// cap the number of user statuses loaded
			String s = System.getProperty("tn.userList.maxrows", "100");
			if (s != null) {
				try {
					int maxRows = 0;
					maxRows = Integer.parseInt(s);
					if (maxRows > 0) {
						stmt.setMaxRows(maxRows);
					}
				} catch (Exception e) {

				}
			}
			set = stmt.executeQuery();

			tempUserStatusList = new HashSet();

			while (set.next()) {
				String status = set.getString(1);
				tempUserStatusList.add(status);
			}
			// Swaps in the new set while holding the monitor of the current one, the lock
			// changeStatus takes before adding to it.
			synchronized (BizDocStore.getUserStatusList()) {
				BizDocStore.setUserStatusList(tempUserStatusList);
			}
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Returns false when no row was inserted or on any SQL error; a constraint violation, such as
	 * a value already present, goes to handleSQLException with a null exception, and nothing is
	 * rethrown.
	 */
	public static boolean insertUniqueUserStatus(Connection conn, String status) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "bd.insert.unique.userstatus");
			stmt.clearParameters();
			SQLWrappers.setChoppedString(stmt, 1, status, "BizDoc.UserStatus");
			int update = stmt.executeUpdate();
			if (update <= 0) {
				return false;
			}
			return true;
		} catch (SQLIntegrityConstraintViolationException ex) {
			Datastore.handleSQLException(conn, null);
		} catch (SQLException sqlex) {
			Datastore.handleSQLException(conn, sqlex);

		} finally {
			SQLStatements.releaseStatement(stmt);
		}
		return false;
	}

	/**
	 * An SQLException also yields false here, so this method does not throw.
	 */
	public static boolean insertUniqueUserStatus(String status) throws SQLException {
		Connection conn = null;

		try {
			conn = Datastore.getConnection();
			return BDSingleDocOperations.insertUniqueUserStatus(conn, status);

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			return false;

		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	public static Set<String> getUserStatusList() {
		// Loads the cache lazily when it is null or empty; load failures are ignored, so the
		// result may still be null or empty.
		if ((BizDocStore.getUserStatusList() == null) || (BizDocStore.getUserStatusList().size() == 0)) {
			try {
				loadUserStatus();
			} catch (SQLException e) {
			}
		}
		return BizDocStore.getUserStatusList();
	}

	protected static Set<String> getUserStatusList(Connection conn) {
		// Same lazy load as above, using the caller's connection.
		if ((BizDocStore.getUserStatusList() == null) || (BizDocStore.getUserStatusList().size() == 0)) {
			try {
				loadUserStatus(conn);
			} catch (SQLException e) {
			}
		}
		return BizDocStore.getUserStatusList();
	}

	/**
	 * A constraint violation returns false, but other SQL errors are rethrown, unlike the
	 * user-status variant.
	 */
	public static boolean insertUniqueRoutingStatus(Connection conn, String status) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "bd.insert.unique.routingstatus");
			stmt.clearParameters();
			SQLWrappers.setChoppedString(stmt, 1, status, "BizDoc.RoutingStatus");
			int update = stmt.executeUpdate();
			if (update <= 0) {
				return false;
			}
			return true;
		} catch (SQLIntegrityConstraintViolationException ex) {
			Datastore.handleSQLException(conn, null);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
		return false;
	}

	// minute of the UTC day, starting at 1
	private static int getTimeID() {
		// Calendar fields 11 and 12 are hour of day and minute, so 00:00 gives 1 and 23:59 gives 1
		// + 1380 + 59 = 1440.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return 1 + cal.get(11) * 60 + cal.get(12);
	}

	/**
	 * Borrows a connection for the by-name reservation lookup.
	 */
	public static Reservation retrievePartFromDB(String internalId, String partName) throws Exception {
		Connection conn = Datastore.getConnection();

		try {
			return retrievePartFromDB(conn, internalId, partName);
		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	/**
	 * Reads by name with the non-encrypted statement and returns a reservation only when the
	 * stored type is "tspace" after trimming; "database" rows, other types and a missing row give
	 * null. The reservation is rebuilt from the BLOB and replaces any cached entry.
	 */
	private static Reservation retrievePartFromDB(Connection conn, String internalId, String partName) throws Exception {
		PreparedStatement stmt = null;
		ResultSet set = null;
		BizDocContentPart part = null;
		Reservation r = null;

		try {
			stmt = SQLStatements.prepareStatement(conn, "bd.select.contentpart");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, internalId);
			stmt.setString(2, partName);
			set = stmt.executeQuery();

			if (set.next()) {
				String mimeType = set.getString(2);
				String storageType = set.getString(3);
				int length = set.getInt(4);
				if ((Strings.isEmpty(storageType)) || (storageType.equalsIgnoreCase("database"))) {
					part = new BizDocContentPart(partName, mimeType, getBytesFromStream(set.getBinaryStream(5), length), set.getInt(6));
				} else {
					if ("tspace".equals(storageType.trim())) {

						ReservationAgent ra = ReservationAgent.current();

						r = ra.createReservation(length);

						InputStream is = set.getBinaryStream(5);
						if (is != null) {
							BufferedInputStream bis = new BufferedInputStream(is, 40000);
							BufferedOutputStream bos = new BufferedOutputStream(r.getOutputStream(), 40000);

							byte[] data = new byte[40000];

							int bytesRead;
							while ((bytesRead = bis.read(data, 0, 40000)) >= 0) {
								bos.write(data, 0, bytesRead);
							}

							bos.close();
							bis.close();
						}

						// add the reservation to the cache
						BizDocContentCacheMgr.addToCache(internalId, partName, r.getSoftReference());
					}

					part = new BizDocContentPart(partName, mimeType, set.getInt(6), length, "tspace", r);

				}

			}
			return r;
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * True only when the first column of the first row equals 1; no row gives false.
	 */
	public static boolean isColumnPresent() throws SQLException {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			stmt = SQLStatements.prepareStatement(conn, "bd.edistatus.column.check");
			ResultSet set = stmt.executeQuery();
			if (set.next()) {
				if (set.getInt(1) == 1)
					return true;
				else
					return false;
			}

		} catch (SQLException sqlex) {
			conn = Datastore.handleSQLException(conn, sqlex);
			throw sqlex;

		} finally {
			SQLStatements.releaseStatement(stmt);
			Datastore.releaseConnection(conn);
		}
		return false;
	}

	/**
	 * Returns the origin id and its timestamp as a two-element array, or null when the document
	 * has no row.
	 */
	@B2BCloud
	public static Object[] getDocumentOriginIDandTimestamp(Connection conn, String internalId) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet set = null;

		try {
			stmt = SQLStatements.prepareStatement(conn, "boc.bd.select.originId");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, internalId);

			set = stmt.executeQuery();
			if (!(set.next())) {
				return null;
			}

			return new Object[] { set.getString(1), set.getTimestamp(2) };
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}

	}

	/**
	 * Binds the new origin id and the internal id twice; true when any row changed.
	 */
	@B2BCloud
	public static boolean updateDocumentOriginID(Connection conn, String internalId, String originId) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "boc.bd.update.originId");
			stmt.clearParameters();
			SQLWrappers.setCharString(stmt, 1, originId);
			SQLWrappers.setCharString(stmt, 2, internalId);
			SQLWrappers.setCharString(stmt, 3, internalId);

			return stmt.executeUpdate() > 0;
		} finally {
			SQLStatements.releaseStatement(stmt);
		}

	}

	/**
	 * Invokes the object-store save service until RetryBackOff stops; a non-empty "payloadETag" in
	 * the response counts as success and is returned. An empty ETag is logged and counted as an
	 * error, other exceptions are counted without logging, and exhausted retries end in
	 * PayloadManagerException.
	 */
	private static String savePayload(String docId, String partName, byte[] payload, long contentLength, String mimeType, int partIndex) throws PayloadManagerException {
		String payloadEtag = null;
		InputStream payloadStream = null;
		RetryBackOff backoff = new RetryBackOff();
		boolean success = false;
		while (backoff.shouldRetry()) {
			try {
				// Each attempt gets a new stream that starts from the first byte.
				payloadStream = new ByteArrayInputStream(payload);
				IData data = IDataFactory.create();

				IDataUtil.put(data.getCursor(), "docId", docId);
				IDataUtil.put(data.getCursor(), "partName", partName);
				IDataUtil.put(data.getCursor(), "contentStream", payloadStream);
				IDataUtil.put(data.getCursor(), "contentLength", contentLength);
				IDataUtil.put(data.getCursor(), "mimeType", mimeType);
				IDataUtil.put(data.getCursor(), "partIndex", partIndex);
				IData out = Service.doInvoke(NSName.create("wm.b2b.objectstore.services:savePayload"), data);
				// A missing output or "response" entry throws inside the try and counts as a
				// failed attempt.
				IData response = IDataUtil.getIData(out.getCursor(), "response");
				payloadEtag = IDataUtil.getString(response.getCursor(), "payloadETag");
				if ((payloadEtag == null) || payloadEtag.isEmpty()) {
					logUnexpectedResult(SAVE_PAYLOAD);
					backoff.errorOccurred(SAVE_PAYLOAD);
				} else {
					backoff.doNotRetry();
					success = true;
					break;
				}
			} catch (Exception e) {
				backoff.errorOccurred(SAVE_PAYLOAD);
			}
		}

		if (!success) {
			throwError(SAVE_PAYLOAD, backoff.getNumberOfRetries());
		}
		return payloadEtag;
	}

	/**
	 * Same retry scheme as savePayload; a non-null "contentStream" is success, and exceptions are
	 * logged before the next attempt.
	 */
	private static InputStream getPayload(String docId, String partName) throws PayloadManagerException {
		InputStream inputStream = null;
		boolean success = false;
		RetryBackOff backoff = new RetryBackOff();
		while (backoff.shouldRetry()) {
			try {
				IData data = IDataFactory.create();

				IDataUtil.put(data.getCursor(), "docId", docId);
				IDataUtil.put(data.getCursor(), "partName", partName);
				IData out = Service.doInvoke(NSName.create("wm.b2b.objectstore.services:getPayload"), data);
				IData response = IDataUtil.getIData(out.getCursor(), "response");
				inputStream = (InputStream) IDataUtil.get(response.getCursor(), "contentStream");
				if (null == inputStream) {
					logUnexpectedResult(GET_PAYLOAD);
					backoff.errorOccurred(GET_PAYLOAD);
				} else {
					backoff.doNotRetry();
					success = true;
					break;
				}
			} catch (Exception e) {
				logException(GET_PAYLOAD, e);
				backoff.errorOccurred(GET_PAYLOAD);
			}
		}

		if (!success) {
			throwError(GET_PAYLOAD, backoff.getNumberOfRetries());
		}
		return inputStream;
	}

	private static void logUnexpectedResult(String apiName) {
		// Logs that the service answered without the expected value.
		SystemLog2.logError(0, 4104, apiName);
	}

	private static void logException(String apiName, Exception e) {
		// Logs the API label and message, then the exception itself.
		SystemLog2.logError(0, 4103, new String[] { apiName, SystemLog2.getMessage(e) });
		SystemLog2.logError(e);
	}

	private static void throwError(String apiName, int retries) throws PayloadManagerException {
		// Logs the API label with the retry count, then throws a PayloadManagerException carrying
		// the same formatted message.
		SystemLog2.logError(0, 4106, new String[] { apiName, Integer.valueOf(retries).toString() });
		throw new PayloadManagerException(SystemLog2.serverFormat(0, 4106, new String[] { apiName, Integer.valueOf(retries).toString() }));
	}

}
