package com.wm.app.tn.doc;

/**
 * The registry of the document types that recognize incoming documents.
 */
public class BizDocTypeReg {

	/**
	 * Loads the registry from the document types of the datastore.
	 */
	public void init() {
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Attaches the monitoring data of a document whose type is monitored.
	 *
	 * @param docId the document's internal id, used when doc is null
	 * @param doc the document
	 */
	public static void mapMonitoredAttributes(String docId, BizDocEnvelope doc) throws Exception {
		throw new UnsupportedOperationException("gap: 4");
	}
}
