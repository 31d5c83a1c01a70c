package com.wm.app.tn.onboarding;

import com.wm.data.IData;

/**
 * Partner invitations of the onboarding: the schedules that send them.
 */
public class InviteUtils {

	/**
	 * Applies an invitation schedule change sent by a cluster peer.
	 */
	public static void updateInviteSchedule(IData change) {
		throw new UnsupportedOperationException("gap: 12");
	}
}
