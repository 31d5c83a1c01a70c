package com.zallador.app.tn.eda.processors;

import com.wm.app.tn.cache.ICacheManager;
import com.wm.app.tn.cache.TNCacheService;
import com.wm.app.tn.cache.impl.EhCacheManager;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.util.StringUtil;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.constructs.blocking.CacheEntryFactory;
import net.sf.ehcache.constructs.blocking.SelfPopulatingCache;

/**
 * This class handles SFCHART data population.
 * It handles Create, Delete, Update(on occurance of NewStatus, from DONE to RESUBMIT or REPROCESS) data.
 *
 */
public abstract class SfChartBaseReceiver extends AbstractBaseCommandReceiver {
  // This map retains B2B status, B2B status number mapping. It looksup status number based on status
  protected final static Map<String, Integer> processingStatusMap = new HashMap<String, Integer>();

  /**
   * This stays null when the cache manager is not an EhCacheManager, so users must check it before
   * use.
   */
  protected static Ehcache spCache = null;

  protected final static String cacheName = "PopulateSFSummaryDataCache";

  public static final String TN_EDA_POPULATESFSUMMARYDATACACHE_MAXELEMENTSINMEMORY = "tn.eda.PopulateSFSummaryDataCache.maxElementsInMemory";
  
  static {
    // Fill the processingStatusMap with b2b status, status number mapping
    processingStatusMap.put("DONE", 1);
    // Status names must match exactly, including case and spacing. An unlisted status returns null
    // from get.
    processingStatusMap.put("ABORTED", 2);
    processingStatusMap.put("DONE W/ ERRORS", 3);
    processingStatusMap.put("POLLABLE", 4);
    processingStatusMap.put("QUEUED", 5);
    processingStatusMap.put("ACCEPTED", 6);
    processingStatusMap.put("ACCEPTED W/ ERRORS", 7);
    processingStatusMap.put("RESUBMITTING", 8);
    processingStatusMap.put("REPROCESSING", 9);
    processingStatusMap.put("RESUBMITTED", 10);
    processingStatusMap.put("REPROCESSED", 11);
    processingStatusMap.put("RESUBMITTED AND ABORTED", 12);
    processingStatusMap.put("REPROCESSED AND ABORTED", 13);
    processingStatusMap.put("RESUBMITTED W/ ERROR", 14);
    processingStatusMap.put("REPROCESSED W/ ERROR", 15);
    processingStatusMap.put("NOT ROUTED", 16);

  }
  protected static List<String> requiredStatusChange = new ArrayList<String>();

  static {
    // Add the status which causes the chart to be update.
    requiredStatusChange.add("DONE");
    requiredStatusChange.add("RESUBMITTED");
    requiredStatusChange.add("REPROCESSED");
    requiredStatusChange.add("DONE W/ ERRORS");
    requiredStatusChange.add("REPROCESSED W/ ERROR");
    requiredStatusChange.add("RESUBMITTED W/ ERROR");

    ICacheManager cacheManager = TNCacheService.getInstance().getCacheManager();
    if (cacheManager instanceof EhCacheManager) {
      CacheManager manager = ((EhCacheManager) cacheManager).getNativeCacheManager();
      // Cache arguments: no disk overflow, not eternal, 60 s time to live and 1800 s time to idle,
      // so entries expire after 60 s at most. addCache fails if a cache with this name already
      // exists, which would abort class initialization.
      manager.addCache(new net.sf.ehcache.Cache(SfChartBaseReceiver.cacheName, getMaxElementsInMemory(TN_EDA_POPULATESFSUMMARYDATACACHE_MAXELEMENTSINMEMORY), false, false, 60L, 1800L));
      // The self-populating wrapper creates an entry on the first get of any key, so lookups never
      // miss. The value is a WeakReference to a fresh Object, carrying no data, and nothing else
      // holds that Object.
      spCache = new SelfPopulatingCache(manager.getCache(SfChartBaseReceiver.cacheName), new CacheEntryFactory() {
        public Object createEntry(Object key) throws Exception {
          return new WeakReference(new Object());
        }
      });
    }
  }

  /**
   * This class is used to store the SF_SUMMARY_DATA table.
   * Fields for prepared statement and other operation.
   *
   */
  protected final class SFSummaryData {

    /**
     * Sender, receiver, status, half hour and date are the grouping fields. internalDocumentId and
     * totalCount are carried along but are not part of the key.
     */
    private String senderId;
    private String receiverId;
    private Integer processingstatus;
    private Integer halfHour;
    private Date transactionDate;
    private String internalDocumentId;
    private Integer totalCount;

    public SFSummaryData(String senderId, String receiverId, Integer processingstatus, String internalDocumentId,
        Integer halfHour, Date transactionDate, Integer totalCount) {
      this.senderId = senderId;
      this.receiverId = receiverId;
      this.processingstatus = processingstatus;
      this.internalDocumentId = internalDocumentId;
      this.halfHour = halfHour;
      this.transactionDate = transactionDate;
      this.totalCount = totalCount;
    }

    /**
     * Key built from sender, receiver, status, half hour and transaction date, as MD5 digest if it can be computed.
     */
    public String toString() {
      // Documents in the same group get the same key. Null fields appear as "null" in the text.
      // The fallback returns the raw concatenation, not a digest.
      try {
        return StringUtil
            .getMD5DigestString(senderId + receiverId + processingstatus + halfHour + transactionDate);
      } catch (Throwable t) {
        return senderId + receiverId + processingstatus + halfHour + transactionDate;
      }
    }

    public String getSenderId() {
      return senderId;
    }

    public String getReceiverId() {
      return receiverId;
    }

    public Integer getProcessingstatus() {
      return processingstatus;
    }

    public Integer getHalfHour() {
      return halfHour;
    }

    public Date getTransactionDate() {
      return transactionDate;
    }

    public String getInternalDocumentId() {
      return internalDocumentId;
    }

    public Integer getTotalCount() {
      return totalCount;
    }

    public void setSenderId(String senderId) {
      this.senderId = senderId;
    }

    public void setReceiverId(String receiverId) {
      this.receiverId = receiverId;
    }

    public void setProcessingstatus(Integer processingstatus) {
      this.processingstatus = processingstatus;
    }

    public void setHalfHour(Integer halfHour) {
      this.halfHour = halfHour;
    }

    public void setTransactionDate(Date transactionDate) {
      this.transactionDate = transactionDate;
    }

    public void setInternalDocumentId(String internalDocumentId) {
      this.internalDocumentId = internalDocumentId;
    }

    public void setTotalCount(Integer totalCount) {
      this.totalCount = totalCount;
    }
  }

  /**
   * Check for null fields in the SFSummaryData.
   * 
   * @param sfSummaryData
   * @return true if the given SFSummaryData is not null and its sender id, receiver id and transaction date are null.
   */
  protected boolean isSummaryNull(final SFSummaryData sfSummaryData) {
    // All three fields must be null. A null argument returns false.
    if (sfSummaryData != null && sfSummaryData.getSenderId() == null && sfSummaryData.getReceiverId() == null
        && sfSummaryData.getTransactionDate() == null) {
      return true;
    }
    return false;
  }

  /**
   * Gets the ROW_ID from the map table(SF_SUMMARY_DATA map table) which is present with doc id.
   * 
   * @param conn - Datastore connection
   * @param docId - Document id
   * @return ROW_ID
   * @throws SQLException
   */
  protected String getRowIdFromMap(final Connection conn, final String docId) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Returns "" rather than null when the document has no mapping, so callers must test for the
      // empty string.
      stmt = SQLStatements.prepareStatement(conn, "select.sfsummaryData.map");
      SQLWrappers.setString(stmt, 1, docId);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return "";
      } else {
        return rs.getString(1);
      }
    } catch (SQLException e) {
      // handleSQLException runs before the exception is rethrown. The exception always reaches the
      // caller.
      Datastore.handleSQLException(conn, e);
      throw e;
    } finally {
      // The result set is closed before the statement is released.
      if (rs != null) {
        rs.close();
      }

      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * Gets the ROW_ID, which is present on same grouping fields.
   * 
   * @param conn
   * @param sfSummaryData
   * @return ROW_ID
   * @throws SQLException
   */
  
  protected String getRowPresent(final Connection conn, final SFSummaryData sfSummaryData) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The parameter order must match the statement: sender, receiver, status, half hour, date.
      // Returns "" when no row has this group.
      stmt = SQLStatements.prepareStatement(conn, "select.id.sfsummaryData");
      SQLWrappers.setString(stmt, 1, sfSummaryData.getSenderId());
      SQLWrappers.setString(stmt, 2, sfSummaryData.getReceiverId());
      SQLWrappers.setInteger(stmt, 3, sfSummaryData.getProcessingstatus());
      SQLWrappers.setInteger(stmt, 4, sfSummaryData.getHalfHour());
      stmt.setDate(5, sfSummaryData.getTransactionDate());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // No row is present for the given set of data
        return "";
      } else {
        return rs.getString(1);
      }
    } catch (SQLException e) {
      Datastore.handleSQLException(conn, e);
      throw e;
    } finally {
      if (rs != null) {
        rs.close();
      }

      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * This returns the SFSummaryData based on ROW_ID.
   * 
   * @param conn
   * @param rowId
   * @return the SFSummayrData based on ROW_ID.
   * @throws SQLException
   */
  protected SFSummaryData getSfSummaryDataById(final Connection conn, final String rowId) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = SQLStatements.prepareStatement(conn, "select.all.sfsummaryData.byrowid");
      SQLWrappers.setString(stmt, 1, rowId);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        // No row is present for the given ROW_ID
        return null;
      } else {
        // The column order differs from the constructor: 3 is the half hour, 4 the date and 5 the
        // status. The row has no document id, so it is set to null, and getInt turns SQL NULL into
        // 0.
        return new SFSummaryData(rs.getString(1), rs.getString(2), rs.getInt(5), null, rs.getInt(3), rs.getDate(4),
            rs.getInt(6));
      }
    } catch (SQLException e) {
      Datastore.handleSQLException(conn, e);
      throw e;
    } finally {
      if (rs != null) {
        rs.close();
      }

      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * This method updates the SF_SUMMARY_DATA map table entry of the given doc id to point to newRowId.
   * 
   * @param conn
   * @param newRowId
   * @param docId
   * @throws SQLException
   */
  protected void updateMapTable(final Connection conn, final String newRowId, final String docId) throws SQLException {
    PreparedStatement stmt = null;
    try {
      stmt = SQLStatements.prepareStatement(conn, "update.sfsummaryData.map");
      // The new row id binds first and the document id second, the reverse of
      // insertIntoChartDocIdMap.
      SQLWrappers.setString(stmt, 1, newRowId);
      SQLWrappers.setString(stmt, 2, docId);
      stmt.executeUpdate();
    } catch (SQLException e) {
      Datastore.handleSQLException(conn, e);
      throw e;
    } finally {
      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * Deletes the SFSummaryData based on ROW_ID in SF_SUMMARY_DATA table
   * 
   * @param conn
   * @param oldRowId
   * @throws SQLException
   */
  protected void deleteFromSfTransaction(final Connection conn, final String oldRowId) throws SQLException {
    PreparedStatement stmt = null;
    try {
      // Only the summary row is deleted. Map entries that point to this ROW_ID are left untouched.
      stmt = SQLStatements.prepareStatement(conn, "delete.sfsummaryData.byrowid");
      SQLWrappers.setString(stmt, 1, oldRowId);
      stmt.executeUpdate();
    } catch (SQLException e) {
      Datastore.handleSQLException(conn, e);
      throw e;
    } finally {
      SQLStatements.releaseStatement(stmt);
    }
  }

  /**
   * Adds an entry in the SF_SUMMARY_DATA map table
   * 
   * @param conn
   * @param id
   * @param docId
   * @throws SQLException
   */
  protected void insertIntoChartDocIdMap(final Connection conn, final String id, final String docId)
      throws SQLException {
    PreparedStatement stmt = null;
    try {
      stmt = SQLStatements.prepareStatement(conn, "insert.sfsummaryData.map");
      SQLWrappers.setString(stmt, 1, docId);
      SQLWrappers.setString(stmt, 2, id);
      stmt.executeUpdate();
    } catch (SQLIntegrityConstraintViolationException e) {
      throw e;
    } catch (SQLException e) {
      Datastore.handleSQLException(conn, e);
      throw e;
    } finally {
      SQLStatements.releaseStatement(stmt);
    }
  }
}
