package com.wm.app.tn.cache.impl;

import com.wm.app.b2b.server.Server;
import com.wm.app.tn.cache.ICacheManager;
import com.wm.app.tn.cache.IEHCache;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;

/**
 * The product's caches, kept in ehcache. The caches are configured in
 * packages/WmTN/config/ehcache.xml of the server home; the cache manager is made on first use.
 */
public class EhCacheManager implements ICacheManager {

	static final String CONFIG_FILE = "ehcache.xml";

	private static final EhCacheManager INSTANCE = new EhCacheManager();

	/**
	 * The server home of a command-line tool, or null inside the server.
	 */
	private static volatile String exportUtilDir = null;

	private CacheManager manager = null;

	private final Map<String, IEHCache> caches = new ConcurrentHashMap<String, IEHCache>();

	private EhCacheManager() {
	}

	public static EhCacheManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The ehcache manager that holds the caches.
	 */
	public synchronized CacheManager getNativeCacheManager() {
		if (manager == null) {
			File home = exportUtilDir != null ? new File(exportUtilDir) : Server.getHomeDir();
			File config = new File(new File(new File(new File(home, "packages"), "WmTN"), "config"), CONFIG_FILE);
			manager = new CacheManager(config.getPath());
		}
		return manager;
	}

	/**
	 * The configured cache of that name, or null when there is none. The same name always gives
	 * the same object.
	 */
	public IEHCache getCache(String name) {
		IEHCache cache = caches.get(name);
		if (cache == null) {
			Ehcache ehcache = getNativeCacheManager().getEhcache(name);
			if (ehcache == null)
				return null;
			caches.putIfAbsent(name, new EHCache(ehcache));
			cache = caches.get(name);
		}
		return cache;
	}

	/**
	 * Sets the caches up for a command-line tool (such as the import) that runs outside the
	 * server: they are configured from the given server home rather than the running server's.
	 *
	 * @param enable true for a tool run
	 * @param serverDir the server's home directory
	 */
	public static void enableExportUtil(boolean enable, String serverDir) {
		exportUtilDir = enable ? serverDir : null;
	}
}
