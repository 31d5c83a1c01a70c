package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

/**
 * ValuesEmulator helpers for long values.
 */
public class ValuesEmulatorUtil {

	/**
	 * The value under the key as a long: a number, or text holding one. 0 when the key is
	 * missing or its value is no number.
	 */
	public static long getLong(IData data, String key) {
		Object o = ValuesEmulator.get(data, key);
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return o == null ? 0 : Long.parseLong(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void putLong(IData data, String key, long value) {
		ValuesEmulator.put(data, key, Long.valueOf(value));
	}
}
