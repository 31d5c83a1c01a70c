package com.wm.app.tn.db;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.data.ContentActivityLog;
import com.wm.app.tn.doc.BizDocActivityLog;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.B2BCloud;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/************************************************************
* class EventOperations
* Description: The EventOperations class provides functionality for
* 1. Inserting entries into the ActivityLog table in the database specified by the connection.
* 2. Inserting entries into the ActivityLog table in the database where the connection is established.
* 3. Query a set of activity log
* 4. Delete activity log entries from the table based on a given criterion.
************************************************************/
public class EventOperations {

    /**
     * Global switch read by both insert paths, shared by every caller; defaults to true.
     */
    public static boolean dbLogging = true;

   /**
    * Turns database logging of activity log entries on or off.
    * @param state
    * boolean, 	true - activity log entries are written to the database (the default).
    * 			 	false - activity log entries are not written to the database.
    */
  public static void setDbLogging(boolean state){
      dbLogging = state;
  }
  
  /**
     * Returns the name of the user of the current invoke state.
     * @return the user name, or null if there is no current user
     */
    public static String getB2BUser() {
        // Any exception raised while resolving the current user yields null instead of failing the
        // log write.
        try {
            User u = InvokeState.getCurrentUser();
            return (u == null) ? null : u.getName();
        } 
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the partner id; the partner is not resolved, so this is always null.
     * @param conn 
     * @return   null 
     */
    public static String getPartner(Connection conn) {
        return null;
    }
    
    /**
     * Inserts the entries of a List into the ActivityLog table on the database specified in the connection, as one batch. 
     * @param conn 
     * @param activityLogs 
     * @throws SQLException 
     * @return  the update counts of the batch 
     */
    @B2BCloud
    public static List<Integer> logContentActivityLog(Connection conn, List<ContentActivityLog> activityLogs) throws SQLException{
        // Only the first entry's type is checked against the database log level; if it is above
        // the level, the whole batch is skipped and a single 0 is returned, whatever the types of
        // the later entries.
        if(activityLogs != null && activityLogs.size() >0 && SystemLog2.getDBLogLevel() < activityLogs.get(0).getEntryType()){
            return Arrays.asList(0);
        }
        if(!dbLogging)
            return Arrays.asList(0);
        
        PreparedStatement stmt = null;
        
        try {
        	
        	// This condition reduces to archive mode without retransmission: archive on and
        	// retransmission off uses the archive batch insert, and every other case uses the
        	// normal batch insert.
        	if(Config.isMWSArchiveQuery() && !(Config.isMWSArchiveQuery() && Config.isRetransaction()))
        		stmt = SQLStatements.prepareStatement(conn, "event.archiveinsert.batch");
        	else
        		stmt = SQLStatements.prepareStatement(conn, "event.insert.batch");

            // Add each entry of the list to the batch
            for (ContentActivityLog e : activityLogs) {
                
                String brief=e.getBriefMessage();
                
                SystemLog2.log(8,brief);
                
                String p_id = e.getRelatedPartnerId();
                
                //When retransmitting in archive mode, take a missing related doc id from the session.
                if(Config.isMWSArchiveQuery() && Config.isRetransaction()){
                	// This changes the caller's entry object, so the session doc id stays on the
                	// entry after the call returns.
                	if(e.getRelatedDocId() == null && Config.getRelatedDocIdFromSession() != null)
                		e.setRelatedDocId(Config.getRelatedDocIdFromSession());
                }
                
                SQLWrappers.setTimestamp(stmt, 1, e.getEntryTimestamp());
                stmt.setInt(2, e.getEntryType());
                SQLWrappers.setChoppedString(stmt, 3, e.getEntryClass(), "ActivityLog.EntryClass");
                SQLWrappers.setChoppedString(stmt, 4, brief, "ActivityLog.BriefMessage");
                SQLWrappers.setChoppedString(stmt, 5, e.getFullMessage(), "ActivityLog.FullMessage");
                SQLWrappers.setCharString(stmt, 6, e.getRelatedDocId());
                SQLWrappers.setCharString(stmt, 7, p_id);
                
                String uid = e.getRelatedInstanceId();               
                SQLWrappers.setChoppedString(stmt, 8, uid, "ActivityLog.RelatedInstanceID");                
                SQLWrappers.setChoppedString(stmt, 9, e.getRelatedStepId(), "ActivityLog.RelatedStepID");
                
                String user = e.getB2BUser();
                if(user == null) user = getB2BUser();
                SQLWrappers.setChoppedString(stmt, 10, user, "ActivityLog.B2BUser");
                
                // In the batch path the row id comes from the entry itself, unlike the
                // single-entry path, which takes the id from Counter.
                SQLWrappers.setCharString(stmt, 11, e.getActivityLogID());
                SQLWrappers.setCharString(stmt, 12, e.getRelatedDocTypeID());
                SQLWrappers.setCharString(stmt, 13, e.getRelatedRuleID());
                stmt.addBatch();
                
            }
            
            int[] resultArray = stmt.executeBatch();
            
            // Holds one update count per entry, in the same order as the input list.
            return IntStream.of(resultArray).boxed().collect(Collectors.toList());

            
        } catch (SQLException s) {
            String user = getB2BUser();
            if (user != null)
                SystemLog2.log(6, 0, 2032, user);
            
            throw s;
        }
        finally{
            // The statement is released whether the batch succeeds or throws.
            SQLStatements.releaseStatement(stmt);
        }   
        
    }

            
    /**
    * Attempts to log an activity. The activity is logged in the database of a newly obtained connection.
    * @param e 	A populated ActivityLogEntry.
    * @return The update count of the insert, or 0 if the entry was not logged or the insert failed
    * (the error is logged).
    */
    public static int log(ActivityLogEntry e) {
        // The level is checked before a connection is taken, so filtered entries never touch the
        // datastore.
        if(SystemLog2.getDBLogLevel() < e.getEntryType())
    	    return 0;
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            return log(conn, e);
        } 
        catch (SQLException s) {
            SystemLog2.logWarning(0, 2005);
            SystemLog2.logWarning(s);
            SystemLog2.log(6, 0, 2109);
            // The connection returned by handleSQLException is the one released in the finally
            // block.
            conn = Datastore.handleSQLException(conn, s);
            // Failures are logged and turned into 0, so callers of this overload cannot tell a
            // failed insert from a filtered entry.
            return 0;
        }
        finally{
            Datastore.releaseConnection(conn);
        }
    }

    /**
    * Attempts to log an activity to the database specified by the connection.
    * @param conn A valid JDBC connection.
    * @param e 	A populated ActivityLogEntry.
    * @return The update count of the insert, or 0 if the entry was not logged.  If the insert fails,
    * then an SQLException is thrown.
    * @throws SQLException
    */
    public static int log(Connection conn, ActivityLogEntry e) throws SQLException {
       // A new id is drawn before any filtering, so the counter moves on even when the entry is
       // not written.
       String id = Counter.next();
       return log(conn,e,id);
    }
    
    /**
    * Attempts to log an activity with the given id to the database specified by the connection.
    * @param conn A valid JDBC connection.
    * @param e 	A populated ActivityLogEntry.
    * @param id The id of the new entry.
    * @return The update count of the insert, or 0 if the entry was not logged.  If the insert fails,
    * then an SQLException is thrown.
    * @throws SQLException
    */

    private static int log(Connection conn, ActivityLogEntry e, String id) throws SQLException {
 
       // The filters run in a fixed order: log level, then the global switch, then excluded
       // classes. Each one returns 0 without touching the connection.
       if(SystemLog2.getDBLogLevel() < e.getEntryType()){
            return 0;    
        }
        if(!dbLogging)
            return 0;
        
        // Entries of type 0 are written even if their class is in EXCLUDED_CLASSES; every other
        // type is dropped for an excluded class.
        if(((e.getEntryType()!=0) && SystemLog2.EXCLUDED_CLASSES.contains(e.getEntryClass()))){
            return 0;
        }
        PreparedStatement stmt = null;
        
        try {
        	String brief = e.getBriefMessage();
            SystemLog2.log(8, brief);
            String p_id = e.getRelatedPartnerId();
            
            //When retransmitting in archive mode, take a missing related doc id from the session.
            if(Config.isMWSArchiveQuery() && Config.isRetransaction()){
            	if(e.getRelatedDocId() == null && Config.getRelatedDocIdFromSession() != null)
            		e.setRelatedDocId(Config.getRelatedDocIdFromSession());
            }
        
        	//In archive mode without retransmission, use the archive insert statement.
        	if(Config.isMWSArchiveQuery() && !(Config.isMWSArchiveQuery() && Config.isRetransaction()))
        		stmt = SQLStatements.prepareStatement(conn, "event.archiveinsert");
        	else
        		stmt = SQLStatements.prepareStatement(conn, "event.insert");
            
            
            // Clears any values left from an earlier binding, so none of them carries over into
            // this insert.
            stmt.clearParameters();
            // Parameters 1 to 13 must keep the column order of the insert statement, and the batch
            // path binds them the same way.
            SQLWrappers.setTimestamp(stmt, 1, e.getEntryTimestamp());
            stmt.setInt(2, e.getEntryType());
            SQLWrappers.setChoppedString(stmt, 3, e.getEntryClass(), "ActivityLog.EntryClass");
            SQLWrappers.setChoppedString(stmt, 4, brief, "ActivityLog.BriefMessage");
            SQLWrappers.setChoppedString(stmt, 5, e.getFullMessage(), "ActivityLog.FullMessage");
            SQLWrappers.setCharString(stmt, 6, e.getRelatedDocId());
            SQLWrappers.setCharString(stmt, 7, p_id);
            String uid = e.getRelatedInstanceId();               
            SQLWrappers.setChoppedString(stmt, 8, uid, "ActivityLog.RelatedInstanceID");                
            SQLWrappers.setChoppedString(stmt, 9, e.getRelatedStepId(), "ActivityLog.RelatedStepID");
            String user = e.getB2BUser();
            // If the entry has no user, the user of the current invoke state is used, and that may
            // also be null.
            if(user == null) user = getB2BUser();
            SQLWrappers.setChoppedString(stmt, 10, user, "ActivityLog.B2BUser");
            SQLWrappers.setCharString(stmt, 11, id);
            SQLWrappers.setCharString(stmt, 12, e.getRelatedDocTypeID());
            SQLWrappers.setCharString(stmt, 13, e.getRelatedRuleID());
            return stmt.executeUpdate();
        } 
        catch (SQLException s) {
            String user = getB2BUser();
            if (user != null)
                SystemLog2.log(6, 0, 2032, user);

            // The failing entry's key fields are written to the server log before the exception is
            // passed on to the caller.
            SystemLog2.log(6, 0, 2098, e.getBriefMessage());
            SystemLog2.log(6, 0, 2075, e.getFullMessage());
            SystemLog2.log(6, 0, 2118, e.getRelatedDocId());
            SystemLog2.log(6, 0, 2084, e.getRelatedPartnerId());
            throw s;
        }
        finally{
            SQLStatements.releaseStatement(stmt);
        }
        
    }

    /** <p> Executes a query for activity log entries, a row is returned for each entry matching the query criteria.</p>
     *   @param query the query to run.
     *   @param pageSize 
     *   @param maxR maximum number of rows
     *   @param qryT the SqlQueryTimeout value queried in this execution.
     *   @param threshold
     *   @param queryId
     *   @throws SQLException
     *   @throws IOException
     *   @throws ServiceException
     *   @return the query result
     */
    public static IData query(EventQuery query, int pageSize, int maxR, int qryT, int threshold, String queryId) throws SQLException, IOException, ServiceException{
        // The SQL text is built here only for the log; RunQuery is given the query object and its
        // visible columns.
        String sql = query.toSql();
        SystemLog2.log(8, 0, 2115);
        SystemLog2.log(9, 0, 2097, sql);
        return QueryResult.RunQuery(query, query.getVisibleColumns(), pageSize, maxR, qryT, threshold,queryId);
    }
    
   /** <p> Attempts to log an activity to the database specified by the connection.</p>.
    *  @param conn
    *  @param entry
    *  @throws SQLException
    *  @return The id of the just-inserted row, or null if nothing was inserted.
    */
    @B2BCloud
	public static String logToB2B(Connection conn, ActivityLogEntry entry) throws SQLException {
		// The id is drawn here so it can be returned to the caller; a 0 update count, for example
		// from a filtered entry, gives null.
		String id = Counter.next();		
		int updateCount = log(conn, entry, id);
		if (updateCount != 0) {
			return id;
		}		
		else {
			return null;
		}
	}
    
   /**
    * <p> Execute a delete statement based on the query. </p>
    * @param query 
    * @return the number of deleted rows
    * @throws SQLException 
    */
   public static int delete(EventQuery query) throws SQLException {
	   Connection conn = null;
	   try {
		   conn = Datastore.getConnection();
		   return delete(query, conn);
	   } catch (SQLException sqlex) {
		   // The exception is still rethrown after handleSQLException; the connection it returns
		   // is released in finally.
		   conn = Datastore.handleSQLException(conn, sqlex);
		   throw sqlex;
	   } finally {
		   Datastore.releaseConnection(conn);
	   }
   }

   /**
    * <p> Execute a delete statement based on the query. </p>
    * @param query 
    * @param connection
    * @return the number of deleted rows
    * @throws SQLException 
    */

   public static int delete(EventQuery query, Connection connection) throws SQLException {

       // The SQL comes as text from the query object and runs on a plain Statement, with no bound
       // parameters.
       Statement stmt = null;

       try {
           stmt = connection.createStatement();
           String sql = query.toDeletingSql();
           SystemLog2.log(6, 0, 2108);
           SystemLog2.log(9, 0, 2097, sql);
           return stmt.executeUpdate(sql);
       } catch (SQLException sqlex) {
           SystemLog2.logError(0, 2097, sqlex.getLocalizedMessage());
           throw sqlex;
       } finally {
           // Only the statement is closed here; the connection belongs to the caller.
           SQLWrappers.close(stmt);
       }
   } 
   
  /**
    * <p> Checks whether any activity log entries exist for the given document type. </p>
    * @param typeId 
    * @throws SQLException 
    * @return true if at least one entry exists
    */
   static boolean eventsExist( String typeId ) throws SQLException {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs   = null;
      
      boolean exists = false;
      String sql = "Select Count(*) From ActivityLog Where RelatedDocTypeID = ?";
      try {
         conn = Datastore.getConnection();
         stmt = conn.prepareStatement(sql);
         stmt.setString(1, typeId);
         rs   = stmt.executeQuery();
         if (rs != null && rs.next()) {
            int count = rs.getInt(1);
            // Any count above 0 counts as existing; no rows or a count of 0 gives false.
            if(count > 0) exists = true;
         }
         return exists;
      } catch (SQLException sqlex) {
         // The exception is rethrown, and the connection is released in the finally block.
         Datastore.handleSQLException(conn, sqlex);
         throw sqlex;
      } finally {
          SQLWrappers.close(rs);
          SQLWrappers.close(stmt);
          Datastore.releaseConnection(conn);
      }     
   }
   
   @B2BCloud
   public static List<BizDocActivityLog> getActivityLogsForTransaction(String transactionID, boolean isArchive) throws SQLException{
       
	   Connection conn = null;
       PreparedStatement stmt = null;
       ResultSet rs = null;
       List<BizDocActivityLog> activityLogs = new ArrayList<BizDocActivityLog>();        

       // There is no catch block, so an SQLException reaches the caller without going through
       // handleSQLException; resources are still freed in finally.
       try{           
           conn = Datastore.getConnection();
          
           if(isArchive)
        	   stmt = SQLStatements.prepareStatement(conn, "bd.archive.select.activity.log");
           else
        	   stmt = SQLStatements.prepareStatement(conn, "bd.select.activity.log");
           
           SQLWrappers.setString(stmt, 1, transactionID);
           rs = stmt.executeQuery();
           
           while(rs.next()){
               BizDocActivityLog entry = new BizDocActivityLog();
               // Columns 1 to 11 must match the select list of both the archive and the
               // non-archive statement.
               entry.setActivityLogID (rs.getString (1));
               entry.setEntryTimestamp (rs.getTimestamp (2));
               entry.setEntryType (rs.getInt (3));
               entry.setEntryClass (rs.getString (4));
               entry.setBriefMessage (rs.getString (5));
               entry.setFullMessage (rs.getString (6));
               entry.setRelatedDocId (rs.getString (7));
               entry.setB2BUser (rs.getString (8));
               entry.setRelatedPartnerId (rs.getString (9));
               entry.setPartnerCorpName (rs.getString (10));
               entry.setPartnerUnitName (rs.getString (11));
               activityLogs.add(entry);
           }
           
       }
       finally{
           
           if (rs != null)
               rs.close();
           if (stmt != null)
               SQLStatements.releaseStatement(stmt);
           Datastore.releaseConnection(conn);
       
       }
               
        // The list is empty, not null, when the transaction has no entries.
        return activityLogs;
    }   
}
