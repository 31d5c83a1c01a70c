package com.wm.app.tn.cache;

/**
 * The ehcache caches of the product.
 */
public enum TNCacheTypes {

	/**
	 * TPA id to a soft reference to the TPA.
	 */
	TPAcache,

	/**
	 * Sender, receiver and agreement id, joined, to the TPA id.
	 */
	TPAidMap;

	/**
	 * True when the cache is configured.
	 */
	public boolean cacheExists() {
		return getCache() != null;
	}

	/**
	 * The cache named after the constant, or null when it is not configured.
	 */
	public IEHCache getCache() {
		return TNCacheService.getInstance().getCacheManager().getCache(name());
	}
}
