package com.wm.app.tn.data;

import com.wm.app.tn.err.ActivityLogEntry;

/**
 * An activity log entry that carries its own id, for the batch insert of many entries at once.
 */
public class ContentActivityLog extends ActivityLogEntry {
	private static final long serialVersionUID = 1L;

	private String activityLogID;

	public ContentActivityLog(String activityLogID, int type, String entryClass, String brief, String full) {
		super(type, entryClass, brief, full);
		this.activityLogID = activityLogID;
	}

	public String getActivityLogID() {
		return activityLogID;
	}

	public void setActivityLogID(String activityLogID) {
		this.activityLogID = activityLogID;
	}
}
