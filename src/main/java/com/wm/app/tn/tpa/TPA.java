package com.wm.app.tn.tpa;

import com.wm.app.tn.profile.ProfileStore;
import com.wm.app.tn.profile.ProfileStoreException;
import com.wm.app.tn.profile.ProfileSummary;
import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

/**
 * A trading partner agreement: the terms agreed between a sender and a receiver under an
 * agreement ID, with its control number, its services and its data (an IData conforming to the
 * data schema).
 *
 * The partners' display names are the ones set from their profiles (setSenderDisplayNameFromID);
 * otherwise they are made of the corporation and org unit names as a partner's display name is:
 * the corporation name, followed by " - " and the org unit name when that is not blank.
 */
public class TPA extends TNFixedData {
    private static final long serialVersionUID = 1L;

    /**
     * Taken in declaration order, the order of the rows of the schema; keep the two in step.
     */
    private final int TPAID_IDX = nextID();
    private final int SENDERID_IDX = nextID();
    private final int RECEIVERID_IDX = nextID();
    private final int AGREEMENTID_IDX = nextID();
    private final int CREATED_IDX = nextID();
    private final int LASTMODIFIED_IDX = nextID();
    private final int CONTROLNUMBER_IDX = nextID();
    private final int STATUS_IDX = nextID();
    private final int EXPORTSERVICE_IDX = nextID();
    private final int INITSERVICE_IDX = nextID();
    private final int VALIDATIONSERVICE_IDX = nextID();
    private final int DATASCHEMA_IDX = nextID();
    private final int DATASTATUS_IDX = nextID();
    private final int TPADATA_IDX = nextID();
    private final int VERSION_IDX = nextID();
    private final int DESCRIPTION_IDX = nextID();
    private final int SENDERCORPNAME_IDX = nextID();
    private final int SENDERORGUNITNAME_IDX = nextID();
    private final int RECEIVERCORPNAME_IDX = nextID();
    private final int RECEIVERORGUNITNAME_IDX = nextID();
    private final int SENDERDISPLAYNAME_IDX = nextID();
    private final int RECEIVERDISPLAYNAME_IDX = nextID();
    private final int TPATEMPLATE_IDX = nextID();

    public TPA() {
        super(new Object[][] {
                { "TPAID", null },
                { "SenderID", null },
                { "ReceiverID", null },
                { "AgreementID", null },
                { "Created", null },
                { "LastModified", null },
                { "ControlNumber", null },
                { "Status", null },
                { "ExportService", null },
                { "InitService", null },
                { "ValidationService", null },
                { "DataSchema", null },
                { "DataStatus", null },
                { "TPAData", null },
                { "Version", null },
                { "Description", null },
                { "SenderCorpName", null },
                { "SenderOrgUnitName", null },
                { "ReceiverCorpName", null },
                { "ReceiverOrgUnitName", null },
                { "SenderDisplayName", null },
                { "ReceiverDisplayName", null },
                { "TPATemplate", null } });
    }

    /**
     * The agreement's unique ID.
     */
    public String getTPAID() {
        return (String) get(TPAID_IDX);
    }

    public void setTPAID(String value) {
        set(TPAID_IDX, value);
    }

    /**
     * Partner ID of the sender.
     */
    public String getSenderID() {
        return (String) get(SENDERID_IDX);
    }

    public void setSenderID(String value) {
        set(SENDERID_IDX, value);
    }

    /**
     * Partner ID of the receiver.
     */
    public String getReceiverID() {
        return (String) get(RECEIVERID_IDX);
    }

    public void setReceiverID(String value) {
        set(RECEIVERID_IDX, value);
    }

    public String getAgreementID() {
        return (String) get(AGREEMENTID_IDX);
    }

    public void setAgreementID(String value) {
        set(AGREEMENTID_IDX, value);
    }

    /**
     * Creation time in Timestamp.toString() form.
     */
    public String getCreated() {
        return (String) get(CREATED_IDX);
    }

    public void setCreated(String value) {
        set(CREATED_IDX, value);
    }

    /**
     * Time of the last change in Timestamp.toString() form.
     */
    public String getLastModified() {
        return (String) get(LASTMODIFIED_IDX);
    }

    public void setLastModified(String value) {
        set(LASTMODIFIED_IDX, value);
    }

    /**
     * The control number as text; see getControlNumberInt().
     */
    public String getControlNumber() {
        return (String) get(CONTROLNUMBER_IDX);
    }

    public void setControlNumber(String value) {
        set(CONTROLNUMBER_IDX, value);
    }

    /**
     * The control number as an int; 0 when it is not set. Text that is not a number throws
     * NumberFormatException.
     */
    public int getControlNumberInt() {
        String s = getControlNumber();
        if (s == null || s.length() == 0)
            return 0;
        return Integer.parseInt(s.trim());
    }

    /**
     * "proposed", "agreed" or "disabled".
     */
    public String getStatus() {
        return (String) get(STATUS_IDX);
    }

    public void setStatus(String value) {
        set(STATUS_IDX, value);
    }

    public String getExportService() {
        return (String) get(EXPORTSERVICE_IDX);
    }

    public void setExportService(String value) {
        set(EXPORTSERVICE_IDX, value);
    }

    public String getInitService() {
        return (String) get(INITSERVICE_IDX);
    }

    public void setInitService(String value) {
        set(INITSERVICE_IDX, value);
    }

    public String getValidationService() {
        return (String) get(VALIDATIONSERVICE_IDX);
    }

    public void setValidationService(String value) {
        set(VALIDATIONSERVICE_IDX, value);
    }

    /**
     * The IS document type the TPA data must conform to.
     */
    public String getDataSchema() {
        return (String) get(DATASCHEMA_IDX);
    }

    public void setDataSchema(String value) {
        set(DATASCHEMA_IDX, value);
    }

    public String getDataStatus() {
        return (String) get(DATASTATUS_IDX);
    }

    public void setDataStatus(String value) {
        set(DATASTATUS_IDX, value);
    }

    public IData getTPAData() {
        return (IData) get(TPADATA_IDX);
    }

    public void setTPAData(IData value) {
        set(TPADATA_IDX, value);
    }

    public String getVersion() {
        return (String) get(VERSION_IDX);
    }

    public void setVersion(String value) {
        set(VERSION_IDX, value);
    }

    public String getDescription() {
        return (String) get(DESCRIPTION_IDX);
    }

    public void setDescription(String value) {
        set(DESCRIPTION_IDX, value);
    }

    public String getSenderCorpName() {
        return (String) get(SENDERCORPNAME_IDX);
    }

    public void setSenderCorpName(String value) {
        set(SENDERCORPNAME_IDX, value);
    }

    public String getSenderOrgUnitName() {
        return (String) get(SENDERORGUNITNAME_IDX);
    }

    public void setSenderOrgUnitName(String value) {
        set(SENDERORGUNITNAME_IDX, value);
    }

    public String getReceiverCorpName() {
        return (String) get(RECEIVERCORPNAME_IDX);
    }

    public void setReceiverCorpName(String value) {
        set(RECEIVERCORPNAME_IDX, value);
    }

    public String getReceiverOrgUnitName() {
        return (String) get(RECEIVERORGUNITNAME_IDX);
    }

    public void setReceiverOrgUnitName(String value) {
        set(RECEIVERORGUNITNAME_IDX, value);
    }

    /**
     * The template the TPA was made from (cloud only), or null.
     */
    public TPATemplateDef getTPATemplate() {
        return (TPATemplateDef) get(TPATEMPLATE_IDX);
    }

    public void setTPATemplate(TPATemplateDef value) {
        set(TPATEMPLATE_IDX, value);
    }

    public String getSenderDisplayName() {
        String name = (String) get(SENDERDISPLAYNAME_IDX);
        return name != null ? name : displayName(getSenderCorpName(), getSenderOrgUnitName());
    }

    public String getReceiverDisplayName() {
        String name = (String) get(RECEIVERDISPLAYNAME_IDX);
        return name != null ? name : displayName(getReceiverCorpName(), getReceiverOrgUnitName());
    }

    /**
     * Sets the sender's display name from the profile of partnerID. A partner that cannot be
     * looked up leaves it unchanged.
     */
    public void setSenderDisplayNameFromID(String partnerID) {
        String name = profileDisplayName(partnerID);
        if (name != null)
            set(SENDERDISPLAYNAME_IDX, name);
    }

    /**
     * Sets the receiver's display name from the profile of partnerID. A partner that cannot be
     * looked up leaves it unchanged.
     */
    public void setReceiverDisplayNameFromID(String partnerID) {
        String name = profileDisplayName(partnerID);
        if (name != null)
            set(RECEIVERDISPLAYNAME_IDX, name);
    }

    private static String profileDisplayName(String partnerID) {
        if (partnerID == null)
            return null;
        try {
            ProfileSummary sum = ProfileStore.getProfileSummary(partnerID);
            return sum == null ? null : sum.getDisplayName();
        } catch (ProfileStoreException e) {
            return null;
        }
    }

    private static String displayName(String corpName, String orgUnitName) {
        if (orgUnitName == null || orgUnitName.trim().length() == 0)
            return corpName;
        return corpName + " - " + orgUnitName;
    }

    /**
     * One line for the activity log.
     */
    public String toLogAsString() {
        return "TPA ID: " + getTPAID() + ", Agreement ID: " + getAgreementID() + ", Sender: "
                + getSenderDisplayName() + ", Receiver: " + getReceiverDisplayName() + ", Status: "
                + getStatus();
    }
}
