package com.wm.app.tn.portal;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.tn.db.DLSOperations;
import com.wm.app.tn.err.SystemLog2;

import java.sql.SQLException;

/**
 * Role based (data level security) access of the current user to processing rules. The roles of
 * a user are the names of its server groups. Work without a current user is the server's own.
 */
public class RoleBasedAccess {

	/**
	 * True when the current user may see every asset whatever its roles: an administrator, or no
	 * current user.
	 */
	public static boolean isPrivilagedUser() {
		User user = InvokeState.getCurrentUser();
		return user == null || user.isAdministrator();
	}

	/**
	 * True when a DLS rule of the current user's roles opens every processing rule. A failure to
	 * read the rules is logged and gives false.
	 */
	public static boolean isAllowAllProcRulesEnabled() {
		try {
			return DLSOperations.isAllProcRulesAllowed(getRoles());
		} catch (SQLException e) {
			SystemLog2.logError(e);
			return false;
		}
	}

	/**
	 * The role names of the current user; empty without a current user.
	 */
	public static String[] getRoles() {
		User user = InvokeState.getCurrentUser();
		return user == null ? new String[0] : user.getGroups();
	}
}
