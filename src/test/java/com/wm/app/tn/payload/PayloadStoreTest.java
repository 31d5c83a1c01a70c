/*
 * Stores document content parts in object storage through BizDocStore and checks two cases. Parts
 * of an inserted document land in the bucket and read back byte for byte, and with the store
 * stopped an insert fails after retries while reading a stored document's content fails too. setUp
 * aborts the whole class through an assumption unless the cloud store is enabled; proxy then stays
 * null and tearDown returns at once. Every document made by newDoc records its id in ids so
 * tearDown can delete its BizDoc and ActivityLog rows.
 */
package com.wm.app.tn.payload;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.payload.exception.PayloadManagerException;
import com.wm.app.tn.payload.util.PayloadUtil;
import com.wm.app.tn.route.PreRoutingFlags;
import org.gaul.s3proxy.S3Proxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Content parts kept in object storage (B2B_PAYLOAD_STORE=true): the datastore hands them to the
 * wm.b2b.objectstore.services, PayloadManager and the MinIO client, against an S3Proxy on the loopback
 * port of STORAGE_ENDPOINT. The surefire execution "payload-store" sets the environment.
 */
class PayloadStoreTest {
    private static final List<String> ids = new ArrayList<>();
    private static S3Proxy proxy;
    private static BizDocType type;

    @BeforeAll
    static void setUp() throws Exception {
        // Aborting here skips every test of the class, rather than failing it, when the
        // environment is not set.
        assumeTrue(PayloadUtil.isCloudStoreEnabled(), "needs the environment of the payload-store execution");
        proxy = TestHome.objectStore();
        TestHome.start();
        ObjectStoreServices.register();
        type = new BizDocType();
        type.setId(Counter.next());
        // The name takes the id from index 11 on; substring throws if Counter.next() ever yields
        // an id shorter than that.
        type.setName("payload-" + type.getId().substring(11));
        PreRoutingFlags flags = new PreRoutingFlags();
        // The type persists content, so insertDocument writes the parts out to storage.
        flags.setPersistOption("content activity");
        type.setPreRoutingFlags(flags);
        BizDocTypeStore.insert(type, null);
    }

    @AfterAll
    static void tearDown() throws Exception {
        if (proxy == null) {
            return;
        }
        proxy.stop();
        for (String id : ids) {
            query("DELETE FROM ActivityLog WHERE RelatedDocID = ?", id);
            query("DELETE FROM BizDoc WHERE DocID = ?", id);
        }
        query("DELETE FROM BizDocType WHERE TypeID = ?", type.getId());
    }

    private static BizDocEnvelope newDoc(byte[] xml, byte[] pdf) {
        BizDocEnvelope doc = type.newEnvelope();
        doc.setInternalId(Counter.next());
        ids.add(doc.getInternalId());
        doc.setSenderId(Counter.next());
        // Sender and receiver are the same fresh id for each document.
        doc.setReceiverId(doc.getSenderId());
        doc.setSystemStatus("NEW");
        // The parts are added at indexes 0 and 1, which is how the tests read them back with
        // getContentParts.
        doc.addContentPart("xmldata", "text/xml", xml, 0);
        doc.addContentPart("attachment", "application/pdf", pdf, 1);
        return doc;
    }

    @Test
    void partsGoToObjectStorageAndComeBackEqual() throws Exception {
        byte[] xml = "<invoice>42</invoice>".getBytes(StandardCharsets.UTF_8);
        // i * 31 truncated to a byte gives varying values, e.g. i = 9 gives 279, stored as 23, so
        // misplaced bytes show up in the comparison.
        byte[] pdf = new byte[70000];
        for (int i = 0; i < pdf.length; i++) {
            pdf[i] = (byte) (i * 31);
        }
        BizDocEnvelope doc = newDoc(xml, pdf);
        assertTrue(BizDocStore.insertDocument(doc, true));

        String id = doc.getInternalId();
        // The attachment is kept under the document id plus "/attachment" in the bucket named by
        // STORAGE_BUCKET.
        assertTrue(TestHome.blobStore().blobExists(System.getenv("STORAGE_BUCKET"), id + "/attachment"));
        BizDocEnvelope back = BizDocStore.getDocument(id, true);
        assertArrayEquals(xml, back.getContentParts()[0].getBytes());
        assertArrayEquals(pdf, back.getContentParts()[1].getBytes());
    }

    @Test
    void aStoreThatIsDownIsRetriedThenTheDocumentIsNotStored() throws Exception {
        BizDocEnvelope stored = newDoc(new byte[] { 1 }, new byte[] { 2 });
        assertTrue(BizDocStore.insertDocument(stored, true));
        // Stopping the proxy makes the store unreachable for the rest of the try block.
        proxy.stop();
        try {
            BizDocEnvelope doc = newDoc(new byte[] { 3 }, new byte[] { 4 });
            long start = System.currentTimeMillis();
            DatastoreException e = assertThrows(DatastoreException.class, () -> BizDocStore.insertDocument(doc, true));
            assertInstanceOf(PayloadManagerException.class, e.getCause());
            // 4 attempts, with waits of 100, 150 and 200 ms between them
            assertTrue(System.currentTimeMillis() - start >= 450);
            // The failed document leaves no row behind.
            assertNull(BizDocStore.getDocument(doc.getInternalId(), false));
            // The earlier document's row exists, but its content parts cannot be fetched while the
            // store is down.
            assertThrows(DatastoreException.class, () -> BizDocStore.getDocument(stored.getInternalId(), true));
        } finally {
            // The proxy must run again for any test that comes after this one.
            proxy.start();
            // the failures are logged without a document id
            query("DELETE FROM ActivityLog WHERE BriefMessage IN (?, ?)", SystemLog2.serverFormat(0, 4107),
                    SystemLog2.serverFormat(0, 4102, stored.getInternalId()));
        }
    }

}
