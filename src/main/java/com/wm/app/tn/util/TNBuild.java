package com.wm.app.tn.util;

/**
 * The build of the product.
 */
public class TNBuild {

	private static final String VERSION = "10.15";

	public static String getVersion() {
		return VERSION;
	}
}
