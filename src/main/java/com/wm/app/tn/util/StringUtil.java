package com.wm.app.tn.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Text helpers.
 */
public class StringUtil {

	/**
	 * Matches the value against a pattern in which '*' stands for any text, also none, and '?'
	 * for any one character. The whole value must match; the case counts.
	 */
	public static boolean matchPattern(String pattern, String value) {
		if (pattern == null || value == null) {
			return false;
		}
		int p = 0, v = 0, star = -1, mark = 0;
		while (v < value.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == value.charAt(v))) {
				p++;
				v++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				mark = v;
			} else if (star >= 0) {
				p = star + 1;
				v = ++mark;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}

	/**
	 * The name, id and group of the current thread, for log lines.
	 */
	public static String getCurrentThreadInfo() {
		Thread t = Thread.currentThread();
		ThreadGroup g = t.getThreadGroup();
		return t.getName() + " (id=" + t.getId() + ", group=" + (g == null ? null : g.getName()) + ")";
	}

	/**
	 * The MD5 digest of the text's UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String getMD5DigestString(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder(32);
		for (byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
