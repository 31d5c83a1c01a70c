package com.wm.app.tn.db;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.queryutils.GenericSearchParser;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.tpa.TPA;
import com.wm.app.tn.tpa.TPAException;
import com.wm.app.tn.tpa.TPALock;
import com.wm.app.tn.tpa.TPATemplateDef;
import com.wm.app.tn.util.ClusterSyncUtil;
import com.wm.app.tn.util.Config;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class provides a means of performing database operations on Trading
 * Partner Agreements.
 */
public class TPAOps {

    /** Identifier for the TPAID entry */
    public static final String TPAID = "TpaID";

    /** Identifier for the Sender entry */
    public static final String SENDERID = "SenderID";

    /** Identifier for the Receiver entry */
    public static final String RECEIVERID = "ReceiverID";

    /** Identifier for the AgreementID entry */
    public static final String AGREEMENTID = "AgreementID";

    /** Identifier for the Created entry */
    public static final String CREATED = "TimeCreated";

    /** Identifier for the Last Modified entry */
    public static final String LASTMODIFIED = "LastModified";

    /** Identifier for the ControlNumber entry */
    public static final String CONTROLNUMBER = "ControlNumber";

    /** Identifier for the Status entry */
    public static final String STATUS = "Status";

    /** Identifier for the ExportService entry */
    public static final String EXPORTSERVICE = "ExportService";

    /** Identifier for the InitService entry */
    public static final String INITSERVICE = "InitService";

    /** Identifier for the Validation Service entry */
    public static final String VALIDATIONSERVICE = "ValidationSvc";

    /** Identifier for the DataSchema entry */
    public static final String DATASCHEMA = "DataSchema";

    /** Identifier for the DataStatus entry */
    public static final String DATASTATUS = "DataStatus";

    /** Identifier for the TPA Data entry */
    public static final String TPADATA = "TpaData";

    /** Identifier for the Version entry */
    public static final String VERSION = "Version";

    /** Identifier for the Description entry */
    public static final String DESCRIPTION = "Description";

    // Lock time
    private static final long DBLOCK_EXPIRED = 300000; // 5 minutes

    /**
     * Every lock in this class uses this name with the TPA ID, so all of these methods serialize
     * on the same record.
     */
    private static final String DBLOCK_NAME = "TPA Lock";

    public static void addTPA(TPA tpa) throws SQLException, TPAException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Datastore.getConnection();
            // The duplicate check runs on the same connection as the insert. A key already in use
            // is rejected before an ID is drawn.
            String tpaID = tpaExists(conn, tpa.getSenderID(), tpa
                    .getReceiverID(), tpa.getAgreementID());
            if (tpaID != null) {
                throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA",
                        SystemLog2.clientFormat(3, 6032));
            }

            stmt = SQLStatements.prepareStatement(conn, "tpa.insert");
            stmt.clearParameters();

            tpaID = tpa.getTPAID();
            // A TPA without an ID receives the next value from Counter. A TPA that carries an ID
            // keeps it.
            if (tpaID == null) {
                tpaID = Counter.next();
                tpa.setTPAID(tpaID);
            }

            // The parameter order is the column order of the TPA row. The retrieve methods read
            // columns back by these same positions, 1 to 16.
            SQLWrappers.setCharString(stmt, 1, tpaID);
            SQLWrappers.setCharString(stmt, 2, tpa.getSenderID());
            SQLWrappers.setCharString(stmt, 3, tpa.getReceiverID());
            SQLWrappers.setString(stmt, 4, tpa.getAgreementID());
            // Created and last modified must be in Timestamp.valueOf form, or valueOf throws
            // IllegalArgumentException.
            SQLWrappers.setTimestamp(stmt, 5, Timestamp
                    .valueOf(tpa.getCreated()));
            SQLWrappers.setTimestamp(stmt, 6, Timestamp.valueOf(tpa
                    .getLastModified()));
            // The control number is stored as an int.
            stmt.setInt(7, tpa.getControlNumberInt());
            SQLWrappers.setString(stmt, 8, tpa.getStatus());
            // set the Export service
            SQLWrappers.setString(stmt, 9, tpa.getExportService());
            // set the initiating service
            SQLWrappers.setString(stmt, 10, tpa.getInitService());

            SQLWrappers.setString(stmt, 11, tpa.getDataSchema());
            SQLWrappers.setString(stmt, 12, tpa.getDataStatus());

            // the tpa data
            stmt.setBytes(13, IDataToBytes(tpa.getTPAData()));
            SQLWrappers.setString(stmt, 14, tpa.getVersion());
            SQLWrappers.setString(stmt, 15, tpa.getDescription());

            // set the Validation service
            SQLWrappers.setString(stmt, 16, tpa.getValidationService());
            int rowCount = stmt.executeUpdate();
            // Any row count other than one is reported with the same error as a duplicate key.
            if (rowCount != 1) {
                throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA",
                        SystemLog2.clientFormat(3, 6032));

            }
            // Other cluster nodes are notified only once the insert has succeeded.
            ClusterSyncUtil.notifyChange(ClusterSyncUtil.TPA_CHANGE, null);
        } catch (SQLException sqlex) {
            // The returned connection replaces conn, so the finally block releases whatever
            // handleSQLException hands back.
            conn = Datastore.handleSQLException(conn, sqlex);
            throw sqlex;
        } finally {
            if (stmt != null)
                SQLStatements.releaseStatement(stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }
    
    /**Adds a new record in the TPAtemplateReference table
     * 
     * @param tpa
     * @throws SQLException
     */
    private static void addTPAinTPATemplateReference(TPA tpa)
            throws SQLException {
        if (tpa != null) {
            Connection conn = null;
            PreparedStatement stmt = null;
            try {
                conn = Datastore.getConnection();
                stmt = SQLStatements.prepareStatement(conn,
                        "tpatemplateReference.insert");
                stmt.clearParameters();
                String tpaID = null;
                tpaID = tpa.getTPAID();
                // With a null or empty TPA ID no row is inserted.
                if (tpaID != null && (!tpaID.isEmpty())) {
                    SQLWrappers.setString(stmt, 1, tpaID);
                    TPATemplateDef templateReceived = tpa.getTPATemplate();

                    // Get the template id if system template or get template_Id if its
                    // custom template
                    
                    String templateId = getTemplateId(templateReceived);
                    if (templateId != null && (!templateId.isEmpty())) {
                        SQLWrappers.setString(stmt, 2, templateId);
                    } else {
                        SQLWrappers.setString(stmt, 2, null);
                    }
                    // The reference type is always written as "CUSTOM", whatever the template's
                    // own type.
                    SQLWrappers.setString(stmt, 3, "CUSTOM");
                    stmt.executeUpdate();
                }

            } catch (SQLException ex) {
                conn = Datastore.handleSQLException(conn, ex);
                throw ex;
            } finally {
                if (stmt != null) {
                    SQLStatements.releaseStatement(stmt);
                }
                if (conn != null) {
                    Datastore.releaseConnection(conn);
                }
            }
        }

    }

    /**Function to get template_id
     * 
     * @param template
     * @return
     * @throws SQLException
     */
    private static String getTemplateId(TPATemplateDef template)
            throws SQLException {
        if (template != null) {
            String templateName = null, type = null;
            // "SYSTEM", in any case, resolves the ID by looking up the system template by name and
            // type, and both must be non-empty. Any other type uses the template's own ID.
            if ("SYSTEM".equalsIgnoreCase(template.getType())) {
                templateName = template.getTemplateName();
                type = template.getType();
                if (templateName != null && (!templateName.isEmpty())
                        && type != null && (!type.isEmpty())) {
                    TPATemplateDef sysTemplate = null;
                    try {
                        sysTemplate = TPATemplateOps.getSysTemplateByName(
                                templateName, type);
                        if (sysTemplate != null && sysTemplate.getTemplateID() != null
                                && (!sysTemplate.getTemplateID().isEmpty())) {
                            // A system template that is missing or has an empty ID yields null.
                            return sysTemplate.getTemplateID();
                        } else if (sysTemplate == null) {
                            return null;
                        } else {
                            return null;
                        }
                    } catch (SQLException e) {
                        throw e;
                    }
                }
            } else {
                if (template.getTemplateID() != null
                        && (!template.getTemplateID().isEmpty())) {
                    return template.getTemplateID();
                }
            }
        }
    // null is also returned for a null template and for an empty custom ID. Callers store null in
    // that case.
    return null;   
    }
    
    /**To update TPAtemplateReference when tpa is getting updated
     * 
     * @param tpaToUpdate
     * @throws SQLException
     */
    private static void updateTPAinTPAtemplateReference(TPA tpaToUpdate)
            throws SQLException {
        if (tpaToUpdate != null) {
            Connection conn = null;
            PreparedStatement stmt = null;
            try {
                conn = Datastore.getConnection();
                stmt = SQLStatements.prepareStatement(conn,
                        "tpatemplateReference.update");
                stmt.clearParameters();
                String tpaID = null;
                tpaID = tpaToUpdate.getTPAID();
                if (tpaID != null && (!tpaID.isEmpty())) {
                    TPATemplateDef templateReceived = tpaToUpdate.getTPATemplate();
                    // Get the template id if system template or get template_Id if its
                    // custom template
                    String templateId = getTemplateId(templateReceived);
                    if (templateId != null && (!templateId.isEmpty())) {
                        // Parameter 1 is the template ID and parameter 2 the TPA ID, the reverse
                        // of the insert order.
                        SQLWrappers.setString(stmt, 1, templateId);
                    } else {
                        SQLWrappers.setString(stmt, 1, null);
                    }
                    SQLWrappers.setString(stmt, 2, tpaID);
                    
                }

                stmt.executeUpdate();
            } catch (SQLException exp) {
                conn = Datastore.handleSQLException(conn, exp);
                throw exp;
            } finally {
                if (stmt != null) {
                    SQLStatements.releaseStatement(stmt);
                }
                if (conn != null) {
                    Datastore.releaseConnection(conn);
                }
            }
        }
    }

    public static TPA getTPAByID(String tpaID) throws TPAException,
            SQLException {

        String exists[] = isLockRequiredByID(null, tpaID);
        // A null array means no row matched. A null first element means the row carries no id.
        // Both yield null without taking a lock.
        if (exists == null || exists[0] == null) {
            return null;
        }
        String lock = exists[1];

        DBLock dblock = null;
        try {
            // A lock is taken only for records that can still change; see isLockRequiredByID.
            if ("true".equals(lock)) {
                dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
                dblock.aquire();
            }

            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            TPA tpa = null;
            ProfileSummary sum = null;
            try {
                conn = Datastore.getConnection();
                stmt = SQLStatements.prepareStatement(conn, "tpa.retrieveByID");
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, tpaID);

                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return null;
                }

                tpa = new TPA();
                tpa.setTPAID(tpaID);
                String senderId = rs.getString(2);
                tpa.setSenderID(senderId);

                // A failed profile lookup is ignored, and the TPA is returned without those names.
                try {
                    sum = ProfileStore.getProfileSummary(senderId);
                } catch (ProfileStoreException e) {
                }
                if (sum != null) {
                    tpa.setSenderCorpName(sum.getCorporationName());
                    tpa.setSenderOrgUnitName(sum.getOrgUnitName());
                }

                String receiverId = rs.getString(3);
                tpa.setReceiverID(receiverId);

                try {
                    sum = ProfileStore.getProfileSummary(receiverId);
                } catch (ProfileStoreException e) {
                }
                if (sum != null) {
                    tpa.setReceiverCorpName(sum.getCorporationName());
                    tpa.setReceiverOrgUnitName(sum.getOrgUnitName());
                }

                tpa.setAgreementID(rs.getString(4));
                // Timestamp.toString gives the Timestamp.valueOf form, so these strings can be
                // passed back to updateField unchanged.
                tpa.setCreated(SQLWrappers.getTimestamp(rs, 5).toString());
                tpa.setLastModified(SQLWrappers.getTimestamp(rs, 6).toString());
                // JDBC getInt returns 0 for SQL NULL, so a missing control number reads as "0".
                tpa.setControlNumber(Integer.toString(rs.getInt(7)));
                tpa.setStatus(rs.getString(8));
                tpa.setExportService(rs.getString(9));
                tpa.setInitService(rs.getString(10));
                tpa.setDataSchema(rs.getString(11));
                tpa.setDataStatus(rs.getString(12));
                tpa.setTPAData(bytesToIData(rs.getBytes(13)));
                tpa.setVersion(rs.getString(14));
                tpa.setDescription(rs.getString(15));
                tpa.setValidationService(rs.getString(16));

                return tpa;
            } catch (SQLException e) {
                conn = Datastore.handleSQLException(conn, e);
                e.printStackTrace();
                throw e;
            } finally {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    SQLStatements.releaseStatement(stmt);
                if (conn != null)
                    Datastore.releaseConnection(conn);
            }
        } finally {
            if (dblock != null)
                dblock.release();
        }
    }

    /**
     * Retrieve the TPA record which matches the criteria.
     * 
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     */
    public static TPA getTPA(String senderID, String receiverID,
            String agreementID) throws TPAException, SQLException {
        // check the status to see if a lock is required
        String tpaid_status[] = isLockRequired(null, senderID, receiverID,
                agreementID);
        if (tpaid_status == null || tpaid_status[0] == null) {
            return null;
        }
        String tpaID = tpaid_status[0];
        String lock = tpaid_status[1];

        DBLock dblock = null;
        try {
            if ("true".equals(lock)) {
                dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
                dblock.aquire();
            }

            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            TPA tpa = null;
            ProfileSummary sum = null;
            try {
                conn = Datastore.getConnection();
                stmt = SQLStatements.prepareStatement(conn, "tpa.retrieve");
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, senderID);
                SQLWrappers.setCharString(stmt, 2, receiverID);
                SQLWrappers.setString(stmt, 3, agreementID);

                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return null;
                }

                tpa = new TPA();
                tpa.setTPAID(rs.getString(1));
                String senderId = rs.getString(2);
                tpa.setSenderID(senderId);

                try {
                    sum = ProfileStore.getProfileSummary(senderId);
                } catch (ProfileStoreException e) {
                }
                if (sum != null) {
                    tpa.setSenderCorpName(sum.getCorporationName());
                    tpa.setSenderOrgUnitName(sum.getOrgUnitName());
                }

                String receiverId = rs.getString(3);
                tpa.setReceiverID(receiverId);

                try {
                    sum = ProfileStore.getProfileSummary(receiverId);
                } catch (ProfileStoreException e) {
                }
                if (sum != null) {
                    tpa.setReceiverCorpName(sum.getCorporationName());
                    tpa.setReceiverOrgUnitName(sum.getOrgUnitName());
                }

                // The agreement ID is taken from the argument, not from column 4.
                tpa.setAgreementID(agreementID);
                tpa.setCreated(SQLWrappers.getTimestamp(rs, 5).toString());
                tpa.setLastModified(SQLWrappers.getTimestamp(rs, 6).toString());
                tpa.setControlNumber(Integer.toString(rs.getInt(7)));
                tpa.setStatus(rs.getString(8));
                tpa.setExportService(rs.getString(9));
                tpa.setInitService(rs.getString(10));
                tpa.setDataSchema(rs.getString(11));
                tpa.setDataStatus(rs.getString(12));
                tpa.setTPAData(bytesToIData(rs.getBytes(13)));
                tpa.setVersion(rs.getString(14));
                tpa.setDescription(rs.getString(15));
                tpa.setValidationService(rs.getString(16));

                return tpa;
            } catch (SQLException e) {
                conn = Datastore.handleSQLException(conn, e);
                e.printStackTrace();
                throw e;
            } finally {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    SQLStatements.releaseStatement(stmt);
                if (conn != null)
                    Datastore.releaseConnection(conn);
            }
        } finally {
            if (dblock != null)
                dblock.release();
        }
    }
    
    /**
     * This reads display names from the TPA object as given, not from the database.
     */
    private static boolean isSystemTPA(TPA tpa){
        boolean ret = false;
        // Both conditions must hold: the agreement ID is EDITPA or RNIFTPA, ignoring case, and
        // both display names are "Unknown", also ignoring case.
        if (("EDITPA".equalsIgnoreCase(tpa.getAgreementID()) || "RNIFTPA".equalsIgnoreCase(tpa.getAgreementID())) &&
                ("Unknown".equalsIgnoreCase(tpa.getSenderDisplayName()) && "Unknown".equalsIgnoreCase(tpa.getReceiverDisplayName()))) {
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * Every non-null field is written, an empty string is stored as null, and a null field leaves
     * the column untouched. The record ID is looked up by the key when the TPA carries none.
     */
    public static void updateTPA(String senderID, String receiverID,
            String agreementID, TPA tpa) throws TPAException, SQLException {
        String tpaID = tpa.getTPAID();
        if (tpaID == null) {
            tpaID = tpaExists(null, senderID, receiverID, agreementID);
        }

        if (tpaID == null) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA/",
                    SystemLog2.clientFormat(3, 6033));
        }
        
        
        // acquire a lock before updating the TPA record
        DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
        try {
            dblock.aquire();

            Connection conn = null;

            try {
                conn = Datastore.getConnection();
                // Autocommit is off so that every field written below commits or rolls back as one
                // unit.
                conn.setAutoCommit(false);
                // update all non null fields
                
                /*
                 * Do not allow modification to control number,exchange service,initService etc.
                 * in case of system tpa in cloud mode.
                 */
                if (!ServerManager.isCloudMode()  || (ServerManager.isCloudMode() && !isSystemTPA(tpa))) {
                    if (tpa.getControlNumber() != null) {
                        if (I18NUtil.isEqual(tpa.getControlNumber(), "")) {
                            tpa.setControlNumber(null);
                        }
                        updateField(conn, CONTROLNUMBER, tpa.getControlNumber(),
                                senderID, receiverID, agreementID);
                    }
                    if (tpa.getExportService() != null) {
                        if (I18NUtil.isEqual(tpa.getExportService(), "")) {// to clear out the old value
                            tpa.setExportService(null);
                        }
                        updateField(conn, EXPORTSERVICE, tpa.getExportService(),
                                senderID, receiverID, agreementID);
                    }
                    if (tpa.getInitService() != null) {
                        // to clear out the old value
                        if (I18NUtil.isEqual(tpa.getInitService(), "")) {
                            tpa.setInitService(null);
                        }
                        updateField(conn, INITSERVICE, tpa.getInitService(), senderID,
                                receiverID, agreementID);
                    }
                    if (tpa.getValidationService() != null) {
                        // to clear out the old value
                        if (I18NUtil.isEqual(tpa.getValidationService(), "")) {
                            tpa.setValidationService(null);
                        }
                        updateField(conn, VALIDATIONSERVICE, tpa
                                .getValidationService(), senderID, receiverID,
                                agreementID);
                    }
                    if (tpa.getDataSchema() != null) {
                        // to clear out the old value
                        if (I18NUtil.isEqual(tpa.getDataSchema(), "")) {
                            tpa.setDataSchema(null);
                        }
                        updateField(conn, DATASCHEMA, tpa.getDataSchema(), senderID,
                                receiverID, agreementID);
                    }
                    if (tpa.getDescription() != null) {
                        // to clear out the old value
                        if (I18NUtil.isEqual(tpa.getDescription(), "")) {
                            tpa.setDescription(null);
                        }
                        updateField(conn, DESCRIPTION, tpa.getDescription(),
                                senderID, receiverID, agreementID);
                    }
                }
                

                // the last modified time is always updated
                updateField(conn, LASTMODIFIED, tpa.getLastModified(), senderID,
                        receiverID, agreementID);

                if (tpa.getStatus() != null) {
                    // to clear out the old value
                    if (I18NUtil.isEqual(tpa.getStatus(), "")) {
                        tpa.setStatus(null);
                    }
                    updateField(conn, STATUS, tpa.getStatus(), senderID, receiverID,
                            agreementID);
                }

                // special comparison for setting/added/removing the data status
                // and tpa Data
                if (tpa.getDataStatus() != null) {
                    // if the new value is empty, the TPA data is cleared as well
                    if (I18NUtil.isEqual(tpa.getDataStatus(), "")) {
                        tpa.setDataStatus(null);
                        tpa.setTPAData(null);
                        updateField(conn, TPADATA, null, senderID, receiverID,
                                agreementID);
                    }

                    updateField(conn, DATASTATUS, tpa.getDataStatus(), senderID,
                            receiverID, agreementID);

                }

                // Non-null data replaces the stored data even when the data status above was left
                // unchanged.
                if (tpa.getTPAData() != null) {
                    updateField(conn, TPADATA, tpa.getTPAData(), senderID,
                            receiverID, agreementID);
                }

                // Other cluster nodes are notified only after the transaction has committed.
                conn.commit();
                ClusterSyncUtil.notifyChange(ClusterSyncUtil.TPA_CHANGE, null);
            } catch (SQLException e) {
                if (conn != null)
                    conn.rollback();
                conn = Datastore.handleSQLException(conn, e);
                throw e;
            } finally {
                if (conn != null) {
                    // Autocommit is restored before the connection goes back, so the next user of
                    // the connection starts in autocommit mode.
                    conn.setAutoCommit(true);
                    Datastore.releaseConnection(conn);
                }
            }
        } finally {
            dblock.release();
        }
    }

    /**
     * Retrieve the control number from a TPA record which matches the criteria.
     * 
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     */
    public static String getControlNumber(String senderID, String receiverID,
            String agreementID) throws TPAException, SQLException {
        String tpaID = tpaExists(null, senderID, receiverID, agreementID);
        if (tpaID == null) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA/",
                    SystemLog2.clientFormat(3, 6033));
        }

        // acquire a lock before getting the control number
        DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
        // The read happens under the record's DBLock, so it cannot interleave with any method here
        // that takes the same lock.
        try {
            dblock.aquire();
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = Datastore.getConnection();
                stmt = SQLStatements
                        .prepareStatement(conn, "tpa.getControlNumber");
                stmt.clearParameters();

                SQLWrappers.setCharString(stmt, 1, senderID);
                SQLWrappers.setCharString(stmt, 2, receiverID);
                SQLWrappers.setString(stmt, 3, agreementID);

                rs = stmt.executeQuery();
                if (!rs.next()) {
                    throw new TPAException(SystemLog2.clientFormat(3, 6004),
                            "TPA/", SystemLog2.clientFormat(3, 6033));
                }

                // JDBC getInt returns 0 for SQL NULL, so a missing control number is returned as
                // "0".
                return Integer.toString(rs.getInt(1));
            }

            catch (SQLException sqlex) {
                conn = Datastore.handleSQLException(conn, sqlex);
                throw sqlex;
            } finally {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    SQLStatements.releaseStatement(stmt);
                if (conn != null)
                    Datastore.releaseConnection(conn);
            }
        } finally {
            dblock.release();
        }
    }

    /**
     * Retrieve the control number and last modified date from a TPA record
     * which matches the criteria.
     * 
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     * @param tpa
     *            the TPA object to store retrieved data.
     */

    public static void getControlNumber(String senderID, String receiverID,
            String agreementID, TPA tpa) throws TPAException, SQLException {
        getControlNumber(senderID, receiverID, agreementID, tpa, true);
    }

    /**
     * With lock false the read runs without the DBLock. The result is written into tpa, not
     * returned.
     */
    public static void getControlNumber(String senderID, String receiverID,
            String agreementID, TPA tpa, boolean lock) throws TPAException,
            SQLException {
        String tpaID = tpa.getTPAID();
        if (tpaID == null) {
            tpaID = tpaExists(null, senderID, receiverID, agreementID);
        }

        if (tpaID == null) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA/",
                    SystemLog2.clientFormat(3, 6033));
        }

        // acquire a lock before getting the control number
        DBLock dblock = null;
        try {
            if (lock) {
                dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
                dblock.aquire();
            }

            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = Datastore.getConnection();
                stmt = SQLStatements.prepareStatement(conn,
                        "tpa.getControlNumberAndLastModified");
                stmt.clearParameters();

                SQLWrappers.setCharString(stmt, 1, senderID);
                SQLWrappers.setCharString(stmt, 2, receiverID);
                SQLWrappers.setString(stmt, 3, agreementID);

                rs = stmt.executeQuery();
                if (!rs.next()) {
                    throw new TPAException(SystemLog2.clientFormat(3, 6004),
                            "TPA/", SystemLog2.clientFormat(3, 6033));
                }

                // Column 1 holds last modified and column 2 the control number, the reverse of
                // their order in the full row.
                tpa.setLastModified(SQLWrappers.getTimestamp(rs, 1).toString());
                tpa.setControlNumber(Integer.toString(rs.getInt(2)));
            }

            catch (SQLException sqlex) {
                conn = Datastore.handleSQLException(conn, sqlex);
                throw sqlex;
            } finally {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    SQLStatements.releaseStatement(stmt);
                if (conn != null)
                    Datastore.releaseConnection(conn);
            }
        } finally {
            if (dblock != null) {
                dblock.release();
            }
        }
    }

    /**
     * Retrieve the control number and the TPA data from a TPA record which
     * matches the criteria.
     * 
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     * @param tpa
     *            the TPA object to store retrieved data.
     */
    public static void getConNumAndTPAData(String senderID, String receiverID,
            String agreementID, TPA tpa) throws TPAException, SQLException {
        getConNumAndTPAData(senderID, receiverID, agreementID, tpa, true);
    }

    /**
     * This behaves like getControlNumber with a TPA argument and also decodes the stored TPA data
     * from column 3.
     */
    public static void getConNumAndTPAData(String senderID, String receiverID,
            String agreementID, TPA tpa, boolean lock) throws TPAException,
            SQLException {
        String tpaID = tpa.getTPAID();
        if (tpaID == null) {
            tpaID = tpaExists(null, senderID, receiverID, agreementID);
        }

        if (tpaID == null) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA/",
                    SystemLog2.clientFormat(3, 6033));
        }

        // acquire a lock before getting the control number
        DBLock dblock = null;
        try {
            if (lock) {
                dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
                dblock.aquire();
            }

            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = Datastore.getConnection();
                stmt = SQLStatements.prepareStatement(conn,
                        "tpa.getConNumAndTPAData");
                stmt.clearParameters();

                SQLWrappers.setCharString(stmt, 1, senderID);
                SQLWrappers.setCharString(stmt, 2, receiverID);
                SQLWrappers.setString(stmt, 3, agreementID);

                rs = stmt.executeQuery();
                if (!rs.next()) {
                    throw new TPAException(SystemLog2.clientFormat(3, 6004),
                            "TPA/", SystemLog2.clientFormat(3, 6033));
                }

                tpa.setLastModified(SQLWrappers.getTimestamp(rs, 1).toString());
                tpa.setControlNumber(Integer.toString(rs.getInt(2)));
                tpa.setTPAData(bytesToIData(rs.getBytes(3)));

            }

            catch (SQLException sqlex) {
                conn = Datastore.handleSQLException(conn, sqlex);
                throw sqlex;
            } finally {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    SQLStatements.releaseStatement(stmt);
                if (conn != null)
                    Datastore.releaseConnection(conn);
            }
        } finally {
            if (dblock != null) {
                dblock.release();
            }
        }
    }

    /**
     * Update the control number of a TPA record with a new control number.
     * 
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     * @param newValue
     *            the new control number to be used.
     */
    public static void updateControlNumber(String senderID, String receiverID,
            String agreementID, String newValue) throws TPAException,
            SQLException {
        String tpaID = tpaExists(null, senderID, receiverID, agreementID);
        if (tpaID == null) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA/",
                    SystemLog2.clientFormat(3, 6033));
        }

        // acquire a lock before updating the control number
        DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
        try {
            dblock.aquire();

            Connection conn = null;
            try {
                conn = Datastore.getConnection();
                conn.setAutoCommit(false);

                // Last modified is set to now even when newValue is null. Both writes commit
                // together.
                updateField(conn, LASTMODIFIED, null, senderID, receiverID,
                        agreementID);

                if (newValue != null) {
                    updateField(conn, CONTROLNUMBER, newValue, senderID,
                            receiverID, agreementID);
                }

                conn.commit();
            } catch (SQLException | TPAException e) {
                if (conn != null)
                    conn.rollback();
                conn = Datastore.handleSQLException(conn, e);
                throw e;
            } finally {
                if (conn != null) {
                    conn.setAutoCommit(true);
                    Datastore.releaseConnection(conn);
                }
            }
        } finally {
            dblock.release();
        }

    }

    /**
     * Update the control number of a TPA record with a new control number.
     * 
     * @param tpaLock
     *            the TPALock object of this TPA record.
     * @param newValue
     *            the new control number to be used.
     */
    public static void updateControlNumber(TPALock tpaLock, String newValue)
            throws TPAException, SQLException {

        // No DBLock is taken here, so the caller's TPALock is expected to be held while this runs.
        if (newValue == null) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004),
                    "TPA/controlNumber", SystemLog2.clientFormat(3, 6034));
        }

        Connection conn = null;

        try {
            conn = Datastore.getConnection();
            conn.setAutoCommit(false);

            Timestamp time = new Timestamp(System.currentTimeMillis());

            updateField(conn, LASTMODIFIED, time.toString(), tpaLock
                    .getSenderID(), tpaLock.getReceiverID(), tpaLock
                    .getAgreementID());
            updateField(conn, CONTROLNUMBER, newValue, tpaLock.getSenderID(),
                    tpaLock.getReceiverID(), tpaLock.getAgreementID());
            conn.commit();
            // The in-memory snapshot is updated only after the commit and uses the same time that
            // was stored.
            tpaLock.getTPA().setLastModified(time.toString());

        } catch (SQLException | TPAException e) {
            if (conn != null)
                conn.rollback();
            conn = Datastore.handleSQLException(conn, e);
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                Datastore.releaseConnection(conn);
            }
        }
    }

    /**
     * Update the data portion of a TPA record.
     * 
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     * @param newValue
     *            The new data to replace the old one.
     */
    public static void updateTPAData(String senderID, String receiverID,
            String agreementID, IData newValue) throws TPAException,
            SQLException {
        // getTPALock acquires the record's lock. The finally block releases it whether or not the
        // update succeeds.
        TPALock tpaLock = getTPALock(senderID, receiverID, agreementID);
        if (tpaLock == null) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA",
                    SystemLog2.clientFormat(3, 6033));
        }

        try {
            updateTPAData(tpaLock, newValue);
        } finally {
            releaseTPALock(tpaLock);
        }
    }

    /**
     * Update the data portion of a TPA record.
     * 
     * @param tpaLock
     *            The lock of the TPA which needs an update.
     * @param newValue
     *            The new data to replace the old one.
     */
    public static void updateTPAData(TPALock tpaLock, IData newValue)
            throws TPAException, SQLException {

        if (newValue == null) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004),
                    "TPA/tpaData", SystemLog2.clientFormat(3, 6035));

        }

        // This is the snapshot read when the lock was acquired, not a fresh read.
        TPA tpa = tpaLock.getTPA();

        // if the status and dataStatus fields indicate an immutable state,
        // nothing can be updated.
        if ("agreed".equals(tpa.getStatus())
                && "immutable".equals(tpa.getDataStatus())) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004),
                    "TPA/dataStatus", SystemLog2.clientFormat(3, 6036));
        }

        Connection conn = null;

        try {
            conn = Datastore.getConnection();
            conn.setAutoCommit(false);

            Timestamp time = new Timestamp(System.currentTimeMillis());

            updateField(conn, LASTMODIFIED, time.toString(), tpaLock
                    .getSenderID(), tpaLock.getReceiverID(), tpaLock
                    .getAgreementID());
            updateField(conn, TPADATA, newValue, tpaLock.getSenderID(), tpaLock
                    .getReceiverID(), tpaLock.getAgreementID());

            conn.commit();
            tpaLock.getTPA().setLastModified(time.toString());
        } catch (SQLException e) {
            if (conn != null)
                conn.rollback();
            conn = Datastore.handleSQLException(conn, e);
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                Datastore.releaseConnection(conn);
            }
        }
    }

    /**
     * Increments the control number of the matching TPA record, updates it in
     * the database, and returns the new control number. The TPA record is
     * locked for the duration of the call and the lock is always released
     * before returning.
     * 
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     * @return next control number.
     */

    public static String getNextControlNumber(String senderID,
            String receiverID, String agreementID) throws TPAException,
            SQLException {
        TPALock tpaLock = getTPALock(senderID, receiverID, agreementID);
        if (tpaLock == null) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA/",
                    SystemLog2.clientFormat(3, 6033));
        }

        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            conn.setAutoCommit(false);

            // need to updated the LastModified field first before setting
            // the Control Number. Cause the call to updateField throws
            // an exception if there was no record updated in the TPA table.

            updateField(conn, LASTMODIFIED, null, tpaLock.getSenderID(),
                    tpaLock.getReceiverID(), tpaLock.getAgreementID());

            // The control number comes from the snapshot read when the TPALock was taken. While
            // that lock is held, other paths here that lock the same id cannot change it. For
            // example, a stored 41 makes next "42". At Integer.MAX_VALUE the sum wraps to
            // Integer.MIN_VALUE.
            TPA tpa = tpaLock.getTPA();
            int controlNumber = tpa.getControlNumberInt();
            String next = Integer.toString(controlNumber + 1);

            // These arguments name the same record as the tpaLock getters, because getTPALock
            // copies them into the TPA it builds.
            updateField(conn, CONTROLNUMBER, next, senderID, receiverID,
                    agreementID);

            conn.commit();

            // also need to set the timestamp of lastModified in the memory
            Timestamp time = new Timestamp(System.currentTimeMillis());
            tpaLock.getTPA().setLastModified(time.toString());
            return next;
        } catch (SQLException e) {
            if (conn != null)
                conn.rollback();
            conn = Datastore.handleSQLException(conn, e);

            // The error is recorded on the TPALock before the exception is rethrown and the lock
            // is released in the finally block.
            tpaLock.setError(SystemLog2.serverFormat(3, 6004),
                    "TPA/controlNumber", SystemLog2.serverFormat(3, 6037));
            throw e;
        } finally {
            if (conn != null) {
                conn.setAutoCommit(true);
                Datastore.releaseConnection(conn);
            }
            // The lock is released here on success and on failure alike, so callers of
            // getNextControlNumber never release it themselves.
            releaseTPALock(tpaLock);
        }
    }

    /**
     * Delete a TPA record from the database.
     * 
     * @param tpaID
     *            The tpaID of the TPA.
     */
    public static void deleteTPAByID(String tpaID) throws TPAException,
            SQLException {
        // A null ID returns silently. Unlike deleteTPA, this path takes no DBLock.
        if (tpaID == null) {
            return;
        }
        PreparedStatement stmt = null;
        Connection conn = null;
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "tpa.deleteByID");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, tpaID);

            int rowCount = stmt.executeUpdate();
            // Zero rows means no record had this ID. More than one means the ID matched several
            // records.
            if (rowCount == 0) {
                throw new TPAException(SystemLog2.clientFormat(3, 6003),
                        "TPA/", SystemLog2.clientFormat(3, 6042, tpaID));
            } else if (rowCount != 1) { // should never happen
                throw new TPAException(SystemLog2.clientFormat(3, 6003),
                        "TPA/", SystemLog2.clientFormat(3, 6038));
            }
        } catch (SQLException e) {
            conn = Datastore.handleSQLException(conn, e);
            throw e;
        } finally {
            if (stmt != null)
                SQLStatements.releaseStatement(stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    /**
     * Delete a TPA record from the database.
     * 
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     */
    public static void deleteTPA(String senderID, String receiverID,
            String agreementID) throws TPAException, SQLException {
        // The record's ID is needed only to name the DBLock. The delete itself matches on the
        // three-part key.
        String tpaID = tpaExists(null, senderID, receiverID, agreementID);
        if (tpaID == null) {

            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA/",
                    SystemLog2.clientFormat(3, 6033));
        }

        // acquire a lock before deleting the TPA record
        DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
        try {
            dblock.aquire();

            PreparedStatement stmt = null;
            Connection conn = null;
            try {
                conn = Datastore.getConnection();
                stmt = SQLStatements.prepareStatement(conn, "tpa.delete");
                stmt.clearParameters();
                SQLWrappers.setCharString(stmt, 1, senderID);
                SQLWrappers.setCharString(stmt, 2, receiverID);
                SQLWrappers.setString(stmt, 3, agreementID);

                int rowCount = stmt.executeUpdate();
                if (rowCount == 0) {
                    throw new TPAException(SystemLog2.clientFormat(3, 6003),
                            "TPA/", SystemLog2.clientFormat(3, 6033));
                } else if (rowCount != 1) { // should never happen
                    throw new TPAException(SystemLog2.clientFormat(3, 6003),
                            "TPA/", SystemLog2.clientFormat(3, 6038));
                }
            } catch (SQLException e) {
                conn = Datastore.handleSQLException(conn, e);
                throw e;
            } finally {
                if (stmt != null)
                    SQLStatements.releaseStatement(stmt);
                if (conn != null)
                    Datastore.releaseConnection(conn);
            }
        } finally {
            dblock.release();
        }
    }

    /**
     * Change the status of a TPA record.
     * 
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     * @param newStatus
     *            The new status value used to replace the old one.
     */
    public static void changeStatus(String senderID, String receiverID,
            String agreementID, String newStatus) throws TPAException,
            SQLException {
        String tpaID = tpaExists(null, senderID, receiverID, agreementID);
        if (tpaID == null) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA/",
                    SystemLog2.clientFormat(3, 6033));
        }

        TPA tpa = null;

        // acquire a lock before updating the status of TPA
        DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
        try {
            dblock.aquire();

            Connection conn = null;

            try {
                conn = Datastore.getConnection();
                conn.setAutoCommit(false);

                // Last modified is updated even when newStatus is null. Both writes commit in one
                // transaction.
                updateField(conn, LASTMODIFIED, null, senderID, receiverID,
                        agreementID);

                if (newStatus != null) {

                    updateField(conn, STATUS, newStatus, senderID, receiverID,
                            agreementID);

                }
                conn.commit();
            } catch (SQLException e) {
                if (conn != null)
                    conn.rollback();
                conn = Datastore.handleSQLException(conn, e);
                throw e;
            } finally {
                if (conn != null) {
                    conn.setAutoCommit(true);
                    Datastore.releaseConnection(conn);
                }
            }
        } finally {
            dblock.release();
        }
    }

    /**
     * Changes the status of TPA records who's id are given.
     * 
     * @param tpaID
     *            the list of tpa ids whose records have to be changed
     * @param newStatus
     *            the status value to be set
     * @exception SQLException
     *                on database errors.
     */

    public static void changeStatus(String[] tpaID, String newStatus)
            throws TPAException, SQLException {

        DBLock dblock = null;
        Connection conn = null;
        PreparedStatement stmt = null;

        // Each ID is locked, updated and unlocked in turn, in autocommit mode. A failure stops the
        // loop, and the IDs already processed keep their new status. An empty array does nothing.
        for (int i = 0; i < tpaID.length; i++) {
            conn = null;
            stmt = null;
            // acquire a lock before updating the status of TPA
            dblock = new DBLock(tpaID[i], DBLOCK_EXPIRED, DBLOCK_NAME);
            try {
                dblock.aquire();

                try {

                    conn = Datastore.getConnection();
                    stmt = SQLStatements.prepareStatement(conn,
                            "tpa.updateStatusByID");

                    SQLWrappers.setString(stmt, 1, newStatus);
                    // Parameter 2 sets last modified to the database's current time.
                    SQLWrappers.setNow(stmt, 2);
                    SQLWrappers.setCharString(stmt, 3, tpaID[i]);

                    stmt.executeUpdate();

                } catch (SQLException e) {
                    conn = Datastore.handleSQLException(conn, e);
                    throw e;
                } finally {

                    SQLStatements.releaseStatement(stmt);
                    if (conn != null)
                        Datastore.releaseConnection(conn);
                }
            } finally {
                dblock.release();
            }
        }
    }

    /**
     * Get an read-write lock of a TPA record which matches the criteria. <b>The
     * TPALock object get by this function should always get released by
     * releaseTPALock(), preferrably in the finally block.</b>
     * 
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     */
    public static TPALock getTPALock(String senderID, String receiverID,
            String agreementID) throws TPAException, SQLException {
        // With no matching record, null is returned before any lock is taken.
        String tpaID = tpaExists(null, senderID, receiverID, agreementID);
        if (tpaID == null) {
            return null;
        }

        // acquire a lock before getting the TPA data.
        DBLock dblock = new DBLock(tpaID, DBLOCK_EXPIRED, DBLOCK_NAME);
        // The lock is held from here until releaseTPALock, or until the finally block below when
        // no TPALock is returned.
        dblock.aquire();

        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn, "tpa.retrieveByID");
            stmt.clearParameters();
            SQLWrappers.setCharString(stmt, 1, tpaID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            TPA tpa = new TPA();
            tpa.setTPAID(tpaID);
            // The key fields come from the arguments, not from the row, and no profile names are
            // filled in.
            tpa.setSenderID(senderID);
            tpa.setReceiverID(receiverID);
            tpa.setAgreementID(agreementID);
            tpa.setCreated(SQLWrappers.getTimestamp(rs, 5).toString());
            tpa.setLastModified(SQLWrappers.getTimestamp(rs, 6).toString());
            tpa.setControlNumber(Integer.toString(rs.getInt(7)));
            tpa.setStatus(rs.getString(8));
            tpa.setExportService(rs.getString(9));
            tpa.setInitService(rs.getString(10));
            tpa.setDataSchema(rs.getString(11));
            tpa.setDataStatus(rs.getString(12));
            tpa.setTPAData(bytesToIData(rs.getBytes(13)));
            tpa.setVersion(rs.getString(14));
            tpa.setDescription(rs.getString(15));
            tpa.setValidationService(rs.getString(16));

            TPALock lock = new TPALock(dblock, tpa);
            // Ownership of the DBLock passes to the returned TPALock here. Clearing the local
            // stops the finally block from releasing it, so the caller must hand the TPALock to
            // releaseTPALock when done.
            dblock = null;
            return lock;
        } catch (SQLException e) {
            conn = Datastore.handleSQLException(conn, e);
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                SQLStatements.releaseStatement(stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
            // This runs only when no TPALock was handed out, either because no row matched or
            // because the read failed. In both cases the lock taken above is released here rather
            // than left to expire.
            if (dblock != null)
                dblock.release();
        }
    }

    /**
     * Release the lock of a TPA record. This function will do nothing if the
     * lock has been released.
     * 
     * @param tpaLock
     *            The TPALock object that need to be release.
     */
    public static void releaseTPALock(TPALock tpaLock) {
        // A second release does nothing.
        if (tpaLock.isReleased()) {
            return;
        }

        DBLock lock = (DBLock) tpaLock.getLock();
        try {
            // A failure to release the lock is ignored, and the TPALock is still marked as
            // released.
            lock.release();
        } catch (SQLException e) {
        }

        tpaLock.setReleased(true);
    }

    public static IData query(TPAQuery query, int pageSize, int maxRowCount,
            int queryTimeout, int threshold, String queryId)
            throws SQLException, IOException, ServiceException {

        String sql = query.toSql();

        IData data = null;

        // The MWS path passes the query object with its visible columns. The other path runs the
        // generated SQL with the fixed TPAQuery.KEYS.
        if (Config.isMWS()) {
            SystemLog2.log(8, 0, 2115);
            SystemLog2.log(9, 0, 2097, sql);
            data = QueryResult.RunQuery(query, query.getVisibleColumns(),
                    pageSize, maxRowCount, queryTimeout, threshold,
                    queryId);
        } else {
            data = QueryResult.RunQuery(sql, TPAQuery.KEYS, pageSize, maxRowCount,
                    queryTimeout, threshold, queryId);
        }

        return data;
    }

    public static TPA[] getAllTPAs(boolean all) throws SQLException,
            TPAException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProfileSummary sum = null;
        
        

        try {
            conn = Datastore.getConnection();

            // all selects every TPA, and false selects the active ones only.
            if (all) {
                stmt = SQLStatements.prepareStatement(conn, "tpa.getAllTPAs");
            } 
            // only the active TPAs
            else {
                stmt = SQLStatements.prepareStatement(conn, "tpa.active.getAllTPAs");
            }

            stmt.clearParameters();
            rs = stmt.executeQuery();

            TPA tpa;
            // dependent on how many rows are returned
            Vector v = new Vector();
            while (rs.next()) {
                tpa = new TPA();

                tpa.setTPAID(rs.getString(1));
                String senderId = rs.getString(2);
                tpa.setSenderID(senderId);

                // A failed profile lookup is ignored, and the row is still added.
                try {
                    sum = ProfileStore.getProfileSummary(senderId);
                } catch (ProfileStoreException e) {
                }
                if (sum != null) {
                    tpa.setSenderCorpName(sum.getCorporationName());
                    tpa.setSenderOrgUnitName(sum.getOrgUnitName());
                }

                String receiverId = rs.getString(3);
                tpa.setReceiverID(receiverId);

                try {
                    sum = ProfileStore.getProfileSummary(receiverId);
                } catch (ProfileStoreException e) {
                }
                if (sum != null) {
                    tpa.setReceiverCorpName(sum.getCorporationName());
                    tpa.setReceiverOrgUnitName(sum.getOrgUnitName());
                }

                tpa.setAgreementID(rs.getString(4));
                tpa.setCreated(SQLWrappers.getTimestamp(rs, 5).toString());
                tpa.setLastModified(SQLWrappers.getTimestamp(rs, 6).toString());
                tpa.setControlNumber(Integer.toString(rs.getInt(7)));
                tpa.setStatus(rs.getString(8));
                tpa.setExportService(rs.getString(9));
                tpa.setInitService(rs.getString(10));
                tpa.setDataSchema(rs.getString(11));
                tpa.setDataStatus(rs.getString(12));
                tpa.setTPAData(bytesToIData(rs.getBytes(13)));
                tpa.setVersion(rs.getString(14));
                tpa.setDescription(rs.getString(15));
                tpa.setValidationService(rs.getString(16));

                v.addElement(tpa);
            }

            // No rows yields null, not an empty array.
            if (v.size() == 0) {
                return null;
            }

            TPA[] tpas = new TPA[v.size()];
            v.copyInto(tpas);

            return tpas;
        } catch (SQLException e) {
            conn = Datastore.handleSQLException(conn, e);
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                SQLStatements.releaseStatement(stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

    // Returns all active TPAs for TPA export
    public static List<TPA> getAllTPAsForExport() throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProfileSummary sum = null;

        try {
            conn = Datastore.getConnection();
            stmt = SQLStatements.prepareStatement(conn,
                    "tpa.active.getAllTPAs.for.export");
            stmt.clearParameters();
            rs = stmt.executeQuery();
            TPA tpa;

            ArrayList<TPA> tpaList = new ArrayList<TPA>();
            while (rs.next()) {
                tpa = new TPA();

                tpa.setTPAID(rs.getString(1));
                String senderId = rs.getString(2);
                tpa.setSenderID(senderId);

                try {
                    sum = ProfileStore.getProfileSummary(senderId);
                } catch (ProfileStoreException e) {
                }
                if (sum != null) {
                    tpa.setSenderCorpName(sum.getCorporationName());
                    tpa.setSenderOrgUnitName(sum.getOrgUnitName());
                }

                String receiverId = rs.getString(3);
                tpa.setReceiverID(receiverId);

                try {
                    sum = ProfileStore.getProfileSummary(receiverId);
                } catch (ProfileStoreException e) {
                }
                if (sum != null) {
                    tpa.setReceiverCorpName(sum.getCorporationName());
                    tpa.setReceiverOrgUnitName(sum.getOrgUnitName());
                }

                tpa.setAgreementID(rs.getString(4));
                tpa.setExportService(rs.getString(5));
                tpa.setInitService(rs.getString(6));
                tpa.setDataSchema(rs.getString(7));
                tpaList.add(tpa);
            }

            // No rows yields null, not an empty list.
            if (tpaList.size() == 0) {
                return null;
            }

            return tpaList;
        } catch (SQLException e) {
            conn = Datastore.handleSQLException(conn, e);
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                SQLStatements.releaseStatement(stmt);
            }
            if (conn != null) {
                Datastore.releaseConnection(conn);
            }
        }
    }

    /**
     * Imports a TPA. If there is no TPA with the same key, it is added. If
     * there already is one, it is only overwritten when force is true.
     * 
     * @param tpa
     *            the TPA object which needs importing.
     * @param force
     *            if true, the existing TPA is overwritten.
     * 
     */
    public static void importTPA(TPA tpa, boolean force)
            throws SQLException, TPAException {
        if (tpa == null) {
            return;
        }

        String senderID = tpa.getSenderID();
        String receiverID = tpa.getReceiverID();
        String agreementID = tpa.getAgreementID();

        // getTPA tells whether the agreement exists and, for a forced overwrite, gives the stored
        // TPA's ID. It may take and release the record's lock on the way.
        TPA old = getTPA(senderID, receiverID, agreementID);
        boolean exist = old != null;

        if (!exist) {
            addTPA(tpa);
            // In cloud mode the template reference row is written on its own connection after
            // addTPA has committed, so a failure here leaves the TPA row in place.
            if(ServerManager.isCloudMode()){
               addTPAinTPATemplateReference(tpa);
            }
        }
        /*
         * Overwrite the existing TPA only if force is true.
         */
        else if (force) {
            tpa.setTPAID(old.getTPAID());
            // The status is reset to "proposed" before the overwrite. updateTPA then writes the
            // imported TPA's own status on top if that status is non-null, and both steps run
            // under separate locks and transactions.
            changeStatus(senderID, receiverID, agreementID, "proposed");
            updateTPA(senderID, receiverID, agreementID, tpa);
            if(ServerManager.isCloudMode()){
               updateTPAinTPAtemplateReference(tpa);  
            }
        }
    }

    /**
     * Check whether the TPA record which matches the criteria exists in the
     * database.
     * 
     * @param conn
     *            Database connection. If not given, a new connection will be
     *            used.
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     * @return the key of the tpa object
     */
    private static String tpaExists(Connection conn, String senderID,
            String receiverID, String agreementID) throws SQLException {
        Connection myConn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // A connection is opened only when the caller passed none. The finally block releases
            // only that one, so a caller's connection stays open.
            if (conn == null) { // doesn't have a connection passed in
                myConn = Datastore.getConnection();
            } else {
                myConn = conn;
            }

            stmt = SQLStatements.prepareStatement(myConn, "tpa.isExist");
            stmt.clearParameters();

            SQLWrappers.setCharString(stmt, 1, senderID);
            SQLWrappers.setCharString(stmt, 2, receiverID);
            SQLWrappers.setString(stmt, 3, agreementID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            return rs.getString(1);
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                SQLStatements.releaseStatement(stmt);
            // The test is on conn, not myConn, so a connection supplied by the caller is never
            // released here.
            if (conn == null && myConn != null) {
                Datastore.releaseConnection(myConn);
            }
        }
    }

    /**
     * Check whether TPA lock is required for the TPA record which matches the
     * criteria.
     * 
     * @param conn
     *            Database connection. If not given, a new connection will be
     *            used.
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     * @return Whether the TPA lock is required for this tpa record.
     */
    private static String[] isLockRequired(Connection conn, String senderID,
            String receiverID, String agreementID) throws SQLException {
        Connection myConn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            if (conn == null) { // doesn't have a connection passed in
                myConn = Datastore.getConnection();
            } else {
                myConn = conn;
            }

            stmt = SQLStatements.prepareStatement(myConn, "tpa.isLockRequired");
            stmt.clearParameters();

            SQLWrappers.setCharString(stmt, 1, senderID);
            SQLWrappers.setCharString(stmt, 2, receiverID);
            SQLWrappers.setString(stmt, 3, agreementID);

            rs = stmt.executeQuery();

            String tpaid = null;
            String lock = "true";

            if (!rs.next()) { // no result record
                return null;
            } else { // one result record
                String status = null;
                String datastatus = null;
                tpaid = rs.getString(1);
                status = rs.getString(2);
                datastatus = rs.getString(3);

                // A record whose status is "agreed" and whose data status is "immutable" is
                // treated as unchangeable, so readers skip the DBLock for it. Every other
                // combination, null values included, requires the lock.
                if ("immutable".equals(datastatus)
                        && "agreed".equals(status)) {
                    lock = "false";
                } else {
                    lock = "true";
                }
            }
            // The result is {tpaID, "true" | "false"}. A null return means no row matched, and
            // callers treat a null first element the same way.
            return new String[] { tpaid, lock };
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                SQLStatements.releaseStatement(stmt);
            if (conn == null && myConn != null) {
                Datastore.releaseConnection(myConn);
            }
        }
    }

    /**
     * Check whether TPA lock is required for the TPA record which matches the
     * criteria.
     * 
     * @param conn
     *            Database connection. If not given, a new connection will be
     *            used.
     * @param tpaID
     *            the tpa id of the record which need update.
     * @return Whether the TPA lock is required for this tpa record.
     */

    private static String[] isLockRequiredByID(Connection conn, String tpaID)
            throws SQLException {
        Connection myConn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            if (conn == null) { // doesn't have a connection passed in
                myConn = Datastore.getConnection();
            } else {
                myConn = conn;
            }

            stmt = SQLStatements.prepareStatement(myConn,
                    "tpa.isLockRequiredByID");
            stmt.clearParameters();

            SQLWrappers.setCharString(stmt, 1, tpaID);

            rs = stmt.executeQuery();

            String tpaid = null;
            String lock = "true";

            if (!rs.next()) { // no result record
                return null;
            } else { // one result record
                String status = null;
                String datastatus = null;
                tpaid = rs.getString(1);
                status = rs.getString(2);
                datastatus = rs.getString(3);

                // This applies the same rule as isLockRequired: only "agreed" together with
                // "immutable" returns "false".
                if ("immutable".equals(datastatus)
                        && "agreed".equals(status)) {
                    lock = "false";
                } else {
                    lock = "true";
                }
            }
            return new String[] { tpaid, lock };
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                SQLStatements.releaseStatement(stmt);
            if (conn == null && myConn != null) {
                Datastore.releaseConnection(myConn);
            }
        }
    }

    /**
     * This encodes the IData with IDataBinCoder. The 1024-byte buffer is only a starting size and
     * grows as needed. Any encoding failure becomes a TPAException.
     */
    private static byte[] IDataToBytes(IData data) throws TPAException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        IDataBinCoder coder = new IDataBinCoder();
        try {
            coder.encode(baos, data);
        } catch (Exception e) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004),
                    "TPA/tpaData", SystemLog2.clientFormat(3, 6039));
        }
        return baos.toByteArray();
    }

    /**
     * This decodes the column bytes written by IDataToBytes. Any decoding failure becomes a
     * TPAException.
     */
    private static IData bytesToIData(byte[] bytes) throws TPAException {
        IDataBinCoder coder = new IDataBinCoder();
        try {
            return coder.decode(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            throw new TPAException(SystemLog2.clientFormat(3, 6004),
                    "TPA/tpaData", SystemLog2.clientFormat(3, 6040));
        }
    }

    /**
     * Updates one field in the TPA table.
     * 
     * @param conn
     *            the database connection
     * @param fieldName
     *            the name of the field which needs updating
     * @param newValue
     *            the new value of the field used to replace the old one
     * @param senderID
     *            The partner ID of the sender
     * @param receiverID
     *            The partner ID of the receiver.
     * @param agreementID
     *            The agreement ID.
     * @exception TPAException
     *                If the TPA record that matches the criteria cannot be
     *                found in the database. If the data validation doesn't
     *                pass.
     * @exception SQLException
     *                on database errors.
     */
    private static void updateField(Connection conn, String fieldName,
            Object newValue, String senderID, String receiverID,
            String agreementID) throws TPAException, SQLException {

        PreparedStatement stmt = null;

        if (LASTMODIFIED.equals(fieldName)) {
            stmt = SQLStatements.prepareStatement(conn,
                    "tpa.updateLastModified");
            stmt.clearParameters();

            Timestamp time = null;
            if (newValue == null) {
                time = new Timestamp(System.currentTimeMillis());

            } else {
                // The string must be in Timestamp.valueOf form. Values produced by
                // Timestamp.toString, as stored elsewhere in this class, always qualify.
                time = Timestamp.valueOf((String) newValue);
            }
            SQLWrappers.setTimestamp(stmt, 1, time);

        } else if (CONTROLNUMBER.equals(fieldName)) {
            stmt = SQLStatements.prepareStatement(conn,
                    "tpa.updateControlNumber");
            stmt.clearParameters();

            try {
                // The value must parse as an int, for example "007" stores 7. Any value that
                // Integer.parseInt rejects, null included, becomes a TPAException.
                stmt.setInt(1, Integer.parseInt((String) newValue));
            } catch (Exception e) {
                throw new TPAException(SystemLog2.clientFormat(3, 6004),
                        "TPA/controlNumber", SystemLog2.clientFormat(3, 6041));
            }
        } else if (TPADATA.equals(fieldName)) {
            stmt = SQLStatements.prepareStatement(conn, "tpa.updateTPAData");
            stmt.clearParameters();

            // The data is stored in the same IDataBinCoder form that bytesToIData reads back.
            stmt.setBytes(1, IDataToBytes((IData) newValue));
        } else if (STATUS.equals(fieldName)) {
            stmt = SQLStatements.prepareStatement(conn, "tpa.updateStatus");
            stmt.clearParameters();

            SQLWrappers.setString(stmt, 1, (String) newValue);
        } else if (EXPORTSERVICE.equals(fieldName)) {
            stmt = SQLStatements
                    .prepareStatement(conn, "tpa.updateExportService");
            stmt.clearParameters();

            SQLWrappers.setString(stmt, 1, (String) newValue);
        } else if (INITSERVICE.equals(fieldName)) {
            stmt = SQLStatements.prepareStatement(conn, "tpa.updateInitService");
            stmt.clearParameters();

            SQLWrappers.setString(stmt, 1, (String) newValue);
        } else if (VALIDATIONSERVICE.equals(fieldName)) {
            stmt = SQLStatements.prepareStatement(conn,
                    "tpa.updateValidationService");
            stmt.clearParameters();

            SQLWrappers.setString(stmt, 1, (String) newValue);
        } else if (DATASCHEMA.equals(fieldName)) {
            stmt = SQLStatements.prepareStatement(conn, "tpa.updateDataSchema");
            stmt.clearParameters();

            SQLWrappers.setString(stmt, 1, (String) newValue);
        } else if (DATASTATUS.equals(fieldName)) {
            stmt = SQLStatements.prepareStatement(conn, "tpa.updateDataStatus");
            stmt.clearParameters();

            SQLWrappers.setString(stmt, 1, (String) newValue);
        } else if (DESCRIPTION.equals(fieldName)) {
            stmt = SQLStatements.prepareStatement(conn, "tpa.updateDescription");
            stmt.clearParameters();

            SQLWrappers.setString(stmt, 1, (String) newValue);
        }

        // Every update statement chosen above takes the new value as parameter 1 and the record
        // key as parameters 2 to 4. fieldName must be one of the constants handled above.
        SQLWrappers.setCharString(stmt, 2, senderID);
        SQLWrappers.setCharString(stmt, 3, receiverID);
        SQLWrappers.setString(stmt, 4, agreementID);

        int rowCount = -1;
        try {
            rowCount = stmt.executeUpdate();
        } finally {
            SQLStatements.releaseStatement(stmt);
        }
        // Zero rows means the key matched nothing. More than one means the key matched several
        // records. Both end in a TPAException after the statement has been released.
        if (rowCount == 0) { // should never happen
            throw new TPAException(SystemLog2.clientFormat(3, 6004), "TPA",
                    SystemLog2.clientFormat(3, 6033));
        } else if (rowCount != 1) { // should never happen
            throw new TPAException(SystemLog2.clientFormat(3, 6003), "TPA",
                    SystemLog2.clientFormat(3, 6038));
        }
    }

    public static Vector<TPA> queryTPA(String regexAgreementID)
            throws ServiceException, SQLException, IOException, TPAException {
        StringBuffer query = new StringBuffer();
        query.append("Select TpaID from TPA "); // $NON-NLS-1$

        // With no where clause every TPA is returned and the partner filter below is not applied.
        String whereClause = GenericSearchParser.getGenericSearchSQL(
                regexAgreementID, new String[] { "AgreementID" });

        if (whereClause != null) {
            query.append(" where "); // $NON-NLS-1$
            query.append(whereClause);

            // make sure both sender and receiver are accepted partners
            query
                    .append(" AND (SenderID IN (select PartnerID from Partner where Status <> 'Pending') "); // $NON-NLS-1$
            query
                    .append(" AND ReceiverID IN (select PartnerID from Partner where Status <> 'Pending'))"); // $NON-NLS-1$

        }
        // order by AgreementID
        query.append(" ORDER BY AgreementID"); // $NON-NLS-1$

        // execute the query
        final String[] tpaIDField = new String[] { "tpaID" }; //$NON-NLS-1$
        IData result = QueryResult.RunQuery(query.toString(), tpaIDField, -1);
        int count = ValuesEmulator.getInt(result, "resultCount");
        Vector<IData> v = (Vector<IData>) ValuesEmulator.get(result, "results");
        // resultCount sizes the array that the result vector is copied into.
        IData[] rows = new IData[count];
        v.copyInto(rows);

        Vector<TPA> tpas = new Vector<TPA>();
        for (int i = 0; i < count; i++) {

            String tpaID = ValuesEmulator.getString(rows[i], "tpaID"); //$NON-NLS-1$
            if (tpaID != null) {
                // Each ID costs a further query through getTPAByID, which may also take the
                // record's DBLock.
                TPA t = TPAOps.getTPAByID(tpaID);
                t.setSenderDisplayNameFromID(t.getSenderID());
                t.setReceiverDisplayNameFromID(t.getReceiverID());
                tpas.add(t);
            }
        }

        return tpas;
    }

    public static Vector<TPA> queryTPAKeyword(String regexKeyword)
            throws ServiceException, SQLException, IOException, TPAException {
        StringBuffer query = new StringBuffer();
        query.append("Select TpaID from TPA "); // $NON-NLS-1$

        // The same keyword is matched against agreement, sender and receiver IDs. No partner
        // status filter is applied.
        String whereClause = GenericSearchParser
                .getTPASearchSQL(regexKeyword, new String[] { "AgreementID",
                        "SenderID", "ReceiverID" });//$NON-NLS-1$ //$NON-NLS-2$

        if (whereClause != null) {
            query.append(" where "); // $NON-NLS-1$
            query.append(whereClause);
        }

        // order by AgreementID
        query.append(" ORDER BY AgreementID"); // $NON-NLS-1$

        // execute the query
        final String[] tpaIDField = new String[] { "tpaID" }; //$NON-NLS-1$
        IData result = QueryResult.RunQuery(query.toString(), tpaIDField, -1);
        int count = ValuesEmulator.getInt(result, "resultCount");
        Vector<IData> v = (Vector<IData>) ValuesEmulator.get(result, "results");
        IData[] rows = new IData[count];
        v.copyInto(rows);

        Vector<TPA> tpas = new Vector<TPA>();
        for (int i = 0; i < count; i++) {

            String tpaID = ValuesEmulator.getString(rows[i], "tpaID"); //$NON-NLS-1$
            if (tpaID != null) {
                TPA t = TPAOps.getTPAByID(tpaID);
                t.setSenderDisplayNameFromID(t.getSenderID());
                t.setReceiverDisplayNameFromID(t.getReceiverID());
                tpas.add(t);
            }
        }

        return tpas;
    }

    /**
     * Gets all TPA Agreement IDs
     * 
     * 
     * @return all TPA Agreement IDs
     */
    public static String[] getAllTPAAgreementIDs() throws SQLException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProfileSummary sum = null;

        try {
            conn = Datastore.getConnection();

            stmt = SQLStatements.prepareStatement(conn,
                    "tpa.getAllTPAAgreementIDs");
            stmt.clearParameters();
            rs = stmt.executeQuery();

            List<String> TPANames = new ArrayList<String>();

            // dependent on how many rows are returned
            while (rs.next()) {
                TPANames.add(rs.getString(1));
            }
            // No rows yields an empty array here, unlike getAllTPAs, which returns null.
            return TPANames.toArray(new String[TPANames.size()]);
        } catch (SQLException e) {
            conn = Datastore.handleSQLException(conn, e);
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                SQLStatements.releaseStatement(stmt);
            if (conn != null)
                Datastore.releaseConnection(conn);
        }
    }

}
