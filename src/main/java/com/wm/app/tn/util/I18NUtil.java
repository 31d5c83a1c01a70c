package com.wm.app.tn.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Text helpers that follow the default locale.
 */
public class I18NUtil {

	/**
	 * Joins the parts; a null part gives "null".
	 */
	public static String concat(String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	public static String concat(String s1, String s2) {
		return concat(new String[] { s1, s2 });
	}

	public static String concat(String s1, String s2, String s3) {
		return concat(new String[] { s1, s2, s3 });
	}

	/**
	 * The date and time in the default locale's medium style.
	 */
	public static String formatDate(Date date) {
		return DateFormat.getDateTimeInstance().format(date);
	}

	/**
	 * The number with the default locale's grouping.
	 */
	public static String formatNumber(long number) {
		return NumberFormat.getInstance().format(number);
	}

	/**
	 * Parses a decimal integer; surrounding blanks are ignored.
	 *
	 * @throws NumberFormatException when the text is no integer
	 */
	public static int parseInt(String s) {
		return Integer.parseInt(s.trim());
	}

	/**
	 * True when both are null or both hold the same text.
	 */
	public static boolean isEqual(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * True when both are null or both hold the same text, ignoring case.
	 */
	public static boolean isEqualIgnoreCase(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
	}
}
