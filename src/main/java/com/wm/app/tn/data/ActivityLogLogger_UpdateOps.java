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
		throw new UnsupportedOperationException("gap: 10");
	}

	public static void logBizDocTypeUpdate(BizDocType oldType, BizDocType newType, String source) {
		throw new UnsupportedOperationException("gap: 10");
	}

	public static void logRuleUpdate(RoutingRule oldRule, RoutingRule newRule, String source) {
		throw new UnsupportedOperationException("gap: 10");
	}

	public static void logTPAUpdate(TPA oldTPA, TPA newTPA, String source) {
		throw new UnsupportedOperationException("gap: 10");
	}

	public static void logpfmdUpdate(ProfileFieldMetaData oldField, ProfileFieldMetaData newField, String source) {
		throw new UnsupportedOperationException("gap: 10");
	}

	public static void logPartnerUpdate(Profile oldProfile, Profile newProfile, String source) {
		throw new UnsupportedOperationException("gap: 10");
	}

	public static void logQueueUpdate(DeliveryQueue oldQueue, DeliveryQueue newQueue, String source) {
		throw new UnsupportedOperationException("gap: 10");
	}

	public static void logArchiveSvcUpdate(ScheduledArchivalService oldService, ScheduledArchivalService newService,
			String source) {
		throw new UnsupportedOperationException("gap: 10");
	}
}
