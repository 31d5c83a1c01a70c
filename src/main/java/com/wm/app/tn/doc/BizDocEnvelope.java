package com.wm.app.tn.doc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.tspace.Reservation;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * A business document: its type, ids, parties, statuses and times, its attribute values, its
 * content parts and the errors recorded while it was processed.
 *
 * Attribute values are kept by attribute name: a String for string, number and date attributes,
 * a String[] for string lists, a Double[] for number lists and a Timestamp[] for date lists.
 */
public class BizDocEnvelope implements Serializable {
	private static final long serialVersionUID = 1L;

	private final BizDocType docType;

	private String internalId;
	private String documentId;
	private String senderId;
	private String receiverId;
	private String originalSenderId;
	private String originalReceiverId;
	private String groupId;
	private String conversationId;
	private String systemStatus;
	private String userStatus;
	private String receiveSvc;
	private String comments;
	private int repeatNum;

	private Timestamp timestamp;
	private Timestamp lastModifiedTime;
	private Timestamp processStartTime;

	private boolean persisted;
	private boolean largeDocument;
	private String duplicate;

	/**
	 * What of the document is saved; "" means as its type's pre-routing flags say.
	 */
	private String persistOption = "";

	/**
	 * False when the document must not be saved at all.
	 */
	private boolean internalPersistOption = true;

	/**
	 * "RESUBMITTED" or "REPROCESSED" for a document routed again; "" otherwise.
	 */
	private String routingType = "";

	private final IData attributes = IDataFactory.create();
	private final List<BizDocContentPart> contentParts = new ArrayList<BizDocContentPart>();
	private byte[] contentBytes;
	private final BizDocErrorSet errorSet = new BizDocErrorSet();

	private boolean monitoring;
	private Vector<HashMap<String, String>> monitoringDataItems;

	/**
	 * A new document of the type; see BizDocType.newEnvelope().
	 */
	BizDocEnvelope(BizDocType docType) {
		this.docType = docType;
	}

	public BizDocType getDocType() {
		return docType;
	}

	public String getInternalId() {
		return internalId;
	}

	public void setInternalId(String internalId) {
		this.internalId = internalId;
	}

	/**
	 * The document's own id, as its sender gave it.
	 */
	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getOriginalSenderId() {
		return originalSenderId;
	}

	public void setOriginalSenderId(String originalSenderId) {
		this.originalSenderId = originalSenderId;
	}

	public String getOriginalReceiverId() {
		return originalReceiverId;
	}

	public void setOriginalReceiverId(String originalReceiverId) {
		this.originalReceiverId = originalReceiverId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public String getSystemStatus() {
		return systemStatus;
	}

	public void setSystemStatus(String systemStatus) {
		this.systemStatus = systemStatus;
	}

	public String getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	/**
	 * The service the document was received through.
	 */
	public String getReceiveSvc() {
		return receiveSvc;
	}

	public void setReceiveSvc(String receiveSvc) {
		this.receiveSvc = receiveSvc;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getRepeatNum() {
		return repeatNum;
	}

	public void setRepeatNum(int repeatNum) {
		this.repeatNum = repeatNum;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public Timestamp getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Timestamp lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	/**
	 * When the current processing of the document began; errors recorded before it are old.
	 */
	public Timestamp getProcessStartTime() {
		return processStartTime;
	}

	public void setProcessStartTime(Timestamp processStartTime) {
		this.processStartTime = processStartTime;
	}

	/**
	 * True once the document is saved in the datastore.
	 */
	public boolean isPersisted() {
		return persisted;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	public boolean isLargeDocument() {
		return largeDocument;
	}

	public void setLargeDocument(boolean largeDocument) {
		this.largeDocument = largeDocument;
	}

	/**
	 * True when the document was found to be a duplicate.
	 */
	public boolean isDuplicate() {
		return "true".equalsIgnoreCase(duplicate);
	}

	public void setDuplicate(String duplicate) {
		this.duplicate = duplicate;
	}

	public String getPersistOption() {
		return persistOption;
	}

	public void setPersistOption(String persistOption) {
		this.persistOption = persistOption;
	}

	public boolean getInternalPersistOption() {
		return internalPersistOption;
	}

	public void setInternalPersistOption(boolean internalPersistOption) {
		this.internalPersistOption = internalPersistOption;
	}

	public String getRoutingType() {
		return routingType;
	}

	public void setRoutingType(String routingType) {
		this.routingType = routingType;
	}

	public BizDocErrorSet getErrorSet() {
		return errorSet;
	}

	/**
	 * The attribute values by attribute name. The document is the envelope's own.
	 */
	public IData getAttributes() {
		return attributes;
	}

	/**
	 * The names of the attributes that have a value.
	 */
	public Enumeration<String> getAttributeNames() {
		List<String> names = new ArrayList<String>();
		IDataCursor cur = attributes.getCursor();
		while (cur.next()) {
			names.add(cur.getKey());
		}
		cur.destroy();
		return Collections.enumeration(names);
	}

	public String getStringValue(String name) {
		return (String) ValuesEmulator.get(attributes, name);
	}

	public void setStringValue(String name, String value) {
		IDataCursor cur = attributes.getCursor();
		IDataUtil.put(cur, name, value);
		cur.destroy();
	}

	/**
	 * The value of a number attribute, or null.
	 */
	public Double getNumberValue(String name) {
		String s = getStringValue(name);
		return s == null ? null : Double.valueOf(s);
	}

	/**
	 * The value of a date attribute, or null. It is kept in the JDBC timestamp form
	 * yyyy-mm-dd hh:mm:ss[.f...].
	 */
	public Timestamp getDateValue(String name) {
		String s = getStringValue(name);
		return s == null ? null : Timestamp.valueOf(s);
	}

	public String[] getStringListValue(String name) {
		return (String[]) ValuesEmulator.get(attributes, name);
	}

	public Double[] getNumberListValue(String name) {
		return (Double[]) ValuesEmulator.get(attributes, name);
	}

	public Timestamp[] getDateListValue(String name) {
		return (Timestamp[]) ValuesEmulator.get(attributes, name);
	}

	/**
	 * The content parts in the order added, or null when there are none.
	 */
	public BizDocContentPart[] getContentParts() {
		return contentParts.isEmpty() ? null : contentParts.toArray(new BizDocContentPart[contentParts.size()]);
	}

	/**
	 * Adds a part held in memory.
	 */
	public void addContentPart(String partName, String mimeType, byte[] bytes, int partIndex) {
		contentParts.add(new BizDocContentPart(partName, mimeType, bytes, partIndex));
	}

	/**
	 * Adds a part held in storage; see BizDocContentPart.
	 */
	public void addContentPart(String partName, String mimeType, int partIndex, int length, String storageType,
			Object storageRef) {
		contentParts.add(new BizDocContentPart(partName, mimeType, partIndex, length, storageType, storageRef));
	}

	public byte[] getContentBytes() {
		return contentBytes;
	}

	public void setContentBytes(byte[] contentBytes) {
		this.contentBytes = contentBytes;
	}

	/**
	 * The content to deliver: a byte[] or an InputStream. It is the content bytes when they are
	 * set, else the content of the first part: its bytes, or a stream of the tspace Reservation
	 * that holds it. Null when there is none, or when the reservation is gone.
	 */
	public Object getDeliveryContent() {
		if (contentBytes != null) {
			return contentBytes;
		}
		if (contentParts.isEmpty()) {
			return null;
		}
		BizDocContentPart part = contentParts.get(0);
		if (part.getStorageRef() instanceof Reservation) {
			try {
				return ((Reservation) part.getStorageRef()).getInputStream();
			} catch (FileNotFoundException e) {
				return null;
			}
		}
		return part.getBytes();
	}

	/**
	 * True once the monitoring data of the document is set.
	 */
	public boolean isMonitoring() {
		return monitoring;
	}

	public void setMonitoring(boolean monitoring) {
		this.monitoring = monitoring;
	}

	/**
	 * One attribute map a monitoring event.
	 */
	public Vector<HashMap<String, String>> getMonitoringDataItems() {
		return monitoringDataItems;
	}

	public void setMonitoringDataItems(Vector<HashMap<String, String>> monitoringDataItems) {
		this.monitoringDataItems = monitoringDataItems;
	}
}
