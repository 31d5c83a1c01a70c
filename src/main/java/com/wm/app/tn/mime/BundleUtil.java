package com.wm.app.tn.mime;

import java.util.ResourceBundle;

/**
 * Loads resource bundles by base name.
 */
public class BundleUtil {

	/**
	 * The bundle of the base name for the default locale; throws MissingResourceException when
	 * there is none.
	 */
	public static ResourceBundle getBundle(String baseName) {
		return ResourceBundle.getBundle(baseName);
	}
}
