/*
 * Each public method names the kind of asset and hands both forms to one private log method, which
 * writes them through DeployActivityLogLogger under the label plus " UPDATE". The assets become
 * text by string concatenation, so their toString decides what the entry shows, and a null old
 * asset prints as "null". Document types, partners and rules also fill the entry's document type,
 * partner or rule id from the new asset; the others pass nulls there.
 */
package com.wm.app.tn.data;

import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.delivery.DeliveryQueue;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.Profile;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.tpa.TPA;

/**
 * Writes an activity log entry with the changes between the old and the new form of an updated
 * asset.
 */
public class ActivityLogLogger_UpdateOps {

	public static void logBizDocAttribUpdate(BizDocAttribute oldAttribute, BizDocAttribute newAttribute, String source) {
		log("Document Attribute", oldAttribute, newAttribute, source, null, null, null);
	}

	public static void logBizDocTypeUpdate(BizDocType oldType, BizDocType newType, String source) {
		log("Document Type", oldType, newType, source, newType.getId(), null, null);
	}

	public static void logRuleUpdate(RoutingRule oldRule, RoutingRule newRule, String source) {
		log("Processing Rule", oldRule, newRule, source, null, null, newRule.getID());
	}

	public static void logTPAUpdate(TPA oldTPA, TPA newTPA, String source) {
		// Unlike the others, TPAs are logged through toLogAsString. A null old TPA is passed on as
		// null, but newTPA must not be null.
		log("TPA", oldTPA == null ? null : oldTPA.toLogAsString(), newTPA.toLogAsString(), source, null, null, null);
	}

	public static void logpfmdUpdate(ProfileFieldMetaData oldField, ProfileFieldMetaData newField, String source) {
		log("Field Definition", oldField, newField, source, null, null, null);
	}

	public static void logPartnerUpdate(Profile oldProfile, Profile newProfile, String source) {
		// The partner id is read from the new profile's corporation, so neither may be null.
		log("Partner Profile", oldProfile, newProfile, source, null, newProfile.getCorporation().getPartnerID(), null);
	}

	public static void logQueueUpdate(DeliveryQueue oldQueue, DeliveryQueue newQueue, String source) {
		log("Queue", oldQueue, newQueue, source, null, null, null);
	}

	public static void logArchiveSvcUpdate(ScheduledArchivalService oldService, ScheduledArchivalService newService,
			String source) {
		log("Scheduled Archival Service", oldService, newService, source, null, null, null);
	}

	/**
	 * Writes an "UPDATE" entry of the class source holding the asset before and after.
	 */
	private static void log(String assetLabel, Object oldAsset, Object newAsset, String source, String docTypeId,
			String partnerId, String ruleId) {
		DeployActivityLogLogger.log(source, assetLabel + " UPDATE", "Old: " + oldAsset + "\nNew: " + newAsset,
				docTypeId, partnerId, ruleId);
	}
}
