package com.wm.app.tn.onboarding;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Hashtable;

/**
 * Partner invitations of the onboarding: the schedules that send them. inviteScheds maps an
 * invitation name to its scheduler task ID, on every server of a cluster.
 */
public class InviteUtils {

	private static Hashtable<String, String> inviteScheds = new Hashtable<String, String>();

	/**
	 * Applies an invitation schedule change sent by a cluster peer: "schedAdd" is an [invitation
	 * name, task ID] pair to add, "schedRemove" an invitation name to drop. The add is applied
	 * first.
	 */
	public static void updateInviteSchedule(IData change) {
		String[] add = (String[]) ValuesEmulator.get(change, "schedAdd");
		String remove = ValuesEmulator.getString(change, "schedRemove");
		if ((add != null) && (add.length == 2))
			inviteScheds.put(add[0], add[1]);
		if (remove != null)
			inviteScheds.remove(remove);
	}
}
