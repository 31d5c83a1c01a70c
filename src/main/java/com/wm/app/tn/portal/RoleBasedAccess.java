package com.wm.app.tn.portal;

/**
 * Role based (data level security) access of the current user to processing rules.
 */
public class RoleBasedAccess {

	/**
	 * True when the current user may see every asset whatever its roles.
	 */
	public static boolean isPrivilagedUser() {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * True when every processing rule is open to every role.
	 */
	public static boolean isAllowAllProcRulesEnabled() {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The role names of the current user.
	 */
	public static String[] getRoles() {
		throw new UnsupportedOperationException("gap: 5");
	}
}
