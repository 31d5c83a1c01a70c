/*
 * Tests two caches for trading partner agreements: TPAStore with TempCache over the TPA table, and
 * TPATemplateStore over the TPATemplate table. Each test inserts two partners. Every agreement ID
 * and template name starts with a per-instance prefix, so cleanUp can delete exactly those rows
 * with LIKE. The store tests show that a cached entry comes back unchanged until a forced import
 * or fillCache reloads it from the database. The TempCache tests cover cleared soft references,
 * the tn.tpa.cacheSize setting, and the lock order between a TPA and its sender/receiver/agreement
 * key.
 */
package com.wm.app.tn.tpa;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.cache.TNCacheTypes;
import com.wm.app.tn.db.Counter;
import com.wm.data.IDataFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.ref.SoftReference;
import java.sql.Timestamp;

import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The TPA caches on ehcache: TempCache through TPAStore, TPATemplateCache through TPATemplateStore.
 */
class TPACacheTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own prefix of eight counter
     * characters plus a dash.
     */
    private final String P = "tpac" + Counter.next().substring(11, 19) + "-";
    /**
     * Fresh partner IDs used as sender and receiver; inserted before each test and deleted after
     * it.
     */
    private final String a = Counter.next(), b = Counter.next();

    @BeforeEach
    void start() throws Exception {
        TestHome.start();
        query("INSERT INTO Partner (PartnerID, CorporationName, Status) VALUES (?, 'A', 'Active'), (?, 'B', 'Active')", a, b);
    }

    @AfterEach
    void cleanUp() throws Exception {
        // Cleared so the size set in tempCacheDropsReclaimedTpasAndTakesItsSize does not reach
        // later TempCache instances.
        System.clearProperty("tn.tpa.cacheSize");
        query("DELETE FROM TPA WHERE AgreementID LIKE ?", P + "%");
        query("DELETE FROM TPATemplate WHERE TemplateName LIKE ?", P + "%");
        query("DELETE FROM Partner WHERE PartnerID IN (?, ?)", a, b);
    }

    private TPA tpa(String s, String r, String description) {
        TPA t = new TPA();
        String now = new Timestamp(System.currentTimeMillis()).toString();
        t.setSenderID(s);
        t.setReceiverID(r);
        // Every TPA from this helper shares one agreement ID, so a TPA and its reverse differ only
        // in sender and receiver.
        t.setAgreementID(P + "store");
        t.setCreated(now);
        t.setLastModified(now);
        t.setDescription(description);
        t.setTPAData(IDataFactory.create());
        return t;
    }

    private TPATemplateDef template(String id, String name) {
        TPATemplateDef t = new TPATemplateDef();
        t.setTemplateID(id);
        // The prefix on the name is what cleanUp matches; the store looks templates up by ID.
        t.setTemplateName(P + name);
        t.setType("CUSTOM");
        return t;
    }

    @Test
    void tpaStoreCachesUntilImportOrRefill() throws Exception {
        TPAStore store = TPAStore.current();
        TPAStore.importTPA(tpa(a, b, "first"), false);
        // The reverse direction with the same agreement ID is a separate entry, used later to show
        // that fillCache reloads.
        TPAStore.importTPA(tpa(b, a, "other"), false);
        TPA t = store.getTPA(a, b, P + "store");
        // The second lookup gives the very same object, so the TPA is served from the cache.
        assertSame(t, store.getTPA(a, b, P + "store"));
        assertNull(store.getTPA(a, b, P + "none"));
        // Only a forced import replaces the cached TPA, so the new description is seen at once.
        TPAStore.importTPA(tpa(a, b, "forced"), true);
        assertEquals("forced", store.getTPA(a, b, P + "store").getDescription());

        assertEquals("other", store.getTPA(b, a, P + "store").getDescription());
        // A row changed directly in the database is not seen through the cache until fillCache
        // reloads it.
        query("UPDATE TPA SET Description = 'direct' WHERE AgreementID = ? AND SenderID = ?", P + "store", b);
        assertEquals("other", store.getTPA(b, a, P + "store").getDescription());
        TPAStore.fillCache();
        assertEquals("direct", store.getTPA(b, a, P + "store").getDescription());
    }

    @Test
    void tempCacheDropsReclaimedTpasAndTakesItsSize() {
        TempCache cache = new TempCache();
        TPA t = tpa(a, b, "soft");
        t.setTPAID(Counter.next());
        cache.put(a, b, P + "store", t);
        assertSame(t, cache.get(t.getTPAID()));
        // Stands in for garbage collection: a soft reference that is already cleared replaces the
        // cached TPA.
        SoftReference<TPA> cleared = new SoftReference<TPA>(t);
        cleared.clear();
        TNCacheTypes.TPAcache.getCache().put(t.getTPAID(), cleared);
        // get on an ID whose reference is cleared returns null and drops the entry, and the lookup
        // by sender, receiver and agreement then finds nothing either.
        assertNull(cache.get(t.getTPAID()));
        assertNull(TNCacheTypes.TPAcache.getCache().get(t.getTPAID()));
        assertNull(cache.get(a, b, P + "store"));

        // The TempCache constructor takes the heap entry limit from tn.tpa.cacheSize; a value that
        // does not parse, such as "many", gives 1000.
        System.setProperty("tn.tpa.cacheSize", "25");
        new TempCache();
        assertEquals(25, TNCacheTypes.TPAcache.getCache().getCacheConfiguration().getMaxEntriesLocalHeap());
        System.setProperty("tn.tpa.cacheSize", "many");
        new TempCache();
        assertEquals(1000, TNCacheTypes.TPAcache.getCache().getCacheConfiguration().getMaxEntriesLocalHeap());
    }

    @Test
    void deleteWaitsForTheTpaBeforeItHoldsItsKey() throws Exception {
        TempCache cache = new TempCache();
        TPA t = tpa(a, b, "locks");
        t.setTPAID(Counter.next());
        cache.put(a, b, P + "store", t);
        // The TPAidMap key is sender, receiver and agreement ID joined with no separator.
        String key = a + b + P + "store";
        Thread delete = new Thread(() -> cache.delete(a, b, P + "store"));
        Thread putter = new Thread(() -> {
            TNCacheTypes.TPAidMap.getCache().acquireWriteLockOnKey(key);
            TNCacheTypes.TPAidMap.getCache().releaseWriteLockOnKey(key);
        });
        // as put does: the TPA first, then its key
        TNCacheTypes.TPAcache.getCache().acquireWriteLockOnKey(t.getTPAID());
        // The TPA lock is held first, so delete blocks on it; the putter can take the key lock
        // only if delete does not hold the key while it waits.
        try {
            delete.start();
            // The putter starts only once delete is parked on the TPA lock.
            TestHome.await(() -> delete.getState() == Thread.State.WAITING);
            putter.start();
            putter.join(2000);
            assertFalse(putter.isAlive(), "the key is free while delete waits for the TPA");
        } finally {
            TNCacheTypes.TPAcache.getCache().releaseWriteLockOnKey(t.getTPAID());
        }
        delete.join();
        putter.join();
        // After the TPA lock is released, delete completes and the TPA is gone.
        assertNull(cache.get(t.getTPAID()));
    }

    @Test
    void templateStoreCachesAndImports() throws Exception {
        TPATemplateStore store = TPATemplateStore.current();
        String id = Counter.next(), other = Counter.next();
        assertNull(store.getTPATemplate(id));
        store.importTPATemplate(template(id, "one"), false);
        store.importTPATemplate(template(other, "two"), false);
        // Re-importing an existing ID without force keeps the cached name "one".
        store.importTPATemplate(template(id, "renamed"), false);
        assertEquals(P + "one", store.getTPATemplate(id).getTemplateName());
        store.importTPATemplate(template(id, "renamed"), true);
        assertEquals(P + "renamed", store.getTPATemplate(id).getTemplateName());

        assertEquals(P + "two", store.getTPATemplate(other).getTemplateName());
        // As with TPAs, the direct update is hidden until fillCache.
        query("UPDATE TPATemplate SET TemplateName = ? WHERE TemplateID = ?", P + "direct", other);
        assertEquals(P + "two", store.getTPATemplate(other).getTemplateName());
        TPATemplateStore.fillCache();
        assertEquals(P + "direct", store.getTPATemplate(other).getTemplateName());
    }
}
