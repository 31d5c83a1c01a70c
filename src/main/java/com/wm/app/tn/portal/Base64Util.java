package com.wm.app.tn.portal;

import java.util.Base64;

/**
 * Base64 text for binary data handed to the portal.
 */
public class Base64Util {

	/**
	 * The standard Base64 encoding of the bytes, without line breaks.
	 */
	public static String getBase64String(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
