package com.wm.app.tn.doc;

/**
 * Remembers the tspace reservations that hold the content parts of documents, so a part read
 * again need not be copied from the datastore again.
 */
public class BizDocContentCacheMgr {

	/**
	 * The id of the reservation holding the part, or null.
	 */
	public static String getFromCache(String docId, String partName) {
		throw new UnsupportedOperationException("gap: 4");
	}

	/**
	 * Remembers the reservation holding the part.
	 *
	 * @param reservationRef the reservation's reference (Reservation.getSoftReference())
	 */
	public static void addToCache(String docId, String partName, String reservationRef) {
		throw new UnsupportedOperationException("gap: 4");
	}
}
