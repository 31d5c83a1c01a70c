package com.wm.app.tn.portal;

import com.wm.data.IData;

/**
 * Helpers shared by the portal's export and import pages.
 */
public class ExportImport {

	/**
	 * The asset entries listed for an import page, with their names encoded for display.
	 */
	public static IData[] encodeNames(IData[] entries) {
		throw new UnsupportedOperationException("gap: 10");
	}
}
