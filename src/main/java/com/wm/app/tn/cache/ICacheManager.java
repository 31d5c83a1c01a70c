package com.wm.app.tn.cache;

/**
 * The manager of the product's caches.
 */
public interface ICacheManager {
}
