package com.wm.app.tn.cache;

/**
 * The manager of the product's caches.
 */
public interface ICacheManager {

	/**
	 * The configured cache of that name, or null when there is none.
	 */
	IEHCache getCache(String name);
}
