package com.wm.app.tn.portal;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Helpers shared by the portal's export and import pages.
 */
public class ExportImport {

	/**
	 * The asset entries listed for an import page, with their names encoded for display: the
	 * "name" of each entry is HTML-escaped in place.
	 */
	public static IData[] encodeNames(IData[] entries) {
		if (entries == null) {
			return null;
		}
		for (IData entry : entries) {
			IDataCursor cur = entry.getCursor();
			if (cur.first("name") && cur.getValue() instanceof String) {
				cur.setValue(StringEscapeUtils.escapeHtml((String) cur.getValue()));
			}
			cur.destroy();
		}
		return entries;
	}
}
