package com.wm.app.tn.err;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One entry of the activity log: its type (0 error, 1 warning, 2 message), class, brief and full
 * messages, and the document, partner, instance, step, user, document type and rule it relates
 * to. The entry is stamped with the time it was made.
 */
public class ActivityLogEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final int ERROR = 0;
	private static final int MESSAGE = 2;

	/**
	 * The type names, indexed by entry type.
	 */
	public static final String[] TYPE_NAMES = { "Error", "Warning", "Message" };

	private Timestamp entryTimestamp;
	private int entryType;
	private String entryClass;
	private String briefMessage;
	private String fullMessage;
	private String relatedDocId;
	private String relatedPartnerId;
	private String relatedInstanceId;
	private String relatedStepId;
	private String b2bUser;
	private String relatedDocTypeID;
	private String relatedRuleID;

	/**
	 * An empty entry, for one read back from the datastore.
	 */
	protected ActivityLogEntry() {
	}

	public ActivityLogEntry(int type, String entryClass, String brief, String full) {
		this.entryTimestamp = new Timestamp(System.currentTimeMillis());
		this.entryType = type;
		this.entryClass = entryClass;
		this.briefMessage = brief;
		this.fullMessage = full;
	}

	/**
	 * An error entry (type 0).
	 */
	public static ActivityLogEntry createError(String entryClass, String brief, String full) {
		return new ActivityLogEntry(ERROR, entryClass, brief, full);
	}

	/**
	 * An error entry (type 0) without a full message.
	 */
	public static ActivityLogEntry createError(String entryClass, String brief) {
		return new ActivityLogEntry(ERROR, entryClass, brief, null);
	}

	/**
	 * A message entry (type 2).
	 */
	public static ActivityLogEntry createMessage(String entryClass, String brief, String full) {
		return new ActivityLogEntry(MESSAGE, entryClass, brief, full);
	}

	public Timestamp getEntryTimestamp() {
		return entryTimestamp;
	}

	public void setEntryTimestamp(Timestamp entryTimestamp) {
		this.entryTimestamp = entryTimestamp;
	}

	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int entryType) {
		this.entryType = entryType;
	}

	public String getEntryClass() {
		return entryClass;
	}

	public void setEntryClass(String entryClass) {
		this.entryClass = entryClass;
	}

	public String getBriefMessage() {
		return briefMessage;
	}

	public void setBriefMessage(String briefMessage) {
		this.briefMessage = briefMessage;
	}

	public String getFullMessage() {
		return fullMessage;
	}

	public void setFullMessage(String fullMessage) {
		this.fullMessage = fullMessage;
	}

	public String getRelatedDocId() {
		return relatedDocId;
	}

	public void setRelatedDocId(String relatedDocId) {
		this.relatedDocId = relatedDocId;
	}

	public String getRelatedPartnerId() {
		return relatedPartnerId;
	}

	public void setRelatedPartnerId(String relatedPartnerId) {
		this.relatedPartnerId = relatedPartnerId;
	}

	public String getRelatedInstanceId() {
		return relatedInstanceId;
	}

	public void setRelatedInstanceId(String relatedInstanceId) {
		this.relatedInstanceId = relatedInstanceId;
	}

	public String getRelatedStepId() {
		return relatedStepId;
	}

	public void setRelatedStepId(String relatedStepId) {
		this.relatedStepId = relatedStepId;
	}

	public String getB2BUser() {
		return b2bUser;
	}

	public void setB2BUser(String b2bUser) {
		this.b2bUser = b2bUser;
	}

	public String getRelatedDocTypeID() {
		return relatedDocTypeID;
	}

	public void setRelatedDocTypeID(String relatedDocTypeID) {
		this.relatedDocTypeID = relatedDocTypeID;
	}

	public String getRelatedRuleID() {
		return relatedRuleID;
	}

	public void setRelatedRuleID(String relatedRuleID) {
		this.relatedRuleID = relatedRuleID;
	}
}
