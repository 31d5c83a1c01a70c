/*
 * A single shared instance hands out the cache manager, which is always the ehcache-backed
 * EhCacheManager singleton.
 */
package com.wm.app.tn.cache;

import com.wm.app.tn.cache.impl.EhCacheManager;

/**
 * Gives the manager of the product's caches.
 */
public class TNCacheService {

	private static final TNCacheService INSTANCE = new TNCacheService();

	private TNCacheService() {
	}

	public static TNCacheService getInstance() {
		return INSTANCE;
	}

	public ICacheManager getCacheManager() {
		return EhCacheManager.getInstance();
	}
}
