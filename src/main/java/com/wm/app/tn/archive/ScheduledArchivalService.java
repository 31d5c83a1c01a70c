/*
 * Holds the settings of one archival service as plain fields and carries them through IData.
 * getIData writes every field under a key of its own name, and setIData reads each key back, so a
 * service saved with getIData comes back field by field. Apart from afterDays, which is a float,
 * the counts and times stay as text here. The options are kept as an ArchivalOptions object, but
 * setIData also accepts their IData form. ActivityLogLogger_UpdateOps builds its update entries
 * from toString.
 */
package com.wm.app.tn.archive;

import com.wm.app.tn.delivery.DeliverySchedule;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * An archival service: a named, scheduled run that archives or deletes the documents that match
 * its criteria (document type, sender, receiver, statuses and age).
 */
public class ScheduledArchivalService implements IDataCodable {

    private String name;
    private String description;
    private String state;
    /**
     * Written and read back as the object itself; setIData casts the stored value, so anything
     * other than a DeliverySchedule under "schedule" throws ClassCastException.
     */
    private DeliverySchedule schedule;
    private String actionType;
    private String deletionType;
    private String docTypeID;
    private String docTypeDisplayName;
    private String senderID;
    private String senderDisplayName;
    private String receiverID;
    private String receiverDisplayName;
    private String processingStatus;
    private String userStatus;
    /**
     * May be null: setIData leaves it null when the key is missing or holds neither an
     * ArchivalOptions nor an IData.
     */
    private ArchivalOptions options;
    /**
     * maxRows, batchSize and backOffTime are kept as the text given; nothing in this class parses
     * or checks them.
     */
    private String maxRows;
    /**
     * A float, so a fraction of a day such as 0.5 can be stored.
     */
    private float afterDays;
    private String batchSize;
    private String backOffTime;
    private String deletemaxtsPro;
    private String deletemaxtsArchival;

    /**
     * Every field starts null and afterDays 0 until the setters or setIData fill them.
     */
    public ScheduledArchivalService() {
    }

    /**
     * The service's name, unique on the server.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * "enabled" or "suspended".
     */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public DeliverySchedule getSchedule() {
        return schedule;
    }

    public void setSchedule(DeliverySchedule schedule) {
        this.schedule = schedule;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getDeletionType() {
        return deletionType;
    }

    public void setDeletionType(String deletionType) {
        this.deletionType = deletionType;
    }

    /**
     * The document type the run is limited to, or null.
     */
    public String getDocTypeID() {
        return docTypeID;
    }

    public void setDocTypeID(String docTypeID) {
        this.docTypeID = docTypeID;
    }

    public String getDocTypeDisplayName() {
        return docTypeDisplayName;
    }

    public void setDocTypeDisplayName(String docTypeDisplayName) {
        this.docTypeDisplayName = docTypeDisplayName;
    }

    /**
     * The sender the run is limited to, or null.
     */
    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    /**
     * The sender's display name, Base64 encoded as UTF-8.
     */
    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public void setSenderDisplayName(String senderDisplayName) {
        this.senderDisplayName = senderDisplayName;
    }

    /**
     * The receiver the run is limited to, or null.
     */
    public String getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public String getReceiverDisplayName() {
        return receiverDisplayName;
    }

    public void setReceiverDisplayName(String receiverDisplayName) {
        this.receiverDisplayName = receiverDisplayName;
    }

    /**
     * The system status the run is limited to, or null.
     */
    public String getProcessingStatus() {
        return processingStatus;
    }

    public void setProcessingStatus(String processingStatus) {
        this.processingStatus = processingStatus;
    }

    /**
     * The user status the run is limited to, or null.
     */
    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public ArchivalOptions getOptions() {
        return options;
    }

    public void setOptions(ArchivalOptions options) {
        this.options = options;
    }

    public String getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(String maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * The age in days from which documents are taken.
     */
    public float getAfterDays() {
        return afterDays;
    }

    public void setAfterDays(float afterDays) {
        this.afterDays = afterDays;
    }

    public String getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(String batchSize) {
        this.batchSize = batchSize;
    }

    public String getBackOffTime() {
        return backOffTime;
    }

    public void setBackOffTime(String backOffTime) {
        this.backOffTime = backOffTime;
    }

    public String getDeletemaxtsPro() {
        return deletemaxtsPro;
    }

    public void setDeletemaxtsPro(String deletemaxtsPro) {
        this.deletemaxtsPro = deletemaxtsPro;
    }

    public String getDeletemaxtsArchival() {
        return deletemaxtsArchival;
    }

    public void setDeletemaxtsArchival(String deletemaxtsArchival) {
        this.deletemaxtsArchival = deletemaxtsArchival;
    }

    /**
     * Every field is written, null ones included. setIData reads a null value and a missing key
     * the same way, as null.
     */
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        cur.insertAfter("name", name);
        cur.insertAfter("description", description);
        cur.insertAfter("state", state);
        // The schedule and options go in as objects rather than as their own IData, and setIData
        // accepts them back in that form.
        cur.insertAfter("schedule", schedule);
        cur.insertAfter("actionType", actionType);
        cur.insertAfter("deletionType", deletionType);
        cur.insertAfter("docTypeID", docTypeID);
        cur.insertAfter("docTypeDisplayName", docTypeDisplayName);
        cur.insertAfter("senderID", senderID);
        cur.insertAfter("senderDisplayName", senderDisplayName);
        cur.insertAfter("receiverID", receiverID);
        cur.insertAfter("receiverDisplayName", receiverDisplayName);
        cur.insertAfter("processingStatus", processingStatus);
        cur.insertAfter("userStatus", userStatus);
        cur.insertAfter("options", options);
        cur.insertAfter("maxRows", maxRows);
        // Boxed as a Float; toFloat reads it back through Number.floatValue, so the value survives
        // the round trip unchanged.
        cur.insertAfter("afterDays", Float.valueOf(afterDays));
        cur.insertAfter("batchSize", batchSize);
        cur.insertAfter("backOffTime", backOffTime);
        cur.insertAfter("deletemaxtsPro", deletemaxtsPro);
        cur.insertAfter("deletemaxtsArchival", deletemaxtsArchival);
        cur.destroy();
        return data;
    }

    /**
     * Every field is overwritten; absent keys become null, or 0 for afterDays, which may be any
     * Number or its decimal text. The options may come as ArchivalOptions or as their IData.
     */
    public void setIData(IData data) {
        IDataCursor cur = data.getCursor();
        // Each line searches for its key from the first entry, so the order of keys in data does
        // not matter, and a key given twice yields its first value. A value of the wrong type,
        // such as a number under name, fails the String cast with ClassCastException.
        name = cur.first("name") ? (String) cur.getValue() : null;
        description = cur.first("description") ? (String) cur.getValue() : null;
        state = cur.first("state") ? (String) cur.getValue() : null;
        schedule = cur.first("schedule") ? (DeliverySchedule) cur.getValue() : null;
        actionType = cur.first("actionType") ? (String) cur.getValue() : null;
        deletionType = cur.first("deletionType") ? (String) cur.getValue() : null;
        docTypeID = cur.first("docTypeID") ? (String) cur.getValue() : null;
        docTypeDisplayName = cur.first("docTypeDisplayName") ? (String) cur.getValue() : null;
        senderID = cur.first("senderID") ? (String) cur.getValue() : null;
        senderDisplayName = cur.first("senderDisplayName") ? (String) cur.getValue() : null;
        receiverID = cur.first("receiverID") ? (String) cur.getValue() : null;
        receiverDisplayName = cur.first("receiverDisplayName") ? (String) cur.getValue() : null;
        processingStatus = cur.first("processingStatus") ? (String) cur.getValue() : null;
        userStatus = cur.first("userStatus") ? (String) cur.getValue() : null;
        // Reset first, so an absent key or a value of another type leaves null rather than the
        // options held before.
        options = null;
        if (cur.first("options")) {
            Object value = cur.getValue();
            if (value instanceof ArchivalOptions) {
                // An ArchivalOptions is kept as the same object, so later changes made through
                // another reference show here too.
                options = (ArchivalOptions) value;
            } else if (value instanceof IData) {
                // An IData is decoded into a new object, with each missing or non-"true" switch
                // read as off.
                options = new ArchivalOptions();
                options.setIData((IData) value);
            }
        }
        maxRows = cur.first("maxRows") ? (String) cur.getValue() : null;
        // A missing key gives 0 rather than null, since afterDays is a primitive.
        afterDays = cur.first("afterDays") ? toFloat(cur.getValue()) : 0;
        batchSize = cur.first("batchSize") ? (String) cur.getValue() : null;
        backOffTime = cur.first("backOffTime") ? (String) cur.getValue() : null;
        deletemaxtsPro = cur.first("deletemaxtsPro") ? (String) cur.getValue() : null;
        deletemaxtsArchival = cur.first("deletemaxtsArchival") ? (String) cur.getValue() : null;
        cur.destroy();
    }

    /**
     * Turns a stored afterDays into a float: an Integer 30 gives 30.0, the text "1.5" gives 1.5,
     * and text that is not a number throws NumberFormatException from Float.parseFloat. Null or
     * any other type gives 0.
     */
    private static float toFloat(Object value) {
        if (value instanceof Number)
            return ((Number) value).floatValue();
        if (value instanceof String)
            return Float.parseFloat((String) value);
        return 0;
    }

    /**
     * Null fields print as "null". The description, schedule, deletion type, display names,
     * statuses, options, counts and the deletemaxts fields are left out, so an update entry built
     * from this text does not show changes to them.
     */
    public String toString() {
        return "Scheduled archival service " + name + " (" + state + "): action " + actionType + ", document type "
            + docTypeID + ", sender " + senderID + ", receiver " + receiverID + ", after " + afterDays + " days";
    }
}
