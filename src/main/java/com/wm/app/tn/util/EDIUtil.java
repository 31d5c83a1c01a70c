package com.wm.app.tn.util;

import com.wm.data.IData;

/**
 * Helpers for the EDI document types.
 */
public class EDIUtil {

	/**
	 * Reloads the EDI schemas of the document types named in the change. The EDI module that keeps those
	 * schemas does not run beside this server, so none is cached and there is nothing to reload.
	 *
	 * @param change the cluster change of a document type
	 */
	public static void getEDISchema(IData change) {
	}
}
