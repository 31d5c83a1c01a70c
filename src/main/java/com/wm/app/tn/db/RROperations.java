package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.route.RoutingException;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleList;
import com.wm.app.tn.route.RoutingRuleMetaDataList;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.app.tn.route.StaleRuleListException;
import com.wm.app.tn.util.B2BCloud;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Provides all of the database operations for routing rules, including CRUD.
 */
public class RROperations {

    /**
     * The last change ID of the routing rule list.
     */
    public static String LAST_CHANGE_ID = null;

    /**
     * Binary coder used to store objects efficiently.
     */
    static final IDataBinCoder CODER = new IDataBinCoder();

    /**
     * Byte stream for coding.
     */
    static final ByteArrayOutputStream BYTES_OUT = new ByteArrayOutputStream();

    /**
     * Dummy IData object for coding.
     */
    static final IData DUMMY_IDATA = IDataFactory.create(1);

    private static final Object OBJ_LOCK = new Object();

    /**
     * Adds a RoutingRule to the end of the list.
     *
     * @param r
     *            a reference to the rule to add
     * @param changeId
     *            the known change ID of the current rule list
     * @return the new change ID, if successful
     * @throws java.sql.SQLException
     *             if there is an error storing the rule
     * @throws java.io.IOException
     *             if there is an error coding the rule
     * @throws com.wm.app.tn.route.StaleRuleListException
     *             if the specified list ID does not match the current list ID
     */
    public static String add(RoutingRule r, String changeId) throws SQLException, IOException, StaleRuleListException {
        Connection conn = null;
        Connection conn2 = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        ResultSet set = null;
        int count1 = 0;
        int count2 = 0;
        boolean ok = false;
        boolean listCurrent = false;
        StringBuffer lastChangeUser = new StringBuffer();
        String newChangeId = null;
        int isolation_level = -1;

        try {
            // Runs before any connection is taken, so profile and document type lookups hold no
            // database connection.
            populateNames(r);

            // Both connections are taken under one lock, so two concurrent add calls cannot
            // interleave their acquisitions.
            synchronized (OBJ_LOCK) {
                // The second connection reads the maximum index outside this transaction.
                conn = Datastore.getConnection();
                conn2 = Datastore.getConnection();
            }
            // The level is saved so the finally block can restore it. A value of -1 means it was
            // never read, and nothing is restored.
            isolation_level = conn.getTransactionIsolation();
            // On every database except Oracle, repeatable read keeps the change ID and the indexes
            // read below stable until commit.
            if (Datastore.DBTYPE != Datastore.DBTYPE_ORA) {
                conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            }
            conn.setAutoCommit(false);

            listCurrent = isListCurrent(conn, changeId, lastChangeUser);

            //
            // First thing to do is shift everyone over to accomodate
            // the new rule.
            //
            if (listCurrent) {
                // The caller's index is used for shifting only when its change ID matches the
                // stored one.
                stmt1 = SQLStatements.prepareStatement(conn, "rr.update.index.forAdd");
                stmt1.setInt(1, r.getIndex());
                count1 = stmt1.executeUpdate();
                SQLStatements.releaseStatement(stmt1);
            } else {
                r.setIndex(-1);
            }

            // This branch runs whenever nothing was shifted, whether because the list was stale or
            // because no rule had to move.
            if (count1 == 0) {
                // Nothing was shifted: lock the last rule and append after it.
                String sql = SQLStatements.getSql("rr.select.locklastrule");
                // SQL Server has its own locking statement. Sybase runs the same select without the
                // FOR UPDATE clause.
                if (Datastore.DBTYPE == Datastore.DBTYPE_SQLS) {
                    sql = SQLStatements.getSql("rr.select.locklastrule.mssql");
                } else if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE) {
                    sql = sql.replace("FOR UPDATE", "");
                }

                stmt1 = conn.prepareStatement(sql);
                set = stmt1.executeQuery();
                if (set.next()) {
                    // Example: the last locked rule has index 9, so the new rule gets 10.
                    r.setIndex(set.getInt(1) + 1);
                    count1 = 1;
                } else {
                    // no rules; assign zero
                    r.setIndex(0);
                }

                // get the highest index on the other connection
                int maxIndex = getMaxRuleIndex(conn2);
                // the computed index must directly follow the highest index
                if ((maxIndex >= 0 && count1 == 0) || r.getIndex() != (maxIndex + 1)) {
                    // This fails when conn2 sees rules but the locked read saw none, or when the
                    // computed index is not max + 1. For example, 10 is computed but conn2 reports
                    // a maximum of 10. With an empty table the reads agree: the index is 0 and the
                    // max is -1.
                    throw new StaleRuleListException(
                            SystemLog2.clientFormat(5, 4315));
                }

            }

            // The change ID is drawn before the insert, so a rule without its own last change ID
            // gets the same value as the list.
            newChangeId = Counter.next();

            // Insert the new rule.
            stmt2 = SQLStatements.prepareStatement(conn, "rr.insert");

            // An ID is assigned only when the rule has none; a rule that already carries an ID
            // keeps it.
            if (r.getID() == null) {
                r.setID(Counter.next());
            }
            SystemLog2.log(6, 0, 2182, new String[] { r.getID(), Integer.toString(r.getIndex()) });

            SQLWrappers.setCharString(stmt2, 1, r.getID());
            stmt2.setInt(2, r.getIndex());
            SQLWrappers.setChoppedString(stmt2, 3, r.getName(), "ProcessingRule.RuleName", (short) 2);
            SQLWrappers.setChoppedString(stmt2, 4, r.getDescription(), "ProcessingRule.RuleDescription", (short) 1);
            SQLWrappers.setBinaryStream(stmt2, 5, ruleToBytes(r));
            SQLWrappers.setNow(stmt2, 6);
            SQLWrappers.setBoolean(stmt2, 7, r.isDisabled());
            // Stamps already carried by the rule take precedence. Only null fields fall back to
            // the new change ID, the current user and the current session.
            SQLWrappers.setCharString(stmt2, 8, r.getLastChangeID() == null ? newChangeId : r.getLastChangeID());
            SQLWrappers.setChoppedString(stmt2, 9, r.getLastChangeUser() == null ? getUser() : r.getLastChangeUser(), "ProcessingRule.LastChangeUser");
            SQLWrappers.setChoppedString(stmt2, 10, r.getLastChangeSession() == null ? getSessionId() : r.getLastChangeSession(), "ProcessiongRule.LastChangeSession");
            count2 = stmt2.executeUpdate();

            // The list change ID is written in the same transaction as the insert, so other
            // callers see both or neither.
            listModified(conn, newChangeId, getUser(), getSessionId());

            ok = true;
            conn.commit();
            // The cache is updated only after the commit, so a failed add leaves the earlier
            // value.
            LAST_CHANGE_ID = newChangeId;

            if (!listCurrent) {
                throw new StaleRuleListException(SystemLog2.clientFormat(5, 4138));
            }

        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;

        } finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt1);
            SQLStatements.releaseStatement(stmt2);
            if (!ok) {
                SQLWrappers.rollback(conn);
            }
            // The connection goes back in autocommit mode and with its original isolation level.
            SQLWrappers.setAutoCommit(conn, true);
            if (isolation_level != -1) {
                conn.setTransactionIsolation(isolation_level);
            }
            Datastore.releaseConnection(conn);

            Datastore.releaseConnection(conn2);
        }

        return newChangeId;
    }

    /**
     * Updates an existing rule to the database.
     *
     * @param conn
     *            an open JDBC database connection
     * @param r
     *            a reference to the rule to update
     * @return true if successful
     * @throws com.wm.app.tn.route.RoutingException
     *             if the rule was not updated
     * @throws java.io.IOException
     *             if there is an error coding the rule
     * @throws java.sql.SQLException
     *             if there is an error writing the routing rule
     */
    @B2BCloud
    public static boolean update(Connection conn, RoutingRule r) throws RoutingException, IOException, SQLException {
        // Neither commits nor rolls back; the caller owns the transaction on conn.
        PreparedStatement stmt = null;
        boolean ok = false;
        String newChangeId = null;
        String newUser = null;
        String newSession = null;
        try {
            populateNames(r);

            // The change ID, user and session are computed once, so the row, the list table and
            // the rule object receive identical values.
            newChangeId = Counter.next();
            newUser = getUser();
            newSession = getSessionId();

            stmt = SQLStatements.prepareStatement(conn, "rr.update");
            SystemLog2.log(6, 0, 2183, r.getID());

            SQLWrappers.setChoppedString(stmt, 1, r.getName(), "ProcessingRule.RuleName", (short) 2);
            SQLWrappers.setChoppedString(stmt, 2, r.getDescription(), "ProcessingRule.RuleDescription", (short) 1);
            SQLWrappers.setBinaryStream(stmt, 3, ruleToBytes(r));
            SQLWrappers.setTimestamp(stmt, 4, r.getLastModifiedTime());
            SQLWrappers.setBoolean(stmt, 5, r.isDisabled());
            SQLWrappers.setCharString(stmt, 6, newChangeId);
            SQLWrappers.setChoppedString(stmt, 7, newUser, "ProcessingRule.LastChangeUser");
            SQLWrappers.setChoppedString(stmt, 8, newSession, "ProcessiongRule.LastChangeSession");
            SQLWrappers.setCharString(stmt, 9, r.getID());
            // The rule's last-known change ID is bound together with its ID. Any update count
            // other than one is then treated as failure.
            SQLWrappers.setCharString(stmt, 10, r.getLastChangeID());

            int count = stmt.executeUpdate();

            // This runs before the count is checked. When the RoutingException below is thrown,
            // the caller's rollback undoes this list update as well.
            listModified(conn, newChangeId, getUser(), getSessionId());

            if (count != 1) {
                throw new RoutingException(SystemLog2.clientFormat(5, 4142, r.getID()));
            } else {
                ok = true;
                // The rule object is restamped only after a one-row update, so a failed call
                // leaves it unchanged.
                r.setLastChangeID(newChangeId);
                r.setLastChangeUser(newUser);
                r.setLastChangeSession(newSession);
                LAST_CHANGE_ID = newChangeId;
            }

        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;

        } finally {
            SQLStatements.releaseStatement(stmt);
        }

        return ok;
    }
    
    /**
     * Updates the given rule in the database.
     *
     * @param rule
     *            the rule to update.
     * @return true if successful
     */
    public static boolean update(RoutingRule rule) throws SQLException, IOException, RoutingException {
        // Owns the transaction around update(Connection, RoutingRule). It commits only when that
        // call returns true, and rolls back otherwise, including on RoutingException.
        Connection conn = null;
        boolean ok = false;

        try {
            conn = Datastore.getConnection();
            conn.setAutoCommit(false);
            
        	ok = update(conn, rule);
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (!ok) {
                // Ensure any partial changes are rolled back.
                SQLWrappers.rollback(conn);
            } else {
            	conn.commit();
            }
            SQLWrappers.setAutoCommit(conn, true);
            Datastore.releaseConnection(conn);
        }
        return ok;
    }

    /**
     * Updates the status flag on a routing rule.
     *
     * @param rule
     *            the rule to update
     * @return true if successful
     * @throws java.sql.SQLException
     *             if there are database persistence errors
     * @throws java.io.IOException
     *             if there are errors writing the rule
     * @throws com.wm.app.tn.route.RoutingException
     *             if the rule was not updated
     */
    public static boolean updateStatus(RoutingRule rule) throws SQLException, IOException, RoutingException {
        Connection conn = null;
        PreparedStatement stmt = null;
        boolean ok = false;
        String newChangeId = null;
        String newUser = null;
        String newSession = null;
        try {
            populateNames(rule);
            conn = Datastore.getConnection();
            conn.setAutoCommit(false);

            newChangeId = Counter.next();
            newUser = getUser();
            newSession = getSessionId();

            stmt = SQLStatements.prepareStatement(conn, "rr.updateStatus");
            SystemLog2.log(6, 0, 2183, rule.getID());

            // The status change records the current time as the modification time, not the time
            // stored on the rule.
            Timestamp time = new Timestamp(System.currentTimeMillis());

            SQLWrappers.setTimestamp(stmt, 1, time);
            SQLWrappers.setBoolean(stmt, 2, rule.isDisabled());
            SQLWrappers.setCharString(stmt, 3, newChangeId);
            SQLWrappers.setChoppedString(stmt, 4, newUser, "ProcessingRule.LastChangeUser");
            SQLWrappers.setChoppedString(stmt, 5, newSession, "ProcessiongRule.LastChangeSession");
            SQLWrappers.setCharString(stmt, 6, rule.getID());
            SQLWrappers.setCharString(stmt, 7, rule.getLastChangeID());

            int count = stmt.executeUpdate();

            listModified(conn, newChangeId, getUser(), getSessionId());

            // Rolled back here and again in finally; either rollback undoes the list update made
            // just above.
            if (count != 1) {
                conn.rollback();
                throw new RoutingException(SystemLog2.clientFormat(5, 4241, rule.getName()));
            } else {
                ok = true;
                conn.commit();
                rule.setLastChangeID(newChangeId);
                rule.setLastChangeUser(newUser);
                rule.setLastChangeSession(newSession);
                LAST_CHANGE_ID = newChangeId;
            }

        } finally {
            SQLStatements.releaseStatement(stmt);
            if (!ok) {
                // Ensure any partial changes are rolled back.
                SQLWrappers.rollback(conn);
            }
            SQLWrappers.setAutoCommit(conn, true);
            Datastore.releaseConnection(conn);
        }
        return ok;
    }

    /**
     * Deletes the given rules from the database.
     *
     * @param ruleIds
     *            the rule IDs
     * @param changeId
     *            the last-known change ID.
     * @param indexes
     *            not used
     * @return the new change ID
     * @throws java.sql.SQLException
     *             if thrown by JDBC
     * @throws com.wm.app.tn.route.RoutingException
     *             if there is an error removing the rule
     * @throws com.wm.app.tn.route.StaleRuleListException
     *             if the last-known list ID does not match the current list ID
     */
    public static String delete(String[] ruleIds, String changeId, int[] indexes) throws SQLException, RoutingException, StaleRuleListException {
        // indexes is ignored, because positions are read from the database under lock.
        return delete(ruleIds, changeId);
    }

    /**
     * Deletes the given rules from the database.
     *
     * @param ruleIds
     *            the rule IDs
     * @param changeId
     *            the last-known change ID.
     * @return the new change ID
     * @throws java.sql.SQLException
     *             if thrown by JDBC
     * @throws com.wm.app.tn.route.RoutingException
     *             if there is an error removing the rule
     * @throws com.wm.app.tn.route.StaleRuleListException
     *             if the last-known list ID does not match the current list ID
     */
    public static String delete(String[] ruleIds, String changeId) throws SQLException, RoutingException, StaleRuleListException {
        Connection conn = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        PreparedStatement stmt4 = null;
        PreparedStatement stmt5 = null;
        boolean ok = false;
        StringBuffer lastChangeUser = new StringBuffer();
        String newChangeId = null;
        int isolation_level = -1;

        try {
            conn = Datastore.getConnection();
            isolation_level = conn.getTransactionIsolation();
            if (Datastore.DBTYPE != Datastore.DBTYPE_ORA) {
                conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            }
            conn.setAutoCommit(false);

            if (!isListCurrent(conn, changeId, lastChangeUser)) {
                throw new StaleRuleListException(SystemLog2.clientFormat(5, 4146));
            }
            
            // Every rule is checked and locked before any row is removed, so a missing ID aborts
            // the whole delete.
            Map<String, Integer> ruleMap = lockRulesForDelete(conn, ruleIds);

            // Remove the rules from the database.
            stmt1 = SQLStatements.prepareStatement(conn, "rr.update.index.forDelete");
            stmt2 = SQLStatements.prepareStatement(conn, "rr.delete.byID");
            stmt3 = SQLStatements.prepareStatement(conn, "dls.delete.processingRuleTableAssociaton");
            stmt4 = SQLStatements.prepareStatement(conn, "events.del.routingRuleEvent");
            // The event content statement exists only in cloud install mode. It is batched and
            // executed only under the same check.
            if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
                stmt5 = SQLStatements.prepareStatement(conn, "events.del.routingRuleEventContent");
            }
            
            // Iterates in the order the lock query returned the rules, not in the caller's order.
            for (String ruleId : ruleMap.keySet()) {
                if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
                    SQLWrappers.setCharString(stmt5, 1, ruleId);
                    stmt5.addBatch();
                }
                SQLWrappers.setCharString(stmt4, 1, ruleId);
                stmt4.addBatch();
                
                SQLWrappers.setCharString(stmt3, 1, ruleId);
                stmt3.addBatch();
                
                SQLWrappers.setCharString(stmt2, 1, ruleId);
                stmt2.addBatch();
                
                stmt1.setInt(1, ruleMap.get(ruleId));
                stmt1.addBatch();
                
            }
            // Keep this order: the rows keyed by rule ID are deleted before the rule rows, and the
            // index batch runs last.
            if (ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode())) {
                stmt5.executeBatch();
            }
            stmt4.executeBatch();
            stmt3.executeBatch();
            stmt2.executeBatch();
            stmt1.executeBatch();

            // A new change ID is drawn only after every batch has succeeded.
            newChangeId = Counter.next();
            listModified(conn, newChangeId, getUser(), getSessionId());
            ok = true;
            conn.commit();

        } finally {
            SQLStatements.releaseStatement(stmt1);
            SQLStatements.releaseStatement(stmt2);
            SQLStatements.releaseStatement(stmt3);
            SQLStatements.releaseStatement(stmt4);
            SQLStatements.releaseStatement(stmt5);
            if (!ok) {
                SQLWrappers.rollback(conn);
            }
            SQLWrappers.setAutoCommit(conn, true);
            if (isolation_level != -1) {
                conn.setTransactionIsolation(isolation_level);
            }
            Datastore.releaseConnection(conn);
        }

        return newChangeId;
    }
    
	/**
	 * Locks the rows for the given IDs and returns each ID with its current index. It throws
	 * StaleRuleListException when any ID is missing, so a caller acts on all the rules or none.
	 */
	private static Map<String, Integer> lockRulesForDelete(Connection conn, String[] ruleIds) throws SQLException, StaleRuleListException {
		Map<String, Integer> dbRuleMap = new LinkedHashMap<String, Integer>();
        PreparedStatement stmt = null;
        ResultSet set = null;
		try {
            String sql = SQLStatements.getSql("rr.select.lockfordelete");
            if (Datastore.DBTYPE == Datastore.DBTYPE_SQLS) {
                sql = SQLStatements.getSql("rr.select.lockfordelete.mssql");
            } else if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE) {
                sql = sql.replace("FOR UPDATE", "");
            }
            // One placeholder per ID; three IDs give "?,?,?".
            String ruleIdsToReplace = StringUtils.repeat("?", ",", ruleIds.length);
            sql = sql.replaceAll("#RULEIDS_TO_REPLACE#", ruleIdsToReplace);
            stmt = conn.prepareStatement(sql);
            for (int i = 0; i < ruleIds.length; i++) {
                SQLWrappers.setCharString(stmt, i + 1, ruleIds[i]);
            }
        	set = stmt.executeQuery();
        	List<String> list = Arrays.asList(ruleIds);
        	while (set.next()) {
        		// Rows are matched against the requested IDs case-sensitively.
        		if (list.contains(set.getString(1))) {
        			dbRuleMap.put(set.getString(1), set.getInt(2));
        		}
        	}
        	// A duplicate in ruleIds also ends up here, because the map holds it only once and its
        	// size falls short.
        	if (dbRuleMap.size() != ruleIds.length) {
        		throw new StaleRuleListException(SystemLog2.clientFormat(5, 4146));
        	}
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
        return dbRuleMap;
	}

	/**
	 * Locks the moved rules and the rows around insertAt, and checks that the move can be made. It
	 * returns the moved IDs with their current indexes, in the order the rows were read.
	 */
	private static Map<String, Integer> lockRulesForMove(Connection conn, String[] ruleIds, int insertAt) throws SQLException, StaleRuleListException, RoutingException {
		Map<String, Integer> dbRuleMap = new LinkedHashMap<String, Integer>();
        PreparedStatement stmt = null;
        ResultSet set = null;
        try {
            String sql = SQLStatements.getSql("rr.select.lockformove");
            if (Datastore.DBTYPE == Datastore.DBTYPE_SQLS) {
                sql = SQLStatements.getSql("rr.select.lockformove.mssql");
            } else if (Datastore.DBTYPE == Datastore.DBTYPE_SYBASE) {
                sql = sql.replace("FOR UPDATE", "");
            }
            String ruleIdsToReplace = StringUtils.repeat("?", ",", ruleIds.length);
            sql = sql.replaceAll("#RULEIDS_TO_REPLACE#", ruleIdsToReplace);
            stmt = conn.prepareStatement(sql);
            // The bind order must match the placeholders in the lockformove text: insertAt, the
            // IDs twice, insertAt twice, the IDs, insertAt, then the IDs again. With 2 IDs that
            // makes 1+2+2+2+2+1+2 = 12 values.
            int idx = 1;
            stmt.setInt(idx++, insertAt);
            for (int i = 0; i < ruleIds.length; i++) {
            	SQLWrappers.setCharString(stmt, idx++, ruleIds[i]);
            }
            for (int i = 0; i < ruleIds.length; i++) {
            	SQLWrappers.setCharString(stmt, idx++, ruleIds[i]);
            }
            stmt.setInt(idx++, insertAt);
            stmt.setInt(idx++, insertAt);
            for (int i = 0; i < ruleIds.length; i++) {
            	SQLWrappers.setCharString(stmt, idx++, ruleIds[i]);
            }
            stmt.setInt(idx++, insertAt);
            for (int i = 0; i < ruleIds.length; i++) {
            	SQLWrappers.setCharString(stmt, idx++, ruleIds[i]);
            }
            set = stmt.executeQuery();
        	List<String> ruleIdList = Arrays.asList(ruleIds);
        	// min and max span every row returned, not only the moved rules. A value of -1 means
        	// no row has been seen yet.
        	int min = -1;
        	int max = -1;
        	while (set.next()) {
        		String ruleId = set.getString(1);
        		int index = set.getInt(2);
        		
        		if (min == -1 || min > index) {
        			min = index;
        		}
        		if (max < index) {
        			max = index;
        		}
        		
        		if (ruleIdList.contains(set.getString(1))) {
        			dbRuleMap.put(ruleId, index);
        		}
        	}
        	if (dbRuleMap.size() != ruleIds.length) {
        		throw new StaleRuleListException(SystemLog2.clientFormat(5, 4150));
        	}
        	// The list has changed if the insert point lies more than one past the highest row
        	// read. For example, with rows up to 9, insertAt 10 is accepted and 11 is not.
        	if (insertAt > min && insertAt > max + 1) {
        		throw new StaleRuleListException(SystemLog2.clientFormat(5, 4150));
        	}
        	String[] dbRuleIds = dbRuleMap.keySet().toArray(new String[dbRuleMap.size()]);
        	// A move to a point inside the block, or just after it, would change nothing and is
        	// refused. For rules at 4, 5 and 6, every insertAt from 4 to 7 is rejected.
        	if (insertAt >= dbRuleMap.get(dbRuleIds[0]) && insertAt <= dbRuleMap.get(dbRuleIds[0]) + dbRuleMap.size()) {
        		throw new RoutingException(SystemLog2.clientFormat(5, 4151));
        	}
        	// The moved rules must be contiguous. Neighbours are compared in the order the rows
        	// were read, so 4, 5, 7 fails, and so does any order other than ascending.
        	for (int i = 1; i < dbRuleMap.size(); i++) {
        		if (dbRuleMap.get(dbRuleIds[i-1]) + 1 != dbRuleMap.get(dbRuleIds[i])) {
        			throw new RoutingException(SystemLog2.clientFormat(5, 4152));
        		}
        	}
        } finally {
        	SQLWrappers.close(set);
        	SQLStatements.releaseStatement(stmt);
        }
        return dbRuleMap;
	}
	
    /**
     * Moves the specified rules to the specified index.
     *
     * @param rules
     *            the rule IDs, each as the first element of an entry
     * @param insertAt
     *            the index at which to insert the rules
     * @param changeId
     *            the last-known change ID.
     * @return the changeId
     */
    public static String move(String[][] rules, int insertAt, String changeId) throws SQLException, StaleRuleListException, RoutingException {
        // Only the first element of each entry is used.
        String[] ruleIds = new String[rules.length];
        for (int i = 0; i < rules.length; i++) {
            ruleIds[i] = rules[i][0];
        }
        return move(ruleIds, insertAt, changeId);
    }

    /**
     * Moves the specified rules to the specified index.
     *
     * @param ruleIds
     *            the rule IDs
     * @param insertAt
     *            the index at which to insert the rules
     * @param changeId
     *            the last-known change ID.
     * @return the changeId
     */
    public static String move(String[] ruleIds, int insertAt, String changeId) throws SQLException, StaleRuleListException, RoutingException {
        Connection conn = null;
        PreparedStatement localStmt = null;
        PreparedStatement pstmt = null;
        boolean ok = false;
        StringBuffer lastChangeUser = new StringBuffer();
        String newChangeId = null;
        int isolation_level = -1;
        try {
            conn = Datastore.getConnection();
            isolation_level = conn.getTransactionIsolation();
            if (Datastore.DBTYPE != Datastore.DBTYPE_ORA) {
                conn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            }
            conn.setAutoCommit(false);

            if (!isListCurrent(conn, changeId, lastChangeUser)) {
                throw new StaleRuleListException(SystemLog2.clientFormat(5, 4150));
            }

            Map<String, Integer> ruleMap = lockRulesForMove(conn, ruleIds, insertAt);
            // Because of the ascending check in lockRulesForMove, the first entry holds the lowest
            // index of the block.
            Map.Entry<String, Integer> firstRule = ruleMap.entrySet().iterator().next();
            StringBuffer sql = null;
            // Moving up: the rows from insertAt up to the block shift by the block size, then the
            // moved rules take insertAt onward in ruleIds order. Example: for rules at 5 and 6
            // with insertAt 2, rows 2, 3 and 4 become 4, 5 and 6, and the moved rules become 2 and
            // 3.
            if (insertAt < firstRule.getValue()) {
                sql = new StringBuffer();
                sql.append("UPDATE ProcessingRule ");
                sql.append("SET RuleIndex = RuleIndex + ?");
                sql.append(" WHERE RuleIndex >= ?");
                sql.append(" AND RuleIndex < ?");

                localStmt = conn.prepareStatement(sql.toString());
                localStmt.setInt(1, ruleIds.length);
                localStmt.setInt(2, insertAt);
                localStmt.setInt(3, firstRule.getValue());
                localStmt.executeUpdate();
                
                pstmt = SQLStatements.prepareStatement(conn, "rr.update.index.forMove");
                // New indexes follow the caller's ruleIds order, not the map order.
                for (int i = 0, j = insertAt; i< ruleIds.length; i++, j++) {
                    pstmt.setInt(1, j);
                    SQLWrappers.setCharString(pstmt, 2, ruleIds[i]);
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
            } else {
                // Moving down: insertAt is past the block end, since lockRulesForMove rejects
                // anything up to the end. The rows between the block end and insertAt shift back
                // by the block size, and the moved rules end just before insertAt. Example: for
                // rules at 2 and 3 with insertAt 7, rows 4, 5 and 6 become 2, 3 and 4, and the
                // moved rules become 5 and 6.
                sql = new StringBuffer();
                sql.append("UPDATE ProcessingRule ");
                sql.append("SET RuleIndex = RuleIndex - ?");
                sql.append(" WHERE RuleIndex >= ?");
                sql.append(" AND RuleIndex < ?");

                localStmt = conn.prepareStatement(sql.toString());
                localStmt.setInt(1, ruleIds.length);
                localStmt.setInt(2, firstRule.getValue()+ ruleIds.length);
                localStmt.setInt(3, insertAt);
                localStmt.executeUpdate();

                pstmt = SQLStatements.prepareStatement(conn, "rr.update.index.forMove");
                for (int i = 0, j = insertAt-ruleIds.length; i< ruleIds.length; i++, j++) {
                    pstmt.setInt(1, j);
                    SQLWrappers.setCharString(pstmt, 2, ruleIds[i]);
                    pstmt.addBatch();
                }
                pstmt.executeBatch();
            }
            newChangeId = Counter.next();
            listModified(conn, newChangeId, getUser(), getSessionId());
            // ok is set only after the commit, so a failed commit is still followed by the
            // rollback in finally.
            conn.commit();
            ok = true;
        } catch (final SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLWrappers.close(localStmt);
            SQLStatements.releaseStatement(pstmt);
            if(!ok) {
                SQLWrappers.rollback(conn);
            }
            SQLWrappers.setAutoCommit(conn, true);
            if (isolation_level != -1) {
                conn.setTransactionIsolation(isolation_level);
            }
            Datastore.releaseConnection(conn);
        }

        return newChangeId;
    }

    /**
     * Gets a RoutingRuleMetaDataList.
     *
     * @return IData with the RoutingRuleMetaDataList
     * @throws java.sql.SQLException
     *             if there is an error reading the rules
     * @throws com.wm.app.tn.route.RoutingException
     *             if there is an error reloading the rules
     */
    public static IData getMetaDataList() throws SQLException, RoutingException {
        // The store is reloaded only when the database change ID differs from the cached one. The
        // change ID returned is the one read before the reload.
        String changeId = getChangeId();

        if (changeId != null && !changeId.equals(LAST_CHANGE_ID)) {
            RoutingRuleStore.load();
        }

        IData out = IDataFactory.create(2);
        ValuesEmulator.put(out, "metaDataList", new RoutingRuleMetaDataList(RoutingRuleStore.getList()));
        ValuesEmulator.put(out, "lastChangeId", changeId);

        return out;
    }

    /**
     * Gets the Metadata list for Processing rules.
     *
     * @param refresh
     *            true if the list is to be refreshed and false otherwise
     * @return IData with the RoutingRuleMetaDataList
     * @throws java.sql.SQLException
     *             if there is an error reading the rules
     * @throws com.wm.app.tn.route.RoutingException
     *             if there is an error reloading the rules
     */
    public static IData getMetaDataList(boolean refresh) throws SQLException, RoutingException {
        String changeId = getChangeId();
        if (refresh) {
            // refresh forces a reload even when the change IDs match.
            RoutingRuleStore.load();
            IData out = IDataFactory.create(2);
            ValuesEmulator.put(out, "metaDataList", new RoutingRuleMetaDataList(RoutingRuleStore.getList()));
            ValuesEmulator.put(out, "lastChangeId", changeId);
            return out;
        } else {
            return getMetaDataList();
        }
    }

    /**
     * Saves all rules to the database. Replaces those that are already there.
     *
     * @param sched
     *            the list of rules
     * @return number of rules saved
     * @throws java.sql.SQLException
     *             if thrown by JDBC
     * @throws java.io.IOException
     *             if there are errors writing the rules
     */
    public static int saveAll(RoutingRuleList sched) throws SQLException, IOException {
        // Replaces the whole table in one transaction: every row is deleted, then all rules are
        // reinserted with indexes 0 to n-1 taken from list position. Each rule's own index is
        // ignored.
        Connection conn = null;
        PreparedStatement stmt = null;
        int count = 0;
        boolean done = false;
        try {
            // Populate the Names
            for (int i = 0; i < sched.size(); i++) {
                RoutingRule r = sched.elementAt(i);
                populateNames(r);
            }

            conn = Datastore.getConnection();
            conn.setAutoCommit(false);

            stmt = SQLStatements.prepareStatement(conn, "rr.delete.all");
            stmt.executeUpdate();
            SQLStatements.releaseStatement(stmt);

            stmt = SQLStatements.prepareStatement(conn, "rr.insert");

            String changeId = Counter.next();
            String user = getUser();
            String sessionId = getSessionId();

            // Now replace them in the database.
            for (int i = 0; i < sched.size(); i++) {
                RoutingRule r = sched.elementAt(i);
                SystemLog2.log(6, 0, 2046, new String[] { Integer.toString(i), r.getName() });
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, r.getID());
                // List position becomes the index; for example, the third rule gets 2.
                stmt.setInt(2, i);
                SQLWrappers.setChoppedString(stmt, 3, r.getName(), "ProcessingRule.RuleName", (short) 2);
                SQLWrappers.setChoppedString(stmt, 4, r.getDescription(), "ProcessingRule.RuleDescription", (short) 1);
                SQLWrappers.setBinaryStream(stmt, 5, ruleToBytes(r));
                SQLWrappers.setNow(stmt, 6);
                SQLWrappers.setBoolean(stmt, 7, r.isDisabled());
                SQLWrappers.setCharString(stmt, 8, r.getLastChangeID() == null ? changeId : r.getLastChangeID());
                SQLWrappers.setChoppedString(stmt, 9, r.getLastChangeUser() == null ? user : r.getLastChangeUser(), "ProcessingRule.LastChangeUser");
                SQLWrappers.setChoppedString(stmt, 10, r.getLastChangeSession() == null ? sessionId : r.getLastChangeSession(), "ProcessiongRule.LastChangeSession");

                count += stmt.executeUpdate();
                // The in-memory rule gets the same index once its row is written.
                r.setIndex(i);

                sched.set(i, r);
            }

            // Every rule without its own stamp shares this one change ID with the list.
            listModified(conn, changeId, getUser(), getSessionId());
            conn.commit();
            done = true;
            LAST_CHANGE_ID = changeId;

            ActivityLogEntry a = new ActivityLogEntry(2, "General", SystemLog2.serverFormat(0, 2003), SystemLog2.serverFormat(0, 2087, Integer.valueOf(sched.size())));
            // Written after the commit, on the same connection, while autocommit is still off.
            // Under JDBC, switching autocommit back to true in finally commits this entry.
            EventOperations.log(conn, a);

        } catch (SQLException sqlex) {
            SQLWrappers.rollback(conn);
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLStatements.releaseStatement(stmt);
            if (conn != null) {
                if (!done) {
                    SQLWrappers.rollback(conn);
                }
                conn.setAutoCommit(true);
                Datastore.releaseConnection(conn);
            }
        }

        return count;
    }

    /**
     * Gets the last index value of the rule, and returns it.
     *
     * @return index value
     * @throws java.sql.SQLException
     *             if thrown by JDBC
     * @throws java.io.IOException
     *             if there are errors reading the rules
     */
    public static int getMaxRuleIndex() throws SQLException, IOException {
        // Uses a connection of its own, with no transaction.
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return getMaxRuleIndex(conn);
        } catch (final SQLException sqlex) {
            SQLWrappers.rollback(conn);
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (conn != null) {
                Datastore.releaseConnection(conn);
            }
        }
    }

    /**
     * Returns the last index value of the rule.
     *
     * @param conn
     *            an open database connection
     * @return index value, or -1 if none was found
     * @throws java.sql.SQLException
     *             if thrown by JDBC
     */
    private static int getMaxRuleIndex(Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet set = null;
        // Stays -1 when the query returns no row.
        int maxIndex = -1;

        try {
            stmt = SQLStatements.prepareStatement(conn, "rr.getRuleIndex");
            set = stmt.executeQuery();
            if (set.next()) {
                maxIndex = set.getInt(1);
            }
        } finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
        }
        return maxIndex;
    }

    /**
     * Returns a vector of RoutingRules from the database.
     *
     * @return an IS list of rules
     * @throws java.sql.SQLException
     *             if thrown by JDBC
     * @throws java.io.IOException
     *             if there are errors reading the rules
     */
    public static RoutingRuleList loadAll() throws SQLException, IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        RoutingRuleList sched = null;

        try {
            conn = Datastore.getConnection();
            sched = new RoutingRuleList();
            // The cached ID is read on the same connection, before the rules themselves.
            LAST_CHANGE_ID = getChangeId(conn);

            stmt = SQLStatements.prepareStatement(conn, "rr.select.all");

            set = stmt.executeQuery();
            RoutingRule r;
            for (int i = 0; set.next(); i++) {
                byte[] data = set.getBytes(1);
                // Column values then override the same fields decoded from the blob, so the row is
                // the source for ID, index, name, flags and change stamps.
                r = (RoutingRule) bytesToRule(data);

                // Repopulate critical columns from DB
                r.setID(set.getString(2));
                r.setIndex(set.getInt(3));

                // Repopulate flags and descriptions
                r.setName(set.getString(4));
                r.setDescription(set.getString(5));
                r.setDisabled(SQLWrappers.getBoolean(set, 6));
                r.setLastModifiedTime(SQLWrappers.getTimestamp(set, 7));
                r.setLastChangeID(set.getString(8));
                r.setLastChangeUser(set.getString(9));
                r.setLastChangeSession(set.getString(10));

                SystemLog2.log(6, 0, 2046, new String[] { Integer.toString(i), r.getName() });
                sched.addElement(r);
            }
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

        // Populate all the Names
        if (sched != null) {
            // Name lookup runs only after the connection has been released.
            for (RoutingRule rule : sched.list()) {
                populateNames(rule);
            }
        }

        return sched;
    }

    /**
     * Method returns all the route rules names
     *
     * @param ruleName
     *            The name to be searched for
     * @return A route rule list
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     */
    public static RoutingRuleList simpleRuleNameSearch(String ruleName) throws SQLException, IOException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        RoutingRuleList sched = null;

        try {
            conn = Datastore.getConnection();
            sched = new RoutingRuleList();
            StringBuffer sql = new StringBuffer("Select RuleID, RuleName FROM ProcessingRule ");                  
            // A null or blank name, or "*", skips the WHERE clause, so all rules are returned.
            if (ruleName != null && ruleName.trim().length() > 0  && !ruleName.trim().equalsIgnoreCase("*")) {            	
            	sql.append(" WHERE ");
                String[] str = new String[1];
                str[0] = "RuleName";
                String whereClause = GenericSearchParser.getGenericSearchSQL(ruleName, str);
                sql.append(whereClause);
            }
            
            sql.append(" ORDER BY RuleName");
            stmt = conn.prepareStatement(sql.toString());
            
            set = stmt.executeQuery();

            while (set.next()) {
                 // Only the ID and name are filled in.
                 RoutingRule r = new RoutingRule();
                // Repopulate critical columns from DB
                r.setID(set.getString(1));
                r.setName(set.getString(2));
                sched.addElement(r);
            }
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }

        return sched;
    }

    /**
     * Encode a routing rule.
     *
     * @param r
     *            a reference to the routing rule
     * @return a byte array containing the rule
     * @throws java.io.IOException
     *             if there is an error coding the rule
     */
    protected static byte[] ruleToBytes(RoutingRule r) throws IOException {
        // CODER, BYTES_OUT and DUMMY_IDATA are shared by all threads, and may only be touched
        // inside a block synchronized on CODER.
        SystemLog2.log(9, 0, 2092, r.getName());

        byte[] bs;
        synchronized (CODER) {
            BYTES_OUT.reset();
            ValuesEmulator.put(DUMMY_IDATA, "rule", r);
            CODER.encode(BYTES_OUT, DUMMY_IDATA);
            // toByteArray copies the buffer, so the result stays valid after the next reset.
            bs = BYTES_OUT.toByteArray();
        }

        return bs;
    }

    /**
     * Decode a routing rule.
     *
     * @param data
     *            the encoded rule
     * @return the decoded rule
     * @throws java.io.IOException
     *             if there is an error coding the rule
     */
    protected static Object bytesToRule(byte[] data) throws IOException {
        // data must not be null, since its length is logged first.
        SystemLog2.log(9, 0, 2076, Integer.toString(data.length));
        
        Object o;
        // The coder is shared with ruleToBytes, so decoding takes the same lock.
        synchronized (CODER) {
            ByteArrayInputStream bytes_in = new ByteArrayInputStream(data);
            IData d = CODER.decode(bytes_in);
            // Returns whatever is stored under "rule", as an Object; callers cast it.
            o = ValuesEmulator.get(d, "rule");
        }
        
        return o;
    }

    /**
     * Returns true if the cached change ID matches the current change ID.
     * Appends the last change user to changeUser if it does not match.
     *
     * @param changeUser
     *            a buffer for receiving the current change user
     * @return true if the cached change ID matches the current change ID
     * @throws java.sql.SQLException
     *             if there is a problem reading from the database
     */
    public static boolean isListCurrent(StringBuffer changeUser) throws SQLException {
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            // Compares the cached LAST_CHANGE_ID, not an ID supplied by the caller.
            return isListCurrent(conn, LAST_CHANGE_ID, changeUser);
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Gets the lastModificationId and lastChangeUser from the list modification table.
     *
     * @param conn
     *            an open database connection
     * @param changeId
     *            the caller's changeId value
     * @param changeUser
     *            a buffer for receiving the current change user
     * @return true if the last change ID matches the changeId value
     * @throws java.sql.SQLException
     *             if there is a problem reading from the database
     */
    private static boolean isListCurrent(Connection conn, String changeId, StringBuffer changeUser) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = SQLStatements.prepareStatement(conn, "rr.isListCurrent");
            rs = stmt.executeQuery();

            if (!rs.next()) {
                // There is no change information stored in the database. This is ok.
                return true;
            }

            // changeId must not be null here.
            if (changeId.equals(rs.getString(1))) {
                return true;

            } else {
                // The user is appended only on a mismatch. The buffer is appended to, never
                // cleared.
                changeUser.append(rs.getString(2));
                return false;
            }
        } finally {
            SQLWrappers.close(rs);
            SQLStatements.releaseStatement(stmt);
        }
    }

    /**
     * Update the list modification table with changeId.
     *
     * @param conn
     *            an open database connection
     * @param changeId
     *            the caller's changeId value
     * @param changeUser
     *            the caller's change user
     * @param changeSession
     *            the caller's session ID
     * @throws java.sql.SQLException
     *             if there is a problem writing to the database
     */
    public static void listModified(Connection conn, String changeId, String changeUser, String changeSession) throws SQLException {
        // Does not commit. Every caller in this class runs it inside its own transaction, so the
        // list change ID moves together with the rule changes.
        PreparedStatement pstmt = null;

        try {
            pstmt = SQLStatements.prepareStatement(conn, "rr.mod.update");
            SQLWrappers.setCharString(pstmt, 1, changeId);
            SQLWrappers.setChoppedString(pstmt, 2, changeUser, "ProcessingRule.LastChangeUser");
            SQLWrappers.setChoppedString(pstmt, 3, changeSession, "ProcessiongRule.LastChangeSession");
            pstmt.executeUpdate();
        } finally {
            SQLStatements.releaseStatement(pstmt);
        }
    }

    /**
     * Returns the ID of the last modification to the routing rule list.
     *
     * @return the ID of the last modification, if successful
     * @throws com.wm.app.tn.route.RoutingException
     *             if there is an error reloading the rules
     * @throws java.sql.SQLException
     *             if there are JDBC errors
     */
    public static String getLastChangeId() throws RoutingException, SQLException {
        // Returns the cached value, checked after any reload.
        String changeId = getChangeId();

        if (changeId != null && !changeId.equals(LAST_CHANGE_ID)) {
            RoutingRuleStore.load();
        }

        return LAST_CHANGE_ID;
    }

    /**
     * Returns the name of the current user associated with the session.
     *
     * @return current user name, or null if there is none
     */
    public static String getUser() {
        User user = InvokeState.getCurrentUser();
        if (user != null) {
            return user.getName();
        }

        return null;
    }

    /**
     * Returns the current session ID associated with the session.
     *
     * @return current session ID
     */
    public static String getSessionId() {
        Session session = InvokeState.getCurrentSession();
        if (session != null) {
            return session.getSessionID();
        }

        return null;
    }

    /**
     * Returns last change ID from the RRList modification table.
     *
     * @return changeId
     * @throws java.sql.SQLException
     *             if there is a problem reading from the database
     */
    private static String getChangeId() throws SQLException {
        Connection conn = null;
        
        try {
            conn = Datastore.getConnection();
            return getChangeId(conn);
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns last change ID from the RRList modification table.
     *
     * @param conn
     *            an open database connection
     * @return changeId
     * @throws java.sql.SQLException
     *             if there is a problem reading from the database
     */
    private static String getChangeId(Connection conn) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        String changeId = null;
        
        try {
            // The same text is reused for the re-read below.
            String sql = "SELECT LastChangeID FROM ProcessingRuleModification";
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

            if (!rs.next()) {
                // There is no change information stored in the database.
                // Add a new record and let the normal processing path take its course.
                SystemLog2.logWarning("No record found for rule modification change ID. Adding a new record.");
                try {
                    changeId = Counter.next();
                    insertRuleModification(conn, changeId, getUser(), getSessionId());
                } catch (SQLIntegrityConstraintViolationException e) {
                    SystemLog2.logWarning("Error adding an entry for rule modification change ID - " + changeId + ". Error - " + e.getLocalizedMessage());
                    SystemLog2.logWarning(e);
                    // Another row may have been inserted meanwhile;
                    // reraise only if no row is available in the table
                    SQLWrappers.close(rs);
                    // The result set and statement are closed, and a new statement is made for the
                    // second read.
                    SQLWrappers.close(stmt);
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(sql);
                    if (!rs.next()) {
                        throw e;
                    }
                    changeId = rs.getString(1);
                }
            } else {
                changeId = rs.getString(1);
            }
        } finally {
            SQLWrappers.close(rs);
            SQLWrappers.close(stmt);
        }

        return changeId;
    }
    
    
    /**
     * Insert a row in rule modification table
     * @param conn
     *            an open database connection
     * @param changeId
     *            ID to insert
     * @param changeUser
     *            the user who last changed the rule modification
     * @param changeSession
     *           session in which rule was last changed
     * @return true if exactly one row was inserted
     * @throws java.sql.SQLException
     *             if there is a problem writing to the database
     */
    private static boolean insertRuleModification(Connection conn, String changeId, String changeUser, String changeSession) throws SQLException {
        PreparedStatement pstmt = null;
        boolean ok = false;

        try {
            SystemLog2.logInfo("Inserting a record for Rule modification change ID - " + changeId);
            pstmt = SQLStatements.prepareStatement(conn, "rr.mod.insert");

            SQLWrappers.setCharString(pstmt, 1, changeId);
            SQLWrappers.setChoppedString(pstmt, 2, changeUser, "ProcessingRule.LastChangeUser");
            SQLWrappers.setChoppedString(pstmt, 3, changeSession, "ProcessiongRule.LastChangeSession");

            ok = pstmt.executeUpdate() == 1;

            // In manual-commit mode the insert is committed at once, together with any work
            // already pending on that connection.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } finally {
            SQLStatements.releaseStatement(pstmt);
        }

        return ok;
    }

    /**
     * Return list of rules that match the query parameters of the criteria passed
     * @throws IOException 
     * @throws SQLException 
    */
    public static LinkedList<String> queryByName(String name) throws SQLException, IOException {
        // The connection is taken outside the try, so if getConnection throws there is nothing to
        // release.
        Connection conn = Datastore.getConnection();

        try {
            return queryByName(conn, name);
        } catch (SQLException sqlex) {
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            Datastore.releaseConnection(conn);
        }
    }

    /**
     * Returns a list of rule ids that match the query criteria
     * @param conn  an open database connection
     * @param name  name criteria
     * @return LinkedList<String>
     * @throws SQLException
     * @throws IOException
     */
    public static LinkedList<String> queryByName(Connection conn, String name) throws SQLException, IOException {
        LinkedList<String> rules = new LinkedList<String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            SystemLog2.log(8, "Querying Processing Rule with name criteria");

            String[] dlsRules = null;
            // Get dls rules for this user.
            boolean allowAll = false;
            // When true, dlsRules lists the rules that are allowed; when false, it lists the rules
            // that are excluded.
            boolean includeProcOption = true;

            // Privileged users, or all rules enabled, may search all the rules.
            if (!(RoleBasedAccess.isPrivilagedUser() || RoleBasedAccess.isAllowAllProcRulesEnabled())) {
                // If the roles have no include list, the exclude list is used, and every rule not
                // in it passes.
                dlsRules = DLSOperations.getProcRulesWithExcludeOption(RoleBasedAccess.getRoles(), false);
                if (dlsRules == null) {
                    includeProcOption = false;
                    dlsRules = DLSOperations.getProcRulesWithExcludeOption(RoleBasedAccess.getRoles(), true);
                }
            } else {
                allowAll = true;
            }

            // Append the name criteria and the order by clause
            StringBuffer sql = new StringBuffer(SQLStatements.getSql("rr.select.query"));
            String[] str = new String[1];
            str[0] = "RuleName";
            String whereClause = GenericSearchParser.getGenericSearchSQL(name, str);
            sql.append(whereClause == null ? "(1 = 1)" : whereClause);
            sql.append(" ORDER BY RuleIndex ASC");

            // Results stay in index order.
            stmt = conn.prepareStatement(sql.toString());
            rs = stmt.executeQuery();

            while (rs.next()) {
                String id = rs.getString(1);
                if (!allowAll) {
                    if (includeProcOption) {
                        // The comparison ignores case.
                        if (containsValue(id, dlsRules)) {
                            rules.add(id);
                        }
                    } else {
                        if (!containsValue(id, dlsRules)) {
                            rules.add(id);
                        }
                    }
                } else
                    rules.add(id);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            SQLStatements.releaseStatement(stmt);
        }
        return rules;
    }

    /**
     * Returns true if id is in the list of ids, ignoring case
     *
     * @param id
     * @param ids
     * @return true if id is found
     */
    public static boolean containsValue(String id, String[] ids) {
        // A null id, or null or empty ids, gives false.
        boolean contains = false;
        if (!(id == null || ids == null || ids.length <= 0)) {
            for (int i = 0; i < ids.length; i++) {
                if (id.equalsIgnoreCase(ids[i])) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    /**
     * Populate the names for Sender, Receiver and MessageType.
     *
     * @param r
     */
    public static void populateNames(RoutingRule r) {

        // Populate the Sender Names
        String[] sender = r.getSender();
        // The display name arrays run parallel to the ID arrays. An entry stays null when the
        // lookup fails or finds nothing, and a null or empty ID array clears the names.
        ProfileSummary sum = null;
        if (sender != null && sender.length > 0) {
            String[] senderName = new String[sender.length];
            for (int i = 0; i < sender.length; i++) {
                sum = null;
                try {
                    sum = ProfileStore.getProfileSummary(sender[i]);
                } catch (ProfileStoreException e) {
                    // ignore and continue
                }
                if (sum != null) {
                    senderName[i] = sum.getDisplayName();
                }
            }

            r.setSenderDisplayName(senderName);
        } else {
            r.setSenderDisplayName(null);
        }

        // Populate the Receiver Names
        String[] receiver = r.getReceiver();
        if (receiver != null && receiver.length > 0) {
            String[] receiverName = new String[receiver.length];
            for (int i = 0; i < receiver.length; i++) {
                sum = null;
                try {
                    sum = ProfileStore.getProfileSummary(receiver[i]);
                } catch (ProfileStoreException e) {
                    // ignore and continue
                }
                if (sum != null) {
                    receiverName[i] = sum.getDisplayName();
                }
            }

            r.setReceiverDisplayName(receiverName);
        } else {
            r.setReceiverDisplayName(null);
        }

        // Populate the messageType name
        String[] typeId = r.getMessageType();
        if (typeId != null && typeId.length > 0) {
            String[] typeName = new String[typeId.length];
            BizDocType type = null;
            for (int i = 0; i < typeId.length; i++) {
                try {
                    // Any exception from the lookup leaves that name null.
                    type = BizDocTypeStore.get(typeId[i]);
                    if (type != null) {
                        typeName[i] = type.getName();
                    }
                } catch (Exception e) {
                    // ignore and continue
                }
            }
            r.setMessageTypeName(typeName);
        } else {
            r.setMessageTypeName(null);
        }
    }
}
