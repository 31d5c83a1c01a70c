/*
 * Maps each functional privilege permission name to the number of its display-name message, and
 * turns a name into that message text for imported role permissions. The PERMISSIONS table of name
 * and number pairs is copied into the NAMES map once, when the class is initialized. Lookups read
 * only that map, and nothing changes the map after initialization.
 */
package com.wm.app.tn.portal;

import com.wm.app.tn.err.SystemLog2;

import java.util.HashMap;
import java.util.Map;

/**
 * The functional privileges (FP) that roles may hold in the portal, with their display names. A
 * permission is named by its display name in English without blanks and signs ("ViewProfile" for
 * "View Profile"); the display names are the texts of the general messages 1084 to 1167.
 */
public class FunctionalPrivilegeSet {

	/**
	 * Each row is a permission name followed by its message number as an Integer. The numbers rise
	 * with the rows but leave gaps: 1126 to 1134, 1155 to 1163, and 1166 are absent. Every row
	 * must keep this two-element shape, because the static block casts element 0 to String and
	 * element 1 to Integer; a row of another type fails class initialization.
	 */
	private static final Object[][] PERMISSIONS = {
		{ "ViewTransactions", Integer.valueOf(1084) },
		{ "Reprocess", Integer.valueOf(1085) },
		{ "Resubmit", Integer.valueOf(1086) },
		{ "EditUserStatusAttributes", Integer.valueOf(1087) },
		{ "EditComment", Integer.valueOf(1088) },
		{ "ViewComment", Integer.valueOf(1089) },
		{ "EditContent", Integer.valueOf(1090) },
		{ "ViewTask", Integer.valueOf(1091) },
		{ "RestartTask", Integer.valueOf(1092) },
		{ "StopTask", Integer.valueOf(1093) },
		{ "DeleteTask", Integer.valueOf(1094) },
		{ "ReassignTask", Integer.valueOf(1095) },
		{ "ViewActivityLog", Integer.valueOf(1096) },
		{ "DeleteActivityLog", Integer.valueOf(1097) },
		{ "ViewProfile", Integer.valueOf(1098) },
		{ "EditProfileSummary", Integer.valueOf(1099) },
		{ "EditExternalIDs", Integer.valueOf(1100) },
		{ "EditAddresses", Integer.valueOf(1101) },
		{ "EditPorfileGroupMembership", Integer.valueOf(1102) },
		{ "ViewContacts", Integer.valueOf(1103) },
		{ "EditContacts", Integer.valueOf(1104) },
		{ "ViewDeliverySettings", Integer.valueOf(1105) },
		{ "EditDeliverySettings", Integer.valueOf(1106) },
		{ "ViewExtendedFields", Integer.valueOf(1107) },
		{ "EditExtendedFields", Integer.valueOf(1108) },
		{ "ViewUsers", Integer.valueOf(1109) },
		{ "EditUsers", Integer.valueOf(1110) },
		{ "ViewCertificates", Integer.valueOf(1111) },
		{ "EditCertificates", Integer.valueOf(1112) },
		{ "ManagePublicQueues", Integer.valueOf(1113) },
		{ "ManageProfileGroups", Integer.valueOf(1114) },
		{ "CreatePartnerProfile", Integer.valueOf(1115) },
		{ "DeletePartnerProfile", Integer.valueOf(1116) },
		{ "ManageExtendedProfileFields", Integer.valueOf(1117) },
		{ "AddExternalIDTypes", Integer.valueOf(1118) },
		{ "ShowSQL", Integer.valueOf(1119) },
		{ "ManageTNBAMConfiguration", Integer.valueOf(1120) },
		{ "ShowUserPreferences", Integer.valueOf(1121) },
		{ "EditUserPreferences", Integer.valueOf(1122) },
		{ "ShowB2BProperties", Integer.valueOf(1123) },
		{ "EditB2BProperties", Integer.valueOf(1124) },
		{ "CertificateQuery", Integer.valueOf(1125) },
		{ "ManageArchivalServices", Integer.valueOf(1135) },
		{ "SubmitDocumentToTradingNetworksServer", Integer.valueOf(1136) },
		{ "ManageEDIControlNumberSequences", Integer.valueOf(1137) },
		{ "ViewEDIControlNumberSequences", Integer.valueOf(1138) },
		{ "EditEDIControlNumberSequences", Integer.valueOf(1139) },
		{ "EditEDIFAStatus", Integer.valueOf(1140) },
		{ "ManageDeliveryServices", Integer.valueOf(1141) },
		{ "ViewDocumentType", Integer.valueOf(1142) },
		{ "EditDocumentType", Integer.valueOf(1143) },
		{ "CreateDocumentTypes", Integer.valueOf(1144) },
		{ "ViewAttributes", Integer.valueOf(1145) },
		{ "ManageAttributes", Integer.valueOf(1146) },
		{ "ViewProcessingRule", Integer.valueOf(1147) },
		{ "EditProcessingRule", Integer.valueOf(1148) },
		{ "CreateProcessingRules", Integer.valueOf(1149) },
		{ "ManageProcessingRules", Integer.valueOf(1150) },
		{ "ViewTradingPartnerAgreement", Integer.valueOf(1151) },
		{ "EditTradingPartnerAgreement", Integer.valueOf(1152) },
		{ "CreateTradingPartnerAgreement", Integer.valueOf(1153) },
		{ "ManageTradingPartnerAgreement", Integer.valueOf(1154) },
		{ "AdministeringPartnerOnboarding", Integer.valueOf(1164) },
		{ "PartnerOnboardingNonAdminUserAccess", Integer.valueOf(1165) },
		{ "ResumeAS2Transfer", Integer.valueOf(1167) },
	};

	/**
	 * Index from name to number, built from PERMISSIONS. If a name were listed twice, the map
	 * would keep the later row's number.
	 */
	private static final Map<String, Integer> NAMES = new HashMap<String, Integer>();

	static {
		// Runs once when the class loads, so the map is full before any lookup can happen.
		for (int i = 0; i < PERMISSIONS.length; i++)
			NAMES.put((String) PERMISSIONS[i][0], (Integer) PERMISSIONS[i][1]);
	}

	/**
	 * The display name of a functional privilege permission, as used in the names of imported
	 * role permissions ("display name - role"); an unknown permission is its own name.
	 */
	public static String getFPPermissionNameForImport(String permission) {
		// A null or unlisted name finds no entry, because the map holds no null key, and is
		// returned unchanged by the next line.
		Integer minor = NAMES.get(permission);
		// For example, "ViewProfile" finds 1098, which SystemLog2.clientFormat turns into message
		// text with 2 as its first argument. An unlisted name such as "Foo" comes back as "Foo".
		return minor == null ? permission : SystemLog2.clientFormat(2, minor.intValue());
	}
}
