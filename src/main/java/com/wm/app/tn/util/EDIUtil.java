package com.wm.app.tn.util;

import com.wm.data.IData;

/**
 * Helpers for the EDI document types.
 */
public class EDIUtil {

	/**
	 * Reloads the EDI schemas of the document types named in the change.
	 *
	 * @param change the cluster change of a document type
	 */
	public static void getEDISchema(IData change) {
		throw new UnsupportedOperationException("gap: 11");
	}
}
