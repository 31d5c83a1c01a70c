/*
 * Stores delivery services and guaranteed delivery jobs through named SQL statements, and rebuilds
 * the in-memory objects from their rows. Service passwords are kept out of the service table. On
 * write they go to the password store under a handle derived from the service name, and the column
 * holds the marker HANDLE; on load that marker triggers a lookup. Each job row carries a
 * serialized IData whose javaclass entry picks the GuaranteedJob subclass; the readers then copy
 * the other columns, attach the business document and the delivery service, and place the document
 * in the service input of routing jobs. Most methods take a pooled connection, pass any
 * SQLException to Datastore.handleSQLException before rethrowing, and release the connection in
 * finally. The active-jobs cache is refilled by a background TaskCreator that owns the query's
 * resources until it ends.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.delivery.DeliveryException;
import com.wm.app.tn.delivery.DeliveryService;
import com.wm.app.tn.delivery.DeliveryUtils;
import com.wm.app.tn.delivery.GuaranteedJob;
import com.wm.app.tn.delivery.RoutingJob;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.util.B2BCloud;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.app.tn.util.PasswordHelper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.passman.PasswordManagerException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

public class DeliveryOperations{

  /**
   * Operation codes accepted by changeService and changeJob; any other value leaves the statement
   * unset, so those methods return false without running any SQL.
   */
  static final int OP_DELETE = 0;
  static final int OP_INSERT = 1;
  static final int OP_UPDATE = 2;
    
  final static boolean debug = false;
  
    
  /**
   * Loads every delivery service row into the cache keyed by service name and returns the number
   * of rows read. A repeated name replaces the earlier entry but is still counted. Each password
   * column is resolved against the password store before the DeliveryService is built.
   */
  public static int getServices(Hashtable cache) throws SQLException, DatastoreException {
      
    int count = 0;
      
    // The connection is taken before the try, so if getConnection fails there is nothing for the
    // finally block to release.
    Connection conn = Datastore.getConnection();    
    PreparedStatement stmt = null;
    ResultSet set = null;
      
    try {
    
      stmt = SQLStatements.prepareStatement(conn, "deliver.svc.select");        
      set = stmt.executeQuery();
          
      while(set.next()) {
      
        String name = set.getString(1);
        String ifc = set.getString(2);
        String svc = set.getString(3);
        // Column positions 1 to 7 follow the select list of deliver.svc.select; reordering that
        // statement means changing these indexes.
        boolean sched = SQLWrappers.getBoolean(set,4);
        String locn = set.getString(5);
        String user = set.getString(6);
        String pass = set.getString(7);
              
          // The marker HANDLE means the real password lives in the password store under the
          // name-derived handle, so it is fetched from there. Any other non-null value is treated
          // as a plain password: it is copied into the store under that handle and also used as it
          // is for this service. A null password passes through both branches unchanged.
          if ("HANDLE".equals(pass)) 
          {
            pass = lookupPassword(createHandle(name));
          }
          else if (pass != null)
          {
            // store the plain password in the wallet
            String handle = createHandle(name);
            savePassword(handle, pass);
          }
          
        SystemLog2.log(8, 5, 1061, name);
        SystemLog2.log(8, 5, 1056, new String[] {ifc,svc});
        SystemLog2.log(8, 5, 1002, locn);
        SystemLog2.log(8, 5, 1053, user);
                  
        DeliveryService d_svc = new DeliveryService(name, locn, user, pass, ifc, svc);
        d_svc.setScheduledDelivery(sched);
        cache.put(name, d_svc);
          
        count++;                  
      }
      
    } 
    catch(SQLException sqlex) {
    
      // The connection goes to handleSQLException before the exception is rethrown; the connection
      // it returns is the one the finally block releases.
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } 
    finally {

      SQLWrappers.close(set);
      SQLStatements.releaseStatement(stmt);

      Datastore.releaseConnection(conn);
    }
    
    return count;        
  }
  
  /**
   * Writes a delivery service according to op. For OP_DELETE, o is the service name; for OP_INSERT
   * and OP_UPDATE it is a DeliveryService. Returns true only when the statement changes exactly
   * one row, so an update or delete of an unknown name yields false.
   */
  public static boolean changeService(Object o, int op) throws SQLException, DatastoreException {
  
    Connection conn = null;
    PreparedStatement stmt = null;
      
    try {
     conn = Datastore.getConnection();
      
      DeliveryService svc = null;
      String name = null;
    
      switch(op) {
      case OP_DELETE:
        name = (String)o;        
        
        stmt = SQLStatements.prepareStatement(conn, "deliver.svc.delete");
        stmt.clearParameters();
        
        // The password entry is removed before the row delete runs; if that removal throws
        // DatastoreException, the row delete never executes.
        SQLWrappers.setChoppedString(stmt,1,name,"DeliveryService.ServiceName");
        //delete the associated password from the wallet
        deletePassword(createHandle(name));
        
        break;
      case OP_INSERT:
        svc = (DeliveryService)o;
      
        stmt = SQLStatements.prepareStatement(conn, "deliver.svc.insert");
        stmt.clearParameters();
    
        SQLWrappers.setChoppedString(stmt,1,svc.getName(),"DeliveryService.ServiceName");
        SQLWrappers.setChoppedString(stmt,2,svc.getIfc(),"DeliveryService.B2BInterface");
        SQLWrappers.setChoppedString(stmt,3,svc.getSvc(),"DeliveryService.B2BService");
        SQLWrappers.setBoolean(stmt,4,svc.isScheduledDelivery());
        SQLWrappers.setChoppedString(stmt,5,svc.getLocation(),"DeliveryService.RemoteLocation");
        SQLWrappers.setChoppedString(stmt,6,svc.getUser(),"DeliveryService.RemoteUser");
    
        // create an entry in the wallet for the password  
          String iPw = svc.getPassword();
          // A non-null password is written to the store under the name-derived handle, and the
          // column gets the marker HANDLE instead of the secret. A null password is stored as
          // null, and getServices later leaves it null.
          if (iPw != null)
          {
           savePassword(createHandle(svc.getName()), iPw);
           iPw = "HANDLE";
          }
          
         SQLWrappers.setChoppedString(stmt,7,iPw,"DeliveryService.RemotePassword");
          
        break;
      case OP_UPDATE:
        svc = (DeliveryService)o;           
        
        stmt = SQLStatements.prepareStatement(conn, "deliver.svc.update");
        stmt.clearParameters();

        // Parameters 1 to 6 are the new values and parameter 7 is the service name, which the
        // update statement uses to find the row; the name itself is never changed here.
        SQLWrappers.setChoppedString(stmt,1,svc.getIfc(),"DeliveryService.B2BInterface");
        SQLWrappers.setChoppedString(stmt,2,svc.getSvc(),"DeliveryService.B2BService");
        SQLWrappers.setBoolean(stmt,3,svc.isScheduledDelivery());
        SQLWrappers.setChoppedString(stmt,4,svc.getLocation(),"DeliveryService.RemoteLocation");
        SQLWrappers.setChoppedString(stmt,5,svc.getUser(),"DeliveryService.RemoteUser");
        // update the entry in the wallet for the password  
        String uPw = svc.getPassword();
          // This uses the same handle as insert, so a new password replaces the stored one. A null
          // password writes null to the column and leaves any existing store entry in place.
          if (uPw != null)
          {
           //add the password to the wallet
           savePassword(createHandle(svc.getName()), uPw);
           
           uPw = "HANDLE";
           
          }
        SQLWrappers.setChoppedString(stmt,6,uPw,"DeliveryService.RemotePassword");
        SQLWrappers.setChoppedString(stmt,7,svc.getName(),"DeliveryService.ServiceName");
        break;
    }
      
    // stmt stays null only when op is none of the three codes.
    if(stmt == null) {       
      return false;
    }
    else {

      return stmt.executeUpdate() == 1;
    }
  } 
    
    catch(SQLException sqlex) {
    
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } 
    finally {

      SQLStatements.releaseStatement(stmt);

      Datastore.releaseConnection(conn);
    }
  }

  //decorate the alias name with the desired prefix
    private static String createHandle(String inAlias)
    {
      // Every password save, lookup and delete in this class goes through this handle, built from
      // the service name, which keeps each store entry paired with its service row.
      return PasswordHelper.createDeliveryServiceHandle(inAlias);
    }
    
    //strip the decoration prefix off of the alias 
    private static String extract(String inHandle)
    {
      return PasswordHelper.extractDeliveryServiceAlias(inHandle);
    }
    
    /**
     * Returns what the password store reports for the write. A PasswordManagerException becomes a
     * DatastoreException whose formatted message names the handle, so callers only ever see
     * datastore failures.
     */
    private static boolean savePassword(String inHandle, String inPw) throws DatastoreException
    {
      boolean returnBool = false;
      //add the password to the wallet
      try 
      {
        returnBool = PasswordHelper.storePassword(inHandle, inPw);
      } 
      catch (PasswordManagerException pme) 
      {
          throw new DatastoreException(SystemLog2.clientFormat(2, 1070, "delivery service", inHandle));
      }
      return returnBool;
    } 

    /**
     * Same wrapping as savePassword, using a different message code, so a failed lookup in
     * getServices aborts the whole load with DatastoreException.
     */
    private static String lookupPassword(String inHandle) throws DatastoreException
    {
      String returnPw = null;
      //retrieve the password
      try 
      {
        returnPw = PasswordHelper.retrievePassword(inHandle);
      } 
      catch (PasswordManagerException pme) 
      {
          throw new DatastoreException(SystemLog2.clientFormat(2, 1068, "delivery service", inHandle));
      }
      return returnPw;
    } 
    
    /**
     * Same wrapping as savePassword, for removal; changeService relies on the thrown exception to
     * skip the row delete.
     */
    private static boolean deletePassword(String inHandle) throws DatastoreException
    {
      boolean returnBool = false;
      //delete the password
      try 
      {
        returnBool = PasswordHelper.removePassword(inHandle);
      } 
      catch (PasswordManagerException pme) 
      {
          throw new DatastoreException(SystemLog2.clientFormat(2, 1071, "delivery service", inHandle));
      }
      return returnBool; 
    } 
    
  /**
   * The SQL text is produced only for logging. QueryResult.RunQuery is handed the query object
   * itself together with the fixed DeliveryServiceQuery.VISIBLE_COLS, and it receives the paging
   * and threshold arguments unchanged.
   */
  public static IData query(DeliveryServiceQuery query, int pageSize,
                            int maxR, int qryT, int threshold, String queryId)
    throws SQLException, IOException, ServiceException {                        
  
    // convert query to sql statement         
    String sql = query.toSql();

    SystemLog2.log(8, 0, 2068, "service");
    SystemLog2.log(9, 0, 2097, sql);
         
    // get result
    return QueryResult.RunQuery(query, 
                                      DeliveryServiceQuery.VISIBLE_COLS, 
                                      pageSize, maxR, qryT,
                                      threshold, queryId );
  }

  /**
   * Runs the query's deleting SQL through a plain Statement and returns the row count reported by
   * the driver.
   */
  public static int delete(DeliveryServiceQuery query) throws SQLException {
  
    Connection conn = null;        
    Statement stmt = null;
    try {      
    
      conn = Datastore.getConnection();
      stmt = conn.createStatement();    
      
      String sql = query.toDeletingSql();
  
      SystemLog2.log(6, 0, 2161);
      SystemLog2.log(9, 0, 2097, sql);      
          
      return stmt.executeUpdate(sql);
    //returns the number of deleted records    
        
    } 
    catch(SQLException sqlex) {
    
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } 
    finally {

      SQLWrappers.close(stmt);

      Datastore.releaseConnection(conn);
    }            
  }    

  /**
   * This two-argument form always asks for business document errors.
   */
  public static GuaranteedJob getAnyJob(String jobId, boolean content) throws SQLException, IOException, DatastoreException, ProfileStoreException, DeliveryException {
      return getAnyJob(jobId, content, true);
  }
    
  /**
   * Looks for the job first in the live job table, through checkJob, and otherwise in the archive,
   * then builds it with extractGuaranteedJob. Returns null when no row matches; if several rows
   * came back, the last one wins.
   */
  public static GuaranteedJob getAnyJob(String jobId, boolean content, boolean includeBizDocErrors) throws SQLException, IOException, DatastoreException, ProfileStoreException, DeliveryException {
        
    GuaranteedJob job = null;
    Connection conn = null;
      
    conn = Datastore.getConnection();
      
    PreparedStatement stmt = null;
    ResultSet set = null;
         
    try {
      boolean archive = false;
      // checkJob returns false both when the job is absent and when its own query fails, so either
      // case sends the lookup to the archive statement.
      if (checkJob(conn, jobId)) {
          stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.any");
          archive = false;
      } else {
          stmt = SQLStatements.prepareStatement(conn, "deliver.job.archive.select.any");
          archive = true;
      }
      stmt.clearParameters();
        
      SQLWrappers.setCharString(stmt,1,jobId);  
      
      set = stmt.executeQuery();
          
      while(set.next()) {
          job = extractGuaranteedJob(conn, set, content, includeBizDocErrors, archive);
      }
    } 
    catch(SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } 
    finally {
      SQLWrappers.close(set);
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
    }    
    return job;
  }
  
  /**
   * Returns every job attached to the given business document, read from the archive statement
   * when isArchive is true. Rows whose serialized job data cannot be turned into a GuaranteedJob
   * are skipped, so the list can be shorter than the result set.
   */
  @B2BCloud
  public static List<GuaranteedJob> getTasks(String docId, boolean content, boolean isArchive) throws SQLException, IOException, DatastoreException{
    List<GuaranteedJob> guranteedJobList = new ArrayList<GuaranteedJob>();
    Connection conn = null;
    
    conn = Datastore.getConnection();
      
    PreparedStatement stmt = null;
    ResultSet set = null;
      
    try {
      if(isArchive)
      {
        stmt = SQLStatements.prepareStatement(conn,"deliver.job.archive.select.any.bydocId");
      }
      else
      {
        stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.any.bydocId");
      }
    stmt.clearParameters(); 
    SQLWrappers.setCharString(stmt,1,docId);
      
    set = stmt.executeQuery();
    guranteedJobList.clear();
    while(set.next()) 
    {
      GuaranteedJob job = null;
      // Column 1 holds the serialized job; columns 2 to 19 follow the order of the two bydocId
      // select statements, and both statements must keep that order.
      byte[] data = set.getBytes(1);
      job = dbDataToType(data);
      if (job == null)
      {
        continue;
      }
      
      job.setTimeCreated(SQLWrappers.getTimestamp(set,2).getTime());      
      job.setTimeUpdated(SQLWrappers.getTimestamp(set,3).getTime());
      String bizDocId = set.getString(4);
      // The document is read on the same connection. The label "archive" is passed only for
      // archive reads, and null otherwise.
      job.setBizDocEnvelope(BizDocStore.getDocument(conn, bizDocId, content, isArchive ? "archive" : null));

     
      job.setStatus(GuaranteedJob.codeForMsg(set.getString(5)));                                  
      job.setTTW(set.getLong(6));
      job.setRetries(set.getInt(7));
      job.setRetryLimit(set.getInt(8));
      job.setRetryFactor(set.getInt(9));
      job.setTransportStatus(set.getString(10));
      job.setTransportStatusMessage(set.getString(11));
      job.setTransportTime(set.getLong(12));

      setInputData(conn, job, bizDocId, content);  
      
      String serviceName = set.getString(13);
      // A service registered in DeliveryStore is attached. In cloud installation mode, an
      // unregistered name still gets a bare DeliveryService carrying only that name. In other
      // modes setService is not called for an unknown name.
      DeliveryService ds = DeliveryStore.getService(serviceName);  
      if (ds != null)
      {
         job.setService(ds);
      }else if(ServerManager.InstallMode.CLOUD.equals(ServerManager.getInstallationMode() )){
        ds = new DeliveryService(serviceName, null, null);
        job.setService(ds);
      }    

      job.setServerId(set.getString(14));
      byte[] output = set.getBytes(15);
      
      if(output != null) {
        job.setOutputData(IDataCodingUtil.binDecode(output));
      }
      
      job.setQueueName(set.getString(16));
      job.setInvokeAsUser(set.getString(17));
      job.setJobId(set.getString(18));
      String jobType = set.getString(19);     
      // The jobType column is copied into the job's input data under the key jobType, so callers
      // can read it next to the service input.
      ValuesEmulator.put(job.getInputData(),"jobType",jobType);
      guranteedJobList.add(job);
    }
    

    } 
    catch(SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } 
    finally {
      SQLWrappers.close(set);
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
    }    
  
    
    return guranteedJobList;
  }
  
  /**
   * Loads the jobs that deliver.job.select.other returns for serverId into the cache keyed by job
   * id, and returns how many were put. Undecodable rows are skipped and not counted. The business
   * document is fetched through BizDocStore without this method's connection.
   */
  public static int getOtherJobs(Hashtable cache, String serverId, boolean content) throws SQLException, IOException, DatastoreException, ProfileStoreException, DeliveryException {
  
    int count = 0;
  
    Connection conn = Datastore.getConnection();
      
    PreparedStatement stmt = null;
    ResultSet set = null;
      
    try {
      stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.other");
      stmt.clearParameters();
      SQLWrappers.setChoppedString(stmt,1,serverId,"DeliveryJob.ServerID");
          
      set = stmt.executeQuery();
    
      while(set.next()) 
      {  
       String jobId = null;
       
        byte[] data = set.getBytes(1);
    
        GuaranteedJob job = dbDataToType(data);
        if (job == null)
          continue;
        // The job id is captured here because it becomes the cache key at the end of the loop.
        job.setJobId(jobId = set.getString(2));
        job.setTimeCreated(SQLWrappers.getTimestamp(set,3).getTime());
        job.setTimeUpdated(SQLWrappers.getTimestamp(set,4).getTime());
        String bizDocId = set.getString(5);
        job.setBizDocEnvelope(BizDocStore.getDocument(bizDocId, content));
        job.setStatus(GuaranteedJob.codeForMsg(set.getString(6)));
        job.setTTW(set.getLong(7));
        job.setRetries(set.getInt(8));
        job.setRetryLimit(set.getInt(9));
        job.setRetryFactor(set.getInt(10));
        job.setTransportStatus(set.getString(11));
        job.setTransportStatusMessage(set.getString(12));
        job.setTransportTime(set.getLong(13));
        
      setInputData(conn, job, bizDocId, content);  

        byte[] outputData = set.getBytes(14);
        if(outputData != null) {
         job.setOutputData(IDataCodingUtil.binDecode(outputData));
        }
        
        // The service is resolved from the stored service name together with the attached
        // document; when nothing is found, setService is not called.
        DeliveryService ds = DeliveryUtils.getRegistedDeliveryService(set.getString(15), job.getBizDocEnvelope());    
        if(ds != null){
          job.setService(ds);
        }
         
        job.setServerId(set.getString(16));     
        job.setQueueName(set.getString(17));
      job.setInvokeAsUser(set.getString(18));

        cache.put(jobId, job);
        count++;
      }
    } 
    catch(SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } 
    finally {
      SQLWrappers.close(set);
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
    }
    
    return count;
  }   
  
  /**
   * Latest background loader started by clearActiveJobsCacheAndReload, kept so the next reload can
   * flag it to stop; it is read and replaced only inside that synchronized method.
   */
  private static TaskCreator taskCreator = null;
  /**
   * Synchronized so that only one reload at a time can swap in a new TaskCreator. A running loader
   * is only flagged to stop; it is not joined, so it ends at its next row check. Once the query
   * runs, the statement, result set and connection are not closed here; they pass to the new
   * loader, which releases them when it finishes.
   */
  public synchronized static void clearActiveJobsCacheAndReload(Hashtable cache, String serverId) throws SQLException, IOException, DatastoreException {
    // stop the taskCreator if it's active
    if(taskCreator != null) {
      taskCreator.stopExecution();
    }
  
    // If no connection can be had, the exception propagates after the previous loader has already
    // been flagged to stop, and no new loader starts.
    Connection conn = Datastore.getConnection();
      
    PreparedStatement stmt = null;
    ResultSet set = null;
      
    try {
      stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.active");
      stmt.clearParameters();
      SQLWrappers.setChoppedString(stmt,1,serverId,"DeliveryJob.ServerID");
                    
      set = stmt.executeQuery();
    }
    catch(SQLException sqlex) {
      // After a query failure no loader will own these resources, so the statement and connection
      // are released here before rethrowing.
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(Datastore.handleSQLException(conn, sqlex));
      throw sqlex;
    }
    
    // spawn a new TaskCreator to update the cache
    taskCreator = new TaskCreator(serverId, cache, set, stmt, conn);
    new ServerThread(taskCreator).start();
  }
  
  /**
   * Appends the id of every job that deliver.job.select.id returns for serverId to ids, and
   * returns how many were added; entries already in ids are kept.
   */
  public static int getJobIds(Vector ids, String serverId) throws SQLException, IOException, DatastoreException {
  
    int count = 0;
  
    Connection conn = Datastore.getConnection();
      
    PreparedStatement stmt = null;
    ResultSet set = null;
      
    try {
      stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.id");
      stmt.clearParameters();
      SQLWrappers.setString(stmt,1,serverId);
          
      set = stmt.executeQuery();
    
      while(set.next()) {
      
        ids.addElement(set.getString(1));
        count++;
      } 
    } 
    catch(SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } 
    finally {
      SQLWrappers.close(set);
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
    }
    
    return count;
  }
  
  /**
   * Writes a job according to op. OP_DELETE takes the job id as o; OP_INSERT and OP_UPDATE take a
   * GuaranteedJob and store server_id with it. Returns true only when exactly one row changed.
   */
  public static boolean changeJob(String server_id, Object o, int op) throws SQLException, IOException {
  
    Connection conn = null;
    PreparedStatement stmt = null;
      
    try {
    conn = Datastore.getConnection();
      
      GuaranteedJob job = null;
      String name = null;
      
      switch(op) {
    
      case OP_DELETE:
        name = (String)o;        
        
        // When either archive-query setting is on, the delete targets the archive job statement
        // instead of the live one.
        if (!Config.isMWSArchiveQuery() && !Config.isB2BArchiveQuery())
            stmt = SQLStatements.prepareStatement(conn, "deliver.job.delete");
        else
            stmt = SQLStatements.prepareStatement(conn, "deliver.archivejob.delete");
        stmt.clearParameters();
        SQLWrappers.setCharString(stmt,1,name);
        
        break;
      case OP_INSERT:
        job = (GuaranteedJob)o;
        stmt = SQLStatements.prepareStatement(conn, "deliver.job.insert");
        stmt.clearParameters();
        
        // Bind order must match deliver.job.insert: id, server, created time, update time set to
        // now, document id, status, retry fields, transport fields, output, service name,
        // serialized data, classification, queue and user.
        SQLWrappers.setCharString(stmt,1,job.getJobId());
        SQLWrappers.setChoppedString(stmt, 2, server_id, "DeliveryJob.ServerID");
        
        SQLWrappers.setTimestamp(stmt,3,new Timestamp(job.getTimeCreated()));
        SQLWrappers.setNow(stmt,4);                                 

        BizDocEnvelope bd = job.getBizDocEnvelope();
        // doc may be empty
        String id = null;
        // A job without a business document is inserted with a null document id.
        if (bd != null)
          id = bd.getInternalId();
        SQLWrappers.setCharString(stmt,5,id);                    

        SQLWrappers.setChoppedString(stmt,6,job.getStatus(),"DeliveryJob.JobStatus");
        stmt.setInt(7,(int)job.getTTW());
        stmt.setInt(8,job.getRetries());
        stmt.setInt(9,job.getRetryLimit());
        stmt.setInt(10, job.getRetryFactor());
        SQLWrappers.setChoppedString(stmt,11,job.getTransportStatus(),"DeliveryJob.TransportStatus");
        SQLWrappers.setChoppedString(stmt,12,job.getTransportStatusMessage(),"DeliveryJob.TransportStatusMessage");
        stmt.setInt(13,(int)job.getTransportTime());

        SQLWrappers.setBinaryStream(stmt,14,job.getOutputData());                              
 
        // The delivery service must be set before an insert, since its name is read without a null
        // check.
        SQLWrappers.setChoppedString(stmt,15,job.getDeliveryService().getName(),"DeliveryJob.ServiceName");  // name of the delivery service

        SQLWrappers.setBinaryStream(stmt,16, job.getDBIData());                              
        SQLWrappers.setCharString(stmt,17, job.getClassification());   
               
        SQLWrappers.setChoppedString(stmt,18, job.getQueueName(),"DeliveryQueue.QueueName"); 
        SQLWrappers.setChoppedString(stmt, 19, job.getInvokeAsUser(), "DeliveryJob.UserName");
                    
        break;
      case OP_UPDATE:
        job = (GuaranteedJob)o;
          
        // As in getAnyJob, a job that checkJob does not find in the live table, or whose check
        // fails, is updated through the archive statement instead.
        if (checkJob(conn, job.getJobId())) {    
            stmt = SQLStatements.prepareStatement(conn, "deliver.job.update");
        } else {
            stmt = SQLStatements.prepareStatement(conn, "deliver.job.archiveupdate");
        }
        stmt.clearParameters();

        // Only the changeable fields are rewritten: update time, status, retries, transport
        // details, output, server, serialized data, queue and user. Parameter 12, the job id,
        // selects the row.
        SQLWrappers.setNow(stmt,1);                
        SQLWrappers.setChoppedString(stmt,2,job.getStatus(),"DeliveryJob.JobStatus");
        stmt.setInt(3,job.getRetries());
        SQLWrappers.setChoppedString(stmt,4,job.getTransportStatus(),"DeliveryJob.TransportStatus");
        SQLWrappers.setChoppedString(stmt,5,job.getTransportStatusMessage(),"DeliveryJob.TransportStatusMessage");
        stmt.setInt(6,(int)job.getTransportTime());
        
        SQLWrappers.setBinaryStream(stmt,7,job.getOutputData());                              
                 
          SQLWrappers.setChoppedString(stmt,8,server_id,"DeliveryJob.ServerID");
          
    SQLWrappers.setBinaryStream(stmt,9, job.getDBIData());    
        SQLWrappers.setChoppedString(stmt,10,job.getQueueName(),"DeliveryQueue.QueueName"); 
        SQLWrappers.setChoppedString(stmt, 11, job.getInvokeAsUser(), "DeliveryJob.UserName");
            SQLWrappers.setCharString(stmt,12,job.getJobId());
        break;
      }
    
      if(stmt == null) {
       
        return false;
      }
      else {
    
        return stmt.executeUpdate() == 1;
      }
    } 
    catch(SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } 
    finally {
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
    }
  }
  
  /**
   * Unlike the service query, the visible columns come from the query object, so each job query
   * can show its own column set.
   */
  public static IData query(DeliveryJobQuery query, int pageSize,
                          int maxR, int qryT, int threshold, String queryId)
    throws SQLException, IOException, ServiceException 
{ 
  // convert query to sql statement
  String sql = query.toSql();

  SystemLog2.log(8, 0, 2068, "job");
  SystemLog2.log(9, 0, 2097, sql);

   // get result
    return QueryResult.RunQuery(query, 
                                      query.getVisibleColumns(), 
                                      pageSize, maxR, qryT, 
                                      threshold, queryId );
  }
  
  /**
   * Refuses to delete while any matching task is active. The first column of the pre-delete SQL is
   * taken as the active count; a count of 3, for example, raises EXMLException carrying "3" and
   * nothing is deleted. Otherwise the method returns the number of rows removed.
   */
  public static int delete(DeliveryJobQuery query) throws EXMLException, SQLException {
  
    Connection conn = null;        
    Statement stmt = null;
    ResultSet rs = null;
    try {      
    
      conn = Datastore.getConnection();
      stmt = conn.createStatement();    
      
      //check if there are active tasks that match the query before deleting
      String sql = query.toPreDeleteSql();
      // The same Statement then runs the delete, and under JDBC rules executing it again closes
      // this result set.
      rs = stmt.executeQuery(sql);
      
      if (rs.next()) {
        long activeTasks = rs.getLong(1);
        if (activeTasks > 0) {
          throw EXMLException.fromResource(5, "5068", "", "", new String[] {"" + activeTasks}, null);
        }
      }
      
      sql = query.toDeletingSql();
          
      SystemLog2.log(6, 0, 2161);
      SystemLog2.log(9, 0, 2097, sql);      
          
      return stmt.executeUpdate(sql);
    //returns the number of deleted records    
    } 
    catch(SQLException sqlex) {
      conn = Datastore.handleSQLException(conn, sqlex);
      throw sqlex;
    } 
    finally {
      SQLWrappers.close(rs);
      SQLWrappers.close(stmt);
      Datastore.releaseConnection(conn);
    }            
  }
  
  /**
   * Moves jobs from queue from to queue to with one update and returns the number of rows changed.
   * An SQLException is rethrown as a DatastoreException wrapping it.
   */
  public static int reassign(String from, String to) throws SQLException, DatastoreException {

      int count = 0;
      
      Connection conn = Datastore.getConnection();
      PreparedStatement stmt = null;
      
      try {
          
          stmt = SQLStatements.prepareStatement(conn, "deliver.job.reassign.queue");
          stmt.clearParameters();
          SQLWrappers.setChoppedString(stmt, 1, to, "DeliveryQueue.QueueName");
          SQLWrappers.setChoppedString(stmt, 2, from, "DeliveryQueue.QueueName");

          count = stmt.executeUpdate();
          
      } catch (SQLException e) {
          conn = Datastore.handleSQLException(conn, e);
          throw new DatastoreException(e.getLocalizedMessage(), e);
      } finally {
          SQLStatements.releaseStatement(stmt);
          Datastore.releaseConnection(conn);
      }
            
      return count;
  }

  /**
   * Changes the server id of jobs from from to to, and returns the number of rows changed. Both
   * statements bind DONE as a status parameter; the one used when includeFailed is false also
   * binds FAILED, so which statuses move depends on the two SQL texts. SQL errors come back as
   * DatastoreException.
   */
  public static int changeServer(String from, String to, boolean includeFailed) throws SQLException, DatastoreException {
      
      int count = 0;
      
      Connection conn = Datastore.getConnection();
      PreparedStatement stmt = null;
      
      try {
          
          if (includeFailed) {
              stmt = SQLStatements.prepareStatement(conn, "deliver.job.reassign.server1");
              SQLWrappers.setChoppedString(stmt, 1, to, "DeliveryJob.ServerID");
              SQLWrappers.setChoppedString(stmt, 2, from, "DeliveryJob.ServerID");
              SQLWrappers.setChoppedString(stmt, 3, "DONE", "DeliveryJob.JobStatus");
          } else { 
              stmt = SQLStatements.prepareStatement(conn, "deliver.job.reassign.server2");
              SQLWrappers.setChoppedString(stmt, 1, to, "DeliveryJob.ServerID");
              SQLWrappers.setChoppedString(stmt, 2, from, "DeliveryJob.ServerID");
              SQLWrappers.setChoppedString(stmt, 3, "DONE", "DeliveryJob.JobStatus");
              SQLWrappers.setChoppedString(stmt, 4, "FAILED", "DeliveryJob.JobStatus"); 
          }

          count = stmt.executeUpdate();
          
      } catch (SQLException e) {
          conn = Datastore.handleSQLException(conn, e);
          throw new DatastoreException(e.getLocalizedMessage(), e);
      } finally {
          SQLStatements.releaseStatement(stmt);
          Datastore.releaseConnection(conn);
      }
          
      return count;
  }

  /**
   * Builds a parameterized insert into DeliveryJob with one placeholder per column. For example,
   * {"JobID","ServerID"} gives INSERT INTO DeliveryJob (JobID,ServerID) VALUES (?,?). Commas go
   * only between entries, so an empty array yields empty parentheses, and a null array throws
   * NullPointerException.
   */
  public static String getSql(String[] cols) {
  
    StringBuffer col_sql = new StringBuffer("(");
    StringBuffer val_sql = new StringBuffer("(");
    
    for(int i = 0; i < cols.length; i++) {
    
      col_sql.append(cols[i]);
      val_sql.append("?");
      
      if(i < cols.length - 1) {
        col_sql.append(",");
        val_sql.append(",");
      }
    }
    
    col_sql.append(")");
    val_sql.append(")");
    
    StringBuffer sql = new StringBuffer("INSERT INTO DeliveryJob ");
    
    sql.append(col_sql.toString()).append(" VALUES ").append(val_sql.toString());
    
    return sql.toString();
  }  
  
  /**
   * Rebuilds a job from its serialized IData. The javaclass entry names the GuaranteedJob
   * subclass, which is created through its no-argument constructor and handed the decoded data.
   * Any failure (undecodable bytes, an unknown class, a class that is not a GuaranteedJob, or a
   * null byte array) returns null rather than throwing, and the callers skip such rows.
   */
  protected static GuaranteedJob dbDataToType(byte b[]) {
  
    IData dbData = null;
    GuaranteedJob j = null;
    
    try {
      if(b != null) {
        dbData = IDataCodingUtil.binDecode(b);
      }
    }
    catch(IOException e) {
      return null;
    }
    
    try {

      String className = ValuesEmulator.getString(dbData,"javaclass");
      Class c = Class.forName(className);
      j = (GuaranteedJob)c.newInstance();
      j.setDBIData(dbData);
    }
    catch(Exception e) {
    
      return null;
    }
    
    return j;
  }
  
  /**
   * This four-argument form always asks for business document errors.
   */
  private static void setInputData(Connection conn, GuaranteedJob job, String docid, boolean getContent)
    throws DatastoreException 
  {
      setInputData(conn, job, docid, getContent, true);
  }
    
  /**
   * Only routing jobs get input data: the job's input IData gains a serviceInput entry whose
   * bizdoc key holds the document loaded for docid. If bizdoc is already present, the method
   * returns before loading or storing anything; null and non-routing jobs are ignored.
   */
  private static void setInputData(Connection conn, GuaranteedJob job, String docid, boolean getContent, boolean includeBizDocErrors)
    throws DatastoreException 
  { 
    if(job == null || !(job instanceof RoutingJob)) {
      return;
    }

    IData input = job.getInputData();

    if (input == null) {
      input = IDataFactory.create();
      job.setInputData(input);
    }    
    
    IDataCursor inputCur = input.getCursor();
    IData serviceInput = null;
    if (inputCur.first("serviceInput")) {
      serviceInput = (IData) inputCur.getValue();
    }
    else {
      serviceInput = IDataFactory.create();
    }
    
    IDataCursor serviceCur = serviceInput.getCursor();
    if (serviceCur.first("bizdoc")) {
      // already has been set
      return;
    } 
    
    serviceCur.insertAfter("bizdoc", BizDocStore.getDocument(conn, docid, getContent, includeBizDocErrors));
    serviceCur.destroy();
    
    // The key is checked again because serviceInput may have been created above. An existing entry
    // is replaced in place and a missing one is added, so the key never appears twice.
    if (inputCur.first("serviceInput")) {
      inputCur.setValue(serviceInput);
    }
    else {
      inputCur.insertAfter("serviceInput", serviceInput);
    }
    inputCur.destroy();
    
    return;
  }
  
  /**
   * Pushes a changed business document into its jobs. Each job id linked to the document is
   * reloaded with content, and only new or pending jobs take the new envelope and are saved
   * through DeliveryStore. Nothing is thrown: a false update is logged, and any exception is
   * logged and ends the loop. Each log entry carries the document id and the most recent job id,
   * which is null if no row was read.
   */
  public static void notifyJobs(BizDocEnvelope doc) {
    String docid = doc.getInternalId();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet set = null;
	String jobid = null;
    try {
      conn = Datastore.getConnection();
      stmt = SQLStatements.prepareStatement(conn, "delivery.jobid.select.docid");
      stmt.setString(1, docid);
      
      set = stmt.executeQuery();
      while (set.next()) {
    	  jobid = set.getString(1);
    	  
    	  GuaranteedJob job = DeliveryStore.getAnyJob(jobid, true);
    	  if (job.isNew() || job.isPending()) {
    		  job.setBizDocEnvelope(doc);
    		  if (!DeliveryStore.updateJob(job))
    			  SystemLog2.logInfo(5, 1079, new String[] { docid, jobid });
    	  }
      }
    } catch (SQLException sqlex) {
        conn = Datastore.handleSQLException(conn, sqlex);
        SystemLog2.logInfo(5, 1079, new String[] { docid, jobid } );
    } catch (Exception e) {
      SystemLog2.logInfo(5, 1079, new String[] { docid, jobid } );
    } finally {
        SQLWrappers.close(set);
        SQLStatements.releaseStatement(stmt);
        Datastore.releaseConnection(conn);
    }
  }

public static void main(String args[]) throws Exception {
	}
	

	/**
	 * Number of rows the loader reads between pauses, taken from the system property
	 * tn.task.init.groupSize; the default is 100 when the property is unset or not an integer.
	 */
	public static int getGroupSize() {
		return Integer
				.getInteger("tn.task.init.groupSize", 100);
	}

	/**
	 * Pause between groups, in seconds. run multiplies it by 1000, so the default 10 becomes a
	 * 10000 ms sleep.
	 */
	public static int getPauseLength() {
		return Integer.getInteger(
				"tn.task.init.pauseLength", 10);
	}
	
  
  /**
   * Background loader that refills the active-jobs cache from a result set it receives already
   * open. It takes ownership of that result set, its statement and its connection, and releases
   * all three when run ends. Jobs cached before the reload pass their runtime flags on to the
   * reloaded jobs with the same id.
   */
  static class TaskCreator extends Thread {
          
  private String serverId = null;
  private Hashtable cache = null;
  /**
   * Snapshot of the cache as it was at construction; only createTask reads it, for carried-over
   * state, and it is cleared when the load finishes.
   */
  private Hashtable cacheCopy = null;
  private ResultSet rs = null;
      private Connection conn = null;
  private PreparedStatement stmt = null;
  
  /**
   * volatile, so the stop request written by the reloading thread is seen by the loop in run
   * without further locking.
   */
  private volatile boolean stopExecutionFlag = false;
  
  TaskCreator(String serverId, Hashtable cache, ResultSet rs,  PreparedStatement stmt, Connection conn) {
    this.serverId = serverId;
    this.cache = cache;
    // The clone comes before the clear, so the snapshot keeps the prior entries while the shared
    // cache starts empty. Hashtable.clone is shallow, so the job objects themselves are shared
    // with the snapshot.
    cacheCopy = (Hashtable) cache.clone();
    this.cache.clear();
    this.rs = rs;
    this.stmt = stmt; 
          this.conn = conn;
  }
  
  public void run() {
    
    // With the defaults, the loader reads 100 rows and then pauses 10 seconds. A chunk size of
    // zero or less never equals the incremented counter, so the loader then never pauses.
    int chunkSize = getGroupSize();
    int pause = getPauseLength() * 1000;
    int rows = 0;
    
    try {
      
      while(!stopExecutionFlag && rs.next()) {
        
        // put the task in the cache
        createTask();
        
        // pause process after a certain number of rows
        if(++rows == chunkSize) {
          rows = 0;
          
          // give up to other threads
          Thread.currentThread().yield();
          // An interrupt only cuts the current pause short; the loop carries on with the next row.
          try {
            Thread.currentThread().sleep(pause);
          }
          catch(InterruptedException e) {}
        }
      }
    } 
    catch(SQLException e) {
      // Any error ends the load and is only logged; the cache keeps the jobs already put before
      // the failure.
      conn = Datastore.handleSQLException(conn, e);
      
      SystemLog2.log(2, e);
    } catch (Throwable t) {
        SystemLog2.log(2, t);
    } finally {
      SQLWrappers.close(rs);
      SQLStatements.releaseStatement(stmt);
      Datastore.releaseConnection(conn);
      // The snapshot is dropped whether the load finished, failed or was stopped; jobs in rows
      // never reached are simply absent from the cache.
      cacheCopy.clear();
    }
  }
  
  void stopExecution() {    
    stopExecutionFlag = true;
  }
  
  /**
   * Builds one cached job from the current row. Undecodable rows are skipped, the loader's server
   * id is stamped on the job instead of a column value, and the document is loaded with content on
   * the loader's connection. Column positions follow deliver.job.select.active, where the service
   * name is column 14 and the output is column 15.
   */
  private void createTask() throws Exception {
    
      String jobId = null;         

      byte[] data = rs.getBytes(1);  
  
      GuaranteedJob job = dbDataToType(data);
      if (job == null)
        return;
      
      job.setJobId(jobId = rs.getString(2));     
      job.setServerId(serverId);
      job.setTimeCreated(SQLWrappers.getTimestamp(rs,3).getTime());
      job.setTimeUpdated(SQLWrappers.getTimestamp(rs,4).getTime());
      String bizDocId = rs.getString(5);
      job.setBizDocEnvelope(BizDocStore.getDocument(conn, bizDocId, true));
      job.setStatus(GuaranteedJob.codeForMsg(rs.getString(6)));
      job.setTTW(rs.getLong(7));
      job.setRetries(rs.getInt(8));
      job.setRetryLimit(rs.getInt(9));
      job.setRetryFactor(rs.getInt(10));
      job.setTransportStatus(rs.getString(11));
      job.setTransportStatusMessage(rs.getString(12));
      job.setTransportTime(rs.getLong(13));
      
      setInputData(conn, job, bizDocId, true);

      DeliveryService ds = DeliveryUtils.getRegistedDeliveryService(rs.getString(14), job.getBizDocEnvelope());    
      if(ds != null){
        job.setService(ds);
      }   
            
      byte[] output = rs.getBytes(15);  
      if(output != null) {
        job.setOutputData(IDataCodingUtil.binDecode(output));
      }      
         
      job.setQueueName(rs.getString(16));
      job.setInvokeAsUser(rs.getString(17));
          
      // If the job was cached before the reload, its attempted, active and processing flags and
      // the document's process start time are copied over, so these runtime values are not reset
      // by the reload.
      GuaranteedJob originalJob = (GuaranteedJob)cacheCopy.get(jobId);
          
      if(originalJob != null){
        job.setAttempted(originalJob.attempted());
          job.setActive(originalJob.isActive());
          job.setProcessing(originalJob.isProcessing());
          if (originalJob.getBizDocEnvelope() != null)	  	  
            job.getBizDocEnvelope().setProcessStartTime( originalJob.getBizDocEnvelope().getProcessStartTime());
      }
          
      cache.put(jobId, job);        
    }
    
  
  } //end of the embeded TaskCreator class


    /**
     * Reports whether deliver.job.select.any returns any row for jobId, using the caller's
     * connection, which it does not release. An SQL failure is passed to handleSQLException and
     * reported as false, so callers treat it like an absent job.
     */
    public static boolean checkJob(Connection conn, String jobId) {
        
        PreparedStatement stmt = null;
        ResultSet set = null;
        
        boolean jobPresent = false;
        try {
          stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.any");
          stmt.clearParameters();
            
          SQLWrappers.setCharString(stmt,1,jobId);
          
          set = stmt.executeQuery();
              
          while(set.next()) {
            jobPresent = true;
          }
        } 
        catch(SQLException sqlex) {
          Datastore.handleSQLException(conn, sqlex);
          return jobPresent;
        } 
        finally {
          SQLWrappers.close(set);
          SQLStatements.releaseStatement(stmt);
        }
        return jobPresent;      
    }
    
    /**
     * Returns the service name column of the first matching row, or null when no job matches.
     */
    public static String getServiceName(String jobId) throws SQLException{
        
        String serviceName = null;
        Connection conn = Datastore.getConnection();
        
        PreparedStatement stmt = null;
        ResultSet set = null;
            
        try {
          stmt = SQLStatements.prepareStatement(conn, "deliver.job.select.servicename");
          stmt.clearParameters();
            
          SQLWrappers.setString(stmt,1,jobId);  
          
          set = stmt.executeQuery();
              
          if(set.next()) {
            serviceName = set.getString(1);
          }
        } 
        catch(SQLException sqlex) {
          conn = Datastore.handleSQLException(conn, sqlex);
          throw sqlex;
        } 
        finally {
          SQLWrappers.close(set);
          SQLStatements.releaseStatement(stmt);
          Datastore.releaseConnection(conn);
        }   
        return serviceName;
    }



    /**
     * Loads several jobs by id in one query, from the archive statement when the B2B archive
     * setting is on. A null or empty id list returns an empty list without opening a connection. A
     * row that fails to build is logged and left out, so one bad job does not abort the batch.
     */
    @B2BCloud
    public static Collection<? extends GuaranteedJob> getAnyServerJobs(List<String> taskList, boolean includeContent, boolean includeBizDocErrors) throws SQLException {
        List<GuaranteedJob> jobList = new ArrayList<>();
        if(taskList == null || taskList.size() == 0)
            return jobList;
        
        Connection conn = null;     
        PreparedStatement stmt = null;
        ResultSet set = null;
            
        try {
            conn = Datastore.getConnection();
            boolean archive = false;
                
            String sql = null;
            if (Config.isB2BArchiveQuery()) {
                sql = SQLStatements.getSql("deliver.job.archive.select.any.multiple");
                archive = true;
            } else {
                sql = SQLStatements.getSql("deliver.job.select.any.multiple");
            }
            // one bind parameter per task id
            sql = String.format(sql, taskList.stream()
                    .map(id -> "?")
                    .collect(Collectors.joining(", ")));
            // The stored statement text is a format string whose placeholder receives the joined
            // markers; three ids, for example, give "?, ?, ?". Parameter i+1 then gets the i-th
            // id, so the binding follows the list order.
            stmt = conn.prepareStatement(sql);
            stmt.clearParameters();
            for (int i = 0; i < taskList.size(); i++) {
                SQLWrappers.setCharString(stmt, i + 1, taskList.get(i));
            }
                
            set = stmt.executeQuery();
                
            while(set.next()) {
                GuaranteedJob job = extractGuaranteedJobOrNull(conn, set, includeContent, includeBizDocErrors, archive);
                if (job == null)
                    continue;
                jobList.add(job);
            }
        } 
        catch(SQLException sqlex) {
            SystemLog2.logError(sqlex);
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } 
        finally {
            SQLWrappers.close(set);
            SQLStatements.releaseStatement(stmt);
            Datastore.releaseConnection(conn);
        }    
    
        return jobList;
    }



    /**
     * Any exception from building the row is logged and turned into null, which getAnyServerJobs
     * skips.
     */
    @B2BCloud
    private static GuaranteedJob extractGuaranteedJobOrNull(Connection conn, ResultSet set, boolean includeContent, boolean includeBizDocErrors, boolean archive) {
        GuaranteedJob job = null;
        try {
            job = extractGuaranteedJob(conn, set, includeContent, includeBizDocErrors, archive);
        } catch (Exception exc) {
            SystemLog2.logError(exc);
        }
        return job;
    }



    /**
     * Builds a job from the current row of a 19-column layout that every caller's statement must
     * produce. Column 1 is the serialized job, 4 the document id, 13 the service name, 18 the job
     * id and 19 the job type. Returns null when column 1 cannot be decoded; archive reads load the
     * document under the "Archive" label.
     */
    private static GuaranteedJob extractGuaranteedJob(Connection conn, ResultSet set, boolean includeContent, boolean includeBizDocErrors, boolean archive)
                            throws SQLException, DatastoreException, ProfileStoreException, DeliveryException, IOException {
        GuaranteedJob job = null;
        byte[] data = set.getBytes(1);
        job = dbDataToType(data);
        if (job == null)
            return null;

     
        job.setTimeCreated(SQLWrappers.getTimestamp(set,2).getTime());        
        job.setTimeUpdated(SQLWrappers.getTimestamp(set,3).getTime());
        String bizDocId = set.getString(4);

        if(!archive)
            job.setBizDocEnvelope(BizDocStore.getDocument(conn, bizDocId, includeContent, includeBizDocErrors));
        else
            job.setBizDocEnvelope(BizDocStore.getDocument(conn, bizDocId, includeContent, "Archive", includeBizDocErrors));

     
        job.setStatus(GuaranteedJob.codeForMsg(set.getString(5)));                                  
        job.setTTW(set.getLong(6));
        job.setRetries(set.getInt(7));
        job.setRetryLimit(set.getInt(8));
        job.setRetryFactor(set.getInt(9));
        job.setTransportStatus(set.getString(10));
        job.setTransportStatusMessage(set.getString(11));
        job.setTransportTime(set.getLong(12));
        
          
          setInputData(conn, job, bizDocId, includeContent, includeBizDocErrors); 
           
          DeliveryService ds = DeliveryUtils.getRegistedDeliveryService(set.getString(13), job.getBizDocEnvelope());    
          if(ds != null){
            job.setService(ds);
          }


        job.setServerId(set.getString(14));
        byte[] output = set.getBytes(15);
        if(output != null) {
          job.setOutputData(IDataCodingUtil.binDecode(output));
        }
        job.setQueueName(set.getString(16));
        job.setInvokeAsUser(set.getString(17));
        job.setJobId(set.getString(18));
        String jobType = set.getString(19);     

        // As in getTasks, the job type column is copied into the input data under jobType.
        ValuesEmulator.put(job.getInputData(),"jobType",jobType);
        return job;
    }
}
