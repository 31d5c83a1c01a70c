package com.wm.app.tn.db;

import com.wm.app.tn.profile.Profile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of partner profiles, by partner id.
 */
public class ProfileCacheOps
{
	private static final Map<String, Profile> profiles = new ConcurrentHashMap<String, Profile>();

	private ProfileCacheOps()
	{
	}

	/**
	 * Empties the cache of profiles.
	 */
	public static void clearProfiles()
	{
		profiles.clear();
	}

	/**
	 * Removes the profile of this partner from the cache.
	 */
	public static void removeFromProfiles(String partnerID)
	{
		if (partnerID != null) {
			profiles.remove(partnerID);
		}
	}

	/**
	 * @return the cached profile of the partner, or null
	 */
	public static Profile getProfile(String partnerID)
	{
		return (partnerID == null) ? null : profiles.get(partnerID);
	}

	/**
	 * Caches the profile under the partner id of its corporation.
	 */
	public static void putProfile(Profile profile)
	{
		profiles.put(profile.getCorporation().getPartnerID(), profile);
	}
}
