package com.wm.app.tn.doc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the tspace reservations that hold the content parts of documents, so a part read
 * again need not be copied from the datastore again. The parts used least recently are forgotten
 * once MAX_ENTRIES parts are remembered.
 */
public class BizDocContentCacheMgr {

	private static final int MAX_ENTRIES = 1000;

	/** "docId/partName" to the reservation's reference, least recently used first. */
	private static final Map<String, String> CACHE = new LinkedHashMap<String, String>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > MAX_ENTRIES;
		}
	};

	/**
	 * The id of the reservation holding the part, or null.
	 */
	public static String getFromCache(String docId, String partName) {
		synchronized (CACHE) {
			return CACHE.get(docId + "/" + partName);
		}
	}

	/**
	 * Remembers the reservation holding the part.
	 *
	 * @param reservationRef the reservation's reference (Reservation.getSoftReference())
	 */
	public static void addToCache(String docId, String partName, String reservationRef) {
		synchronized (CACHE) {
			CACHE.put(docId + "/" + partName, reservationRef);
		}
	}
}
