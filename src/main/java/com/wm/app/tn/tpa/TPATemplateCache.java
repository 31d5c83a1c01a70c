package com.wm.app.tn.tpa;

import com.wm.app.tn.cache.impl.EhCacheManager;
import com.wm.app.tn.err.SystemLog2;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * Cache of recently used TPATemplates, backed by ehcache.
 * Entries are held through soft references, so the GC can reclaim them
 * when memory runs low.
 **/
class TPATemplateCache {
    private final static int CAPACITY = 1000; //default
    
    /**
     * Create and initialize the cache.
     * @throws TPATemplateException
     */
    protected TPATemplateCache() throws TPATemplateException {
        // Construction fails when the ehcache manager has no TPATemplate cache or the lookup
        // throws.
        init();
        if (getCache() == null)
            throw new TPATemplateException(
                    SystemLog2.clientFormat(3, 6004),
                    "TPATemplate", SystemLog2.clientFormat(3, 6069));
    }

    /**
     * Initializes the cache.
     */
    private void init() {
    }

    /**
     * Retrieves the requested records from the cache.
     * @param id The template Id.
     * @return The template definition value.
     */
    protected TPATemplateDef get(String id) {
        // With no cache, every lookup is a miss.
        if (getCache() == null)
            return null;

        Object template = null;
        try {
            // Reads under the per-key read lock. The finally block releases it even when the read
            // throws.
            getCache().acquireReadLockOnKey(id);
            Element element = getCache().get(id);
            Object ref = element == null ? null : element.getObjectValue();
            // put() stores a SoftReference. A null here means either no entry or a referent
            // already reclaimed by the GC.
            template = ref == null ? null : ((SoftReference<?>) ref).get();
        } catch (Exception e1) {
            SystemLog2.logInfo(SystemLog2.clientFormat(3, 6072, e1));
        } finally {
            getCache().releaseReadLockOnKey(id);
        }

        // On a miss or a cleared reference, the key is removed under the write lock, so an empty
        // reference does not stay in the cache.
        if (template == null) {
            try {
                getCache().acquireWriteLockOnKey(id);
                getCache().remove(id);
            } catch (Exception e1) {
                SystemLog2.logInfo(SystemLog2.clientFormat(3, 6073, e1));
            } finally {
                getCache().releaseWriteLockOnKey(id);
            }
        }

        // Returns null for a missing or reclaimed template.
        return (TPATemplateDef) template;
    }

    /**
     * Removes the template from the cache.
     */
    protected void remove(TPATemplateDef tpaTemplate) {
        // Null or empty template IDs are never stored by put(), so there is nothing to remove.
        if (getCache() == null || tpaTemplate == null || tpaTemplate.getTemplateID() == null || tpaTemplate.getTemplateID().isEmpty())
            return;
        try {
            getCache().acquireWriteLockOnKey(tpaTemplate.getTemplateID());
            getCache().remove(tpaTemplate.getTemplateID());
        } catch (Exception e1) {
            SystemLog2.logInfo(SystemLog2.clientFormat(3, 6073, e1));
        } finally {
            getCache().releaseWriteLockOnKey(tpaTemplate.getTemplateID());
        }
    }

    /**
     * Puts the object into the cache.
     */
    protected void put(TPATemplateDef tpaTemplate) {
        if (getCache() == null || tpaTemplate == null || tpaTemplate.getTemplateID() == null || tpaTemplate.getTemplateID().isEmpty())
            return;
        try {
            // Wrapped so the GC may reclaim the template; get() treats a cleared reference as a
            // miss.
            SoftReference<TPATemplateDef> ref = new SoftReference<TPATemplateDef>(tpaTemplate);
            getCache().acquireWriteLockOnKey(tpaTemplate.getTemplateID());
            getCache().put(new Element(tpaTemplate.getTemplateID(), ref));
        } catch (Exception e1) {
            SystemLog2.logInfo(SystemLog2.clientFormat(3, 6071, e1));
        } finally {
            getCache().releaseWriteLockOnKey(tpaTemplate.getTemplateID());
        }
    }

    /**
     * Deletes all elements in the template cache.
     */
    public void deleteAll() {
        // Uses the same Cache monitor as getAll(), so a clear and a snapshot do not interleave.
        synchronized (getCache()) {
            getCache().removeAll();
        }
    }

    /**
     * Gets all the elements in the template cache.
     *
     * @return The elements in the template cache.
     */
    protected TPATemplateDef[] getAll() {
        // Returns null only when the cache or its key list is unavailable. With no live templates
        // it returns an empty array.
        if (getCache() == null)
            return null;
        synchronized (getCache()) {
            List<String> ids = getCache().getKeys();
            if (ids == null)
                return null;

            List<TPATemplateDef> templates = new ArrayList<TPATemplateDef>();
            for (Iterator<String> iterator = ids.iterator(); iterator.hasNext();) {
                // Keys are taken as strings; empty ones are skipped.
                String id = iterator.next().toString();
                if (id == null || id.isEmpty())
                    continue;
                try {
                    getCache().acquireReadLockOnKey(id);
                    Element element = getCache().get(id);
                    if (element != null) {
                        // entries are stored as soft references by put()
                        Object ref = element.getObjectValue();
                        // Cleared references are skipped but, unlike get(), are left in the cache.
                        if (ref instanceof SoftReference) {
                            Object template = ((SoftReference<?>) ref).get();
                            if (template != null)
                                templates.add((TPATemplateDef) template);
                        }
                    }
                } catch (Exception e) {
                    SystemLog2.logInfo(SystemLog2.clientFormat(3, 6072, e));
                } finally {
                    getCache().releaseReadLockOnKey(id);
                }
            }
            return templates.toArray(new TPATemplateDef[0]);
        }
    }

    /*************************** ehcache ********************************/
    /**
     * Gets the instance of EhCacheManager and then gets the cache for TPATemplate.
     * @return The reference of cache.
     */
    private Cache getCache() {
        try {
            // The cache is looked up on every call. On failure the error is logged and null is
            // returned, which callers treat as no cache.
            return EhCacheManager.getInstance().getNativeCacheManager().getCache("TPATemplate");
        } catch (Exception e) {
            SystemLog2.logInfo(SystemLog2.clientFormat(3, 6069, e));
            return null;
        }
    }
}
