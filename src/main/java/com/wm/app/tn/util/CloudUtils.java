package com.wm.app.tn.util;

/**
 * Helpers of the cloud installation.
 */
public class CloudUtils {

	/**
	 * The name of the channel with this id.
	 */
	public static String getChannelNameFromID(String channelId) {
		throw new UnsupportedOperationException("gap: 5");
	}
}
