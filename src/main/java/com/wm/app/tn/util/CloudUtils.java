package com.wm.app.tn.util;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

/**
 * Helpers of the cloud installation.
 */
public class CloudUtils {

	/**
	 * The name of the channel with this id: the name of the channel the current session's
	 * documents arrive through ("ChannelData" of the session) when it has this id; else null.
	 */
	public static String getChannelNameFromID(String channelId) {
		Session session = InvokeState.getCurrentSession();
		IData channelData = session == null ? null : (IData) session.get("ChannelData");
		if (channelData == null || channelId == null || !channelId.equals(ValuesEmulator.get(channelData, "id")))
			return null;
		return (String) ValuesEmulator.get(channelData, "name");
	}
}
