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
	 * @return a WHERE condition matching pattern against the columns; null when
	 *         the pattern has no criterion
	 */
	public static String getGenericSearchSQL(String pattern, String[] columns)
	{
		throw new UnsupportedOperationException("gap: 6");
	}

	/**
	 * @return a WHERE condition matching the keyword against any of the columns;
	 *         null when the keyword has no criterion
	 */
	public static String getTPASearchSQL(String keyword, String[] columns)
	{
		throw new UnsupportedOperationException("gap: 7");
	}
}
