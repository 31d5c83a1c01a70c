package com.wm.app.tn.cache;

import net.sf.ehcache.config.CacheConfiguration;

/**
 * One ehcache cache, read and written by value rather than by Element.
 */
public interface IEHCache {

	/**
	 * The value stored under the key, or null.
	 */
	Object get(Object key);

	void put(Object key, Object value);

	void remove(Object key);

	void removeAll();

	void acquireWriteLockOnKey(Object key);

	void releaseWriteLockOnKey(Object key);

	CacheConfiguration getCacheConfiguration();
}
