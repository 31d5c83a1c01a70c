package com.wm.app.tn.db;

/**
 * Questions about the summaries of partner profiles.
 */
public class ProfileSummaryOps
{
	private ProfileSummaryOps()
	{
	}

	/**
	 * @return true when the profile with this corporation and unit name is deleted
	 */
	public static boolean isProfileDeletedByCorpNameAndUnit(String corporationName, String orgUnitName)
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * @return true when no other profile has this corporation and unit name
	 */
	public static boolean isDisplayNameUnique(String corporationName, String orgUnitName)
	{
		throw new UnsupportedOperationException("gap: 5");
	}
}
