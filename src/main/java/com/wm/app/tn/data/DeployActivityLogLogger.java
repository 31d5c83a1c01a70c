package com.wm.app.tn.data;

/**
 * Writes the activity log entries of asset deployment.
 */
public class DeployActivityLogLogger {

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
		throw new UnsupportedOperationException("gap: 10");
	}
}
