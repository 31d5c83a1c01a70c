package com.wm.app.tn.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Debugging output on the console.
 */
public class DebugUtil {

	/**
	 * Prints every key and value of the document, one a line, nested documents indented.
	 */
	public static void printIData(IData data) {
		printIData(data, "");
	}

	private static void printIData(IData data, String indent) {
		if (data == null) {
			System.out.println(indent + "null");
			return;
		}
		IDataCursor cur = data.getCursor();
		while (cur.next()) {
			Object value = cur.getValue();
			if (value instanceof IData) {
				System.out.println(indent + cur.getKey() + ":");
				printIData((IData) value, indent + "  ");
			} else {
				System.out.println(indent + cur.getKey() + " = " + value);
			}
		}
		cur.destroy();
	}
}
