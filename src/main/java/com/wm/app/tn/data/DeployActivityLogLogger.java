package com.wm.app.tn.data;

import com.wm.app.tn.db.EventOperations;
import com.wm.app.tn.err.ActivityLogEntry;

/**
 * Writes the activity log entries of asset deployment.
 */
public class DeployActivityLogLogger {

	/** The class of the entries. */
	static final String SOURCE = "Asset Deployment";

	/**
	 * Logs that an asset was deployed.
	 *
	 * @param assetLabel the kind of asset, such as "Document Type"
	 * @param action "INSERT" or "DELETE"
	 * @param docTypeId the document type the entry relates to, or null
	 * @param partnerId the partner the entry relates to, or null
	 * @param ruleId the processing rule the entry relates to, or null
	 * @param details the asset's description
	 */
	public static void logActivityLogEntry(String assetLabel, String action, String docTypeId, String partnerId,
			String ruleId, String details) {
		log(SOURCE, assetLabel + " " + action, details, docTypeId, partnerId, ruleId);
	}

	/**
	 * Writes a message entry of the class source; a failure is logged by EventOperations.
	 */
	static void log(String source, String brief, String full, String docTypeId, String partnerId, String ruleId) {
		ActivityLogEntry entry = ActivityLogEntry.createMessage(source, brief, full);
		entry.setRelatedDocTypeID(docTypeId);
		entry.setRelatedPartnerId(partnerId);
		entry.setRelatedRuleID(ruleId);
		EventOperations.log(entry);
	}
}
