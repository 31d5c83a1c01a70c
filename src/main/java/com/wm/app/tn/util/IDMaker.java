package com.wm.app.tn.util;

import com.wm.app.tn.db.Counter;

/**
 * Makes the ids of new records.
 */
public class IDMaker {

	/**
	 * A new unique id, of the same form as the ids the datastore gives out.
	 */
	public static String get() {
		return Counter.next();
	}
}
