package com.wm.app.tn.db;

/**
 * The cache of partner profiles.
 */
public class ProfileCacheOps
{
	private ProfileCacheOps()
	{
	}

	/**
	 * Empties the cache of profiles.
	 */
	public static void clearProfiles()
	{
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Removes the profile of this partner from the cache.
	 */
	public static void removeFromProfiles(String partnerID)
	{
		throw new UnsupportedOperationException("gap: 5");
	}
}
