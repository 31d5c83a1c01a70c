package com.wm.app.tn.doc;

import com.wm.app.tn.err.ActivityLogEntry;

/**
 * One activity log entry of a document, as read back from the datastore with its id and the
 * names of the partner it relates to.
 */
public class BizDocActivityLog extends ActivityLogEntry {
	private static final long serialVersionUID = 1L;

	private String activityLogID;
	private String partnerCorpName;
	private String partnerUnitName;

	public BizDocActivityLog() {
	}

	public String getActivityLogID() {
		return activityLogID;
	}

	public void setActivityLogID(String activityLogID) {
		this.activityLogID = activityLogID;
	}

	public String getPartnerCorpName() {
		return partnerCorpName;
	}

	public void setPartnerCorpName(String partnerCorpName) {
		this.partnerCorpName = partnerCorpName;
	}

	public String getPartnerUnitName() {
		return partnerUnitName;
	}

	public void setPartnerUnitName(String partnerUnitName) {
		this.partnerUnitName = partnerUnitName;
	}
}
