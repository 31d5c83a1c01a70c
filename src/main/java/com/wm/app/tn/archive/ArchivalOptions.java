/*
 * Holds four on/off switches for what an archive run copies along with each document, all false
 * until set. getIData writes each switch as the text "true" or "false" under a key named like its
 * field, and setIData reads those keys back, so a round trip through IData keeps every value.
 * ArchiveServices.executeArchive fills both attribute switches from its one archiveAttributes
 * input.
 */
package com.wm.app.tn.archive;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * What an archival service archives besides the documents themselves: their content, activity
 * log entries, attributes and array attributes.
 */
public class ArchivalOptions implements IDataCodable {

    private boolean bizDocContentEnabled;
    private boolean activityLogEnabled;
    private boolean bizDocAttributeEnabled;
    private boolean bizDocArrayAttributeEnabled;

    public ArchivalOptions() {
    }

    public boolean isBizDocContentEnabled() {
        return bizDocContentEnabled;
    }

    public void setBizDocContentEnabled(boolean enabled) {
        bizDocContentEnabled = enabled;
    }

    public boolean isActivityLogEnabled() {
        return activityLogEnabled;
    }

    public void setActivityLogEnabled(boolean enabled) {
        activityLogEnabled = enabled;
    }

    public boolean isBizDocAttributeEnabled() {
        return bizDocAttributeEnabled;
    }

    public void setBizDocAttributeEnabled(boolean enabled) {
        bizDocAttributeEnabled = enabled;
    }

    public boolean isBizDocArrayAttributeEnabled() {
        return bizDocArrayAttributeEnabled;
    }

    public void setBizDocArrayAttributeEnabled(boolean enabled) {
        bizDocArrayAttributeEnabled = enabled;
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        // String.valueOf gives lowercase "true" or "false", which is the exact text setIData
        // compares against, so values written here always read back the same.
        cur.insertAfter("bizDocContentEnabled", String.valueOf(bizDocContentEnabled));
        cur.insertAfter("activityLogEnabled", String.valueOf(activityLogEnabled));
        cur.insertAfter("bizDocAttributeEnabled", String.valueOf(bizDocAttributeEnabled));
        cur.insertAfter("bizDocArrayAttributeEnabled", String.valueOf(bizDocArrayAttributeEnabled));
        cur.destroy();
        return data;
    }

    /**
     * Every option is overwritten; an absent key or any value other than "true" turns it off.
     */
    public void setIData(IData data) {
        IDataCursor cur = data.getCursor();
        // cur.first moves the cursor to the key and returns false when it is absent, so getValue
        // is read only after a match. A Boolean stored in place of the text also reads as false,
        // because a String never equals a Boolean.
        bizDocContentEnabled = cur.first("bizDocContentEnabled") && "true".equals(cur.getValue());
        activityLogEnabled = cur.first("activityLogEnabled") && "true".equals(cur.getValue());
        bizDocAttributeEnabled = cur.first("bizDocAttributeEnabled") && "true".equals(cur.getValue());
        bizDocArrayAttributeEnabled = cur.first("bizDocArrayAttributeEnabled") && "true".equals(cur.getValue());
        cur.destroy();
    }
}
