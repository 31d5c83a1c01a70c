package com.wm.app.tn.doc;

import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.route.RoutingActions;

/**
 * The registry of the document types that recognize incoming documents. The types are the ones
 * cached by BizDocTypeStore.
 */
public class BizDocTypeReg {

	/** Set while the current thread maps a document, whose reading maps again. */
	private static final ThreadLocal<Boolean> MAPPING = new ThreadLocal<Boolean>();

	/**
	 * Loads the registry from the document types of the datastore, when they are not loaded yet.
	 */
	public void init() {
		try {
			BizDocTypeStore.fillCache(false);
		} catch (DatastoreException e) {
			SystemLog2.logError(e);
		}
	}

	/**
	 * Attaches the monitoring data of a document whose type is monitored, as
	 * RoutingActions.mapMonitoredAttributes makes it from the stored document.
	 *
	 * @param docId the document's internal id; nothing is attached when doc is null
	 * @param doc the document
	 */
	public static void mapMonitoredAttributes(String docId, BizDocEnvelope doc) throws Exception {
		if (doc == null || !doc.getDocType().isMonitored() || Boolean.TRUE.equals(MAPPING.get())) {
			return;
		}
		MAPPING.set(Boolean.TRUE);
		try {
			BizDocEnvelope mapped = RoutingActions.mapMonitoredAttributes(doc.getInternalId());
			if (mapped != null && mapped.isMonitoring()) {
				doc.setMonitoring(true);
				doc.setMonitoringDataItems(mapped.getMonitoringDataItems());
			}
		} finally {
			MAPPING.remove();
		}
	}
}
