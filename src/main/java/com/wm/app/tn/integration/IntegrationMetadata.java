/*
 * Carries the document metadata of an integration request as a fixed record of eight named
 * entries, each reached by a position constant through the inherited get and set. All entries
 * start null and are filled by the setters, and IntegrationRequest holds this record under its
 * metadata entry.
 */
package com.wm.app.tn.integration;

import com.wm.app.tn.util.TNFixedData;
import com.wm.data.IData;

/**
 * The metadata of the business document sent to an integration: sender and receiver display
 * names, document ID and type, user status, group and conversation IDs and the document's
 * attributes.
 */
public class IntegrationMetadata extends TNFixedData {

	/** serialVersionUID. **/
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant is the row position of its key in the constructor's schema, from sender at 0
	 * to attributes at 7. Adding an entry needs both a new row and a new constant at that same
	 * position.
	 */
	private static final int SENDER_IDX = 0;
	private static final int RECEIVER_IDX = 1;
	private static final int DOCUMENTID_IDX = 2;
	private static final int DOCUMENTTYPE_IDX = 3;
	private static final int USERSTATUS_IDX = 4;
	private static final int GROUPID_IDX = 5;
	private static final int CONVERSATIONID_IDX = 6;
	private static final int ATTRIBUTES_IDX = 7;

	public IntegrationMetadata() {
		super(new Object[][] {
				{ "sender", null },
				{ "receiver", null },
				{ "documentId", null },
				{ "documentType", null },
				{ "userStatus", null },
				{ "groupId", null },
				{ "conversationId", null },
				{ "attributes", null }
			});
	}

	public String getSender() {
		return (String) get(SENDER_IDX);
	}

	public void setSender(String sender) {
		set(SENDER_IDX, sender);
	}

	public String getReceiver() {
		return (String) get(RECEIVER_IDX);
	}

	public void setReceiver(String receiver) {
		set(RECEIVER_IDX, receiver);
	}

	public String getDocumentId() {
		return (String) get(DOCUMENTID_IDX);
	}

	public void setDocumentId(String documentId) {
		set(DOCUMENTID_IDX, documentId);
	}

	public String getDocumentType() {
		return (String) get(DOCUMENTTYPE_IDX);
	}

	public void setDocumentType(String documentType) {
		set(DOCUMENTTYPE_IDX, documentType);
	}

	public String getUserStatus() {
		return (String) get(USERSTATUS_IDX);
	}

	/**
	 * Sets the user status (the name callers use).
	 */
	public void setUserStaus(String userStatus) {
		set(USERSTATUS_IDX, userStatus);
	}

	public String getGroupId() {
		return (String) get(GROUPID_IDX);
	}

	public void setGroupId(String groupId) {
		set(GROUPID_IDX, groupId);
	}

	public String getConversationID() {
		return (String) get(CONVERSATIONID_IDX);
	}

	public void setConversationID(String conversationId) {
		set(CONVERSATIONID_IDX, conversationId);
	}

	/**
	 * This is the one entry typed as IData rather than String, and the getter casts whatever is
	 * stored at position 7.
	 */
	public IData getAttributes() {
		return (IData) get(ATTRIBUTES_IDX);
	}

	public void setAttributes(IData attributes) {
		set(ATTRIBUTES_IDX, attributes);
	}
}
