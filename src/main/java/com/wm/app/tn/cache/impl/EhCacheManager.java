package com.wm.app.tn.cache.impl;

import com.wm.app.tn.cache.ICacheManager;

import net.sf.ehcache.CacheManager;

/**
 * The product's caches, kept in ehcache.
 */
public class EhCacheManager implements ICacheManager {

	private static final EhCacheManager INSTANCE = new EhCacheManager();

	private EhCacheManager() {
	}

	public static EhCacheManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The ehcache manager that holds the caches.
	 */
	public CacheManager getNativeCacheManager() {
		throw new UnsupportedOperationException("gap: 7");
	}

	/**
	 * Sets the caches up for a command-line tool (such as the import) that runs outside the
	 * server.
	 *
	 * @param enable true for a tool run
	 * @param serverDir the server's home directory
	 */
	public static void enableExportUtil(boolean enable, String serverDir) {
		throw new UnsupportedOperationException("gap: 7");
	}
}
