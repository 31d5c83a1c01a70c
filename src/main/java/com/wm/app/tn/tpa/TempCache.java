package com.wm.app.tn.tpa;

import com.wm.app.tn.cache.IEHCache;
import com.wm.app.tn.cache.TNCacheTypes;

import java.lang.ref.SoftReference;

/**
 * Cache of recently used TPAs, backed by ehcache.
 * TPAs are held through soft references, so the GC can reclaim them
 * when memory runs low. A second cache maps sender, receiver and
 * agreement ID to the TPA ID.
 **/
public class TempCache {

    /**
     * Heap entry limit used when tn.tpa.cacheSize is unset or not an integer.
     */
    private final static int CAPACITY = 1000; //default

    /**
     * Creates and initializes the cache.
     */
    protected TempCache() {
        init();
    }

    /**
     * Initializes the cache.
     */
    public void init() {
        // Size configuration is skipped unless both the TPA cache and the id map exist.
        if (!TNCacheTypes.TPAcache.cacheExists() || !TNCacheTypes.TPAidMap.cacheExists())
            return;
        String s = System.getProperty("tn.tpa.cacheSize");
        if (s == null)
            getCache().getCacheConfiguration().setMaxEntriesLocalHeap(CAPACITY);
        else {
            int size = 0;

            try {
                // A non-numeric value such as "abc" falls back to 1000.
                size = Integer.parseInt(s);
            } catch (Exception e) {
                size = CAPACITY;
            }
            getCache().getCacheConfiguration().setMaxEntriesLocalHeap(size);
        }
    }

    /**
     * Retrieves the TPA from the cache.
     *
     * @param senderID The sender ID.
     * @param receiverID The receiver ID.
     * @param agreementID The agreement ID.
     * @return The TPA associated with the
     * given sender Id, receiver Id, and agreement Id.
     */
    public TPA get(String senderID, String receiverID, String agreementID) {
        // The sender, receiver and agreement key is mapped to a TPA ID, and that ID is then looked
        // up in the TPA cache.
        String concatenated = concatenateKey(senderID, receiverID, agreementID);
        // find the TPA Id with the given sender, receiver and agreementID
        String id = (String) getIdMap().get(concatenated);
        // An unmapped key looks up the literal id "<null>" instead of passing null to the cache.
        if (id == null)
            id = "<null>";
        // find the TPA in cache with the given TPA Id
        Object ref = getCache().get(id);
        if (ref != null) {
            Object o = ((SoftReference<?>) ref).get();
            // The referent was reclaimed, so both the TPA entry and its id mapping are dropped and
            // null is returned.
            if (o == null) {
                getCache().acquireWriteLockOnKey(id);
                getIdMap().acquireWriteLockOnKey(concatenated);
                try {
                    getCache().remove(id);
                    getIdMap().remove(concatenated);
                } finally {
                    getIdMap().releaseWriteLockOnKey(concatenated);
                    getCache().releaseWriteLockOnKey(id);
                }
            }
            return (TPA) o;
        }
        return null;
    }

    /**
     * Retrieves the requested records from the cache.
     *
     * @param id The TPA Id.
     * @return The TPA associated with the
     * given TPA Id.
     */
    public TPA get(String id) {
        Object ref = getCache().get(id);
        if (ref != null) {
            Object o = ((SoftReference<?>) ref).get();
            if (o == null) {
                getCache().acquireWriteLockOnKey(id);
                try {
                    getCache().remove(id);
                } finally {
                    getCache().releaseWriteLockOnKey(id);
                }
            }
            return (TPA) o;
        }
        return null;
    }

    /**
     * Puts the object into the cache.
     */
    public void put(String senderID, String receiverID, String agreementID, TPA tpa) {
        SoftReference<TPA> ref = new SoftReference<TPA>(tpa);
        String concatenated = concatenateKey(senderID, receiverID, agreementID);
        // Only TPAs with a non-empty ID are cached. The id map stores the TPA ID, not the TPA.
        if (!"".equals(tpa.getTPAID()) && tpa.getTPAID() != null) {
            getCache().acquireWriteLockOnKey(tpa.getTPAID());
            getIdMap().acquireWriteLockOnKey(concatenated);
            try {
                getCache().put(tpa.getTPAID(), ref);
                getIdMap().put(concatenated, tpa.getTPAID());
            } finally {
                getIdMap().releaseWriteLockOnKey(concatenated);
                getCache().releaseWriteLockOnKey(tpa.getTPAID());
            }
        }
    }

    /**
     * Removes the TPA from the cache.
     */
    public void delete(String senderID, String receiverID, String agreementID) {
        // find the TPAID from given inputs
        String concatenated = concatenateKey(senderID, receiverID, agreementID);
        String tpaId = (String) getIdMap().get(concatenated);

        // With no mapping for the key, nothing is removed.
        if (!"".equals(tpaId) && tpaId != null) {
            getCache().acquireWriteLockOnKey(tpaId);
            getIdMap().acquireWriteLockOnKey(concatenated);
            try {
                getCache().remove(tpaId);
                getIdMap().remove(concatenated);
            } finally {
                getIdMap().releaseWriteLockOnKey(concatenated);
                getCache().releaseWriteLockOnKey(tpaId);
            }
        }
    }

    /**
     * Deletes all elements in the TPA cache.
     */
    public void deleteAll() {
        // Holds both cache monitors so the two caches are cleared together.
        synchronized (getCache()) {
            synchronized (getIdMap()) {
                getCache().removeAll();
                getIdMap().removeAll();
            }
        }
    }

    /**
     * Joined without a separator. Null parts are appended as the text "null".
     */
    private String concatenateKey(String senderID, String receiverID, String agreementID) {
        StringBuffer sb = new StringBuffer();
        sb.append(senderID);
        sb.append(receiverID);
        sb.append(agreementID);
        return sb.toString();
    }

    /*************************** ehcache ********************************/
    private IEHCache getCache() {
        // Resolved on every call rather than held in a field.
        return TNCacheTypes.TPAcache.getCache();
    }

    private IEHCache getIdMap() {
        return TNCacheTypes.TPAidMap.getCache();
    }
}
