/*
 * Wraps one Ehcache so callers deal in plain values. put wraps the key and value in an Element,
 * and get unwraps it, returning null for a missing key. The other methods pass straight through to
 * the wrapped cache.
 */
package com.wm.app.tn.cache.impl;

import com.wm.app.tn.cache.IEHCache;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

/**
 * One ehcache cache, read and written by value.
 */
class EHCache implements IEHCache {

	private final Ehcache cache;

	EHCache(Ehcache cache) {
		this.cache = cache;
	}

	public Object get(Object key) {
		Element element = cache.get(key);
		return element == null ? null : element.getObjectValue();
	}

	public void put(Object key, Object value) {
		cache.put(new Element(key, value));
	}

	public void remove(Object key) {
		cache.remove(key);
	}

	public void removeAll() {
		cache.removeAll();
	}

	public void acquireWriteLockOnKey(Object key) {
		cache.acquireWriteLockOnKey(key);
	}

	public void releaseWriteLockOnKey(Object key) {
		cache.releaseWriteLockOnKey(key);
	}

	public CacheConfiguration getCacheConfiguration() {
		return cache.getCacheConfiguration();
	}
}
