package com.wm.app.tn.db.queryutils;

/**
 * Turns the search patterns that users type into SQL conditions.
 */
public class GenericSearchParser
{
	private GenericSearchParser()
	{
	}

	/**
	 * A pattern is matched whole; "*" stands for any run of characters, every
	 * other character for itself. "Order*" gives
	 * <code>(RuleName LIKE 'Order%' ESCAPE '!')</code>; with several columns a
	 * value of any of them may match.
	 *
	 * @return a WHERE condition matching pattern against the columns, in
	 *         parentheses; null when the pattern has no criterion
	 */
	public static String getGenericSearchSQL(String pattern, String[] columns)
	{
		if (pattern == null || pattern.trim().length() == 0 || columns == null || columns.length == 0) {
			return null;
		}
		String like = toLike(pattern.trim());
		StringBuffer sql = new StringBuffer("(");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sql.append(" OR ");
			}
			sql.append(columns[i]).append(" LIKE '").append(like).append("' ESCAPE '!'");
		}
		return sql.append(")").toString();
	}

	/**
	 * The pattern as the text of a LIKE literal with escape character '!':
	 * quotes doubled, the LIKE wildcards and '!' escaped, "*" turned into "%".
	 */
	private static String toLike(String pattern)
	{
		StringBuffer like = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '*') {
				like.append('%');
			} else if (c == '%' || c == '_' || c == '!') {
				like.append('!').append(c);
			} else if (c == '\'') {
				like.append("''");
			} else {
				like.append(c);
			}
		}
		return like.toString();
	}

	/**
	 * A keyword matches any value that contains it, "*" again standing for any
	 * run of characters: "EDI" gives the condition of getGenericSearchSQL for
	 * "*EDI*".
	 *
	 * @return a WHERE condition matching the keyword against any of the columns;
	 *         null when the keyword has no criterion
	 */
	public static String getTPASearchSQL(String keyword, String[] columns)
	{
		if (keyword == null || keyword.trim().length() == 0) {
			return null;
		}
		return getGenericSearchSQL("*" + keyword.trim() + "*", columns);
	}
}
