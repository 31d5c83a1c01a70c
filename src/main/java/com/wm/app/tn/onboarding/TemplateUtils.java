package com.wm.app.tn.onboarding;

import com.wm.data.IData;

/**
 * Stores and reads the onboarding templates.
 */
public class TemplateUtils {

	/**
	 * Installs the onboarding templates held in the seed data of the datastore.
	 */
	public static void installTemplateData(IData data) throws Exception {
		throw new UnsupportedOperationException("gap: 12");
	}
}
