package com.wm.app.tn.portal;

/**
 * The functional privileges (FP) that roles may hold in the portal, with their display names.
 */
public class FunctionalPrivilegeSet {

	/**
	 * The display name of a functional privilege permission, as used in the names of imported
	 * role permissions ("display name - role").
	 */
	public static String getFPPermissionNameForImport(String permission) {
		throw new UnsupportedOperationException("gap: 5");
	}
}
