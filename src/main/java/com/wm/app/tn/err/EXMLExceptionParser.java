package com.wm.app.tn.err;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the items of an EXMLException info string.
 */
public class EXMLExceptionParser {

	private static final Pattern ITEM = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL);

	/**
	 * Splits the text inside an {@code <EXMLException>} element into its items, in order: the
	 * message, the location and the detail.
	 *
	 * @return the items, unescaped, or null when the text is null
	 */
	public static String[] processMessage(String text) {
		if (text == null) {
			return null;
		}
		List<String> items = new ArrayList<String>();
		Matcher m = ITEM.matcher(text);
		while (m.find()) {
			items.add(m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		}
		return items.toArray(new String[items.size()]);
	}
}
