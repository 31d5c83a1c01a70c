/*
 * Integration tests that insert business documents through BizDocStore, read them back whole or in
 * part, and change their status, counters, comments and origin through BDSingleDocOperations. A
 * one-time setup starts the test home and registers the host event and XML services. It then
 * stores one document type and one attribute per kind, each named with a per-run suffix so
 * teardown can match them with LIKE patterns. Every envelope built by newDoc adds its internal ID
 * to a shared list, and teardown deletes log rows and documents by those IDs. Raw SQL checks go
 * through count, which borrows and releases a datastore connection for each statement.
 */
package com.wm.app.tn.db;

import com.wm.app.b2b.server.HostServicesEvents;
import com.wm.app.b2b.server.HostServicesXml;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.app.tn.util.Utils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Documents stored, read and changed through BizDocStore and BDSingleDocOperations on PostgreSQL. */
class BizDocStoreTest {
    /**
     * The attribute type names; setUp registers one attribute per kind, named KIND-run, and newDoc
     * gives each of them a value.
     */
    private static final String[] KINDS = { "STRING", "NUMBER", "DATETIME", "STRINGLIST", "NUMBERLIST", "DATETIMELIST" };
    /**
     * Shared by all tests and filled by newDoc, so it also holds IDs of documents that were never
     * stored; deleting those in teardown simply matches no rows.
     */
    private static final List<String> ids = new ArrayList<>();
    /**
     * The tail of a counter value from index 11 on, set once when the class loads and appended to
     * every name this class creates.
     */
    private static final String run = Counter.next().substring(11);
    /**
     * SENDER and RECEIVER are separate counter values, so queuesForPollingAndAccepts can show that
     * the sender is not the one allowed to accept.
     */
    private static final String SENDER = Counter.next();
    private static final String RECEIVER = Counter.next();
    /**
     * Set once in setUp; every envelope comes from its newEnvelope, and teardown deletes it by ID
     * after the documents.
     */
    private static BizDocType type;

    @BeforeAll
    static void setUp() throws Exception {
        TestHome.start();
        // The registered event service collects sent events, which storesADocumentAndReadsItBack
        // inspects through getSentEvents.
        HostServicesEvents.register();
        HostServicesXml.register();
        type = new BizDocType();
        type.setId(Counter.next());
        type.setName("bd-" + run);
        PreRoutingFlags flags = new PreRoutingFlags();
        // The type asks for content, attributes and activity to be stored, so a document that
        // changes nothing keeps all three.
        flags.setPersistOption("content, attributes, activity");
        type.setPreRoutingFlags(flags);
        BizDocTypeStore.insert(type, null);
        // The attributes must exist before any document sets values under these names.
        for (String kind : KINDS) {
            BizDocAttribute a = new BizDocAttribute();
            a.setId(Counter.next());
            a.setName(kind + "-" + run);
            a.setType(kind);
            BizDocAttributeStore.insert(a);
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        for (String id : ids) {
            // Log rows are removed by the document they relate to, before the document itself.
            sql("DELETE FROM ActivityLog WHERE RelatedDocID = ?", id);
            sql("DELETE FROM BizDoc WHERE DocID = ?", id);
        }
        // The suffix patterns also catch statuses made in tests, such as "ROUTED-" + run and "U-"
        // + run.
        sql("DELETE FROM BizDocAttribute WHERE AttributeName LIKE ?", "%-" + run);
        sql("DELETE FROM BizDocUserStatus WHERE Status LIKE ?", "%-" + run);
        sql("DELETE FROM BizDocRoutingStatus WHERE Status LIKE ?", "%-" + run);
        sql("DELETE FROM BizDocType WHERE TypeID = ?", type.getId());
    }

    /** A document with two parts, a value of each attribute kind and two errors; persist option "". */
    private static BizDocEnvelope newDoc(String nativeId) {
        BizDocEnvelope doc = type.newEnvelope();
        doc.setInternalId(Counter.next());
        // The ID is recorded before any insert, so documents whose insert fails or is refused are
        // still cleaned up.
        ids.add(doc.getInternalId());
        doc.setDocumentId(nativeId);
        doc.setSenderId(SENDER);
        doc.setReceiverId(RECEIVER);
        doc.setSystemStatus("NEW");
        // Part indexes 0 and 1 are relied on later: getContentParts()[1] and retrievePart(a, null,
        // 1) both expect the attachment.
        doc.addContentPart("xmldata", "text/xml", "<po/>".getBytes(StandardCharsets.UTF_8), 0);
        doc.addContentPart("attachment", "application/pdf", new byte[] { 1, 2, 3 }, 1);
        doc.setStringValue("STRING-" + run, "abc");
        doc.setStringValue("NUMBER-" + run, "42.5");
        doc.setStringValue("DATETIME-" + run, "2026-01-02 03:04:05.0");
        // List attributes go straight into the attribute IData as typed arrays rather than through
        // setStringValue.
        ValuesEmulator.put(doc.getAttributes(), "STRINGLIST-" + run, new String[] { "x", "y" });
        ValuesEmulator.put(doc.getAttributes(), "NUMBERLIST-" + run, new Double[] { 1.5, 2.0 });
        ValuesEmulator.put(doc.getAttributes(), "DATETIMELIST-" + run, new Timestamp[] { Timestamp.valueOf("2026-05-06 07:08:09.0") });
        // One error in each of two classes; the second has null details, and the tests look them
        // up by class name.
        doc.getErrorSet().addError(ActivityLogEntry.createError("Recognition", "no type", "details"));
        doc.getErrorSet().addError(ActivityLogEntry.createError("Validation", "bad", null));
        return doc;
    }

    private static BizDocEnvelope stored(String nativeId) throws Exception {
        BizDocEnvelope doc = newDoc(nativeId);
        // The second argument is true on every insert in this class; a true result means the
        // document was stored.
        assertTrue(BizDocStore.insertDocument(doc, true));
        return doc;
    }

    @Test
    void storesADocumentAndReadsItBack() throws Exception {
        // Transaction events are enabled only around this insert, and finally clears the property
        // so other tests run without it.
        System.setProperty("tn.eda.events.transactions", "true");
        BizDocEnvelope doc;
        try {
            doc = stored("N1-" + run);
        } finally {
            System.clearProperty("tn.eda.events.transactions");
        }
        // Each sent event is walked from event to evt:Body to DocumentPersisted; events without
        // that payload yield null and are skipped, and one must carry this document's internal ID.
        assertTrue(HostServicesEvents.getSentEvents().stream()
                .map(e -> (IData) ValuesEmulator.get((IData) ValuesEmulator.get(e, "event"), "evt:Body"))
                .map(b -> (IData) ValuesEmulator.get(b, "DocumentPersisted"))
                .anyMatch(p -> p != null && doc.getInternalId().equals(ValuesEmulator.get(p, "InternalDocumentID"))));
        assertEquals(1, count("SELECT COUNT(*) FROM ActivityLog WHERE RelatedDocID = ? AND EntryType = 2", doc.getInternalId()));

        BizDocEnvelope back = BizDocStore.getDocument(doc.getInternalId(), true);
        assertEquals("N1-" + run, back.getDocumentId());
        assertEquals("abc", back.getStringValue("STRING-" + run));
        assertEquals(42.5, back.getNumberValue("NUMBER-" + run));
        // The stored string ended in ".0", but Timestamp equality ignores that, since both hold
        // zero nanoseconds.
        assertEquals(Timestamp.valueOf("2026-01-02 03:04:05"), back.getDateValue("DATETIME-" + run));
        assertArrayEquals(new String[] { "x", "y" }, back.getStringListValue("STRINGLIST-" + run));
        assertArrayEquals(new Double[] { 1.5, 2.0 }, back.getNumberListValue("NUMBERLIST-" + run));
        assertEquals("no type", back.getErrorSet().getErrors("Recognition")[0].getBriefMessage());
        assertEquals(doc.getInternalId(), back.getErrorSet().getErrors("Validation")[0].getRelatedDocId());
        assertArrayEquals(new byte[] { 1, 2, 3 }, back.getContentParts()[1].getBytes());

        // Without the content flag, no parts are loaded, and an unknown ID gives null rather than
        // an exception.
        assertNull(BizDocStore.getDocument(doc.getInternalId(), false).getContentParts());
        assertNull(BizDocStore.getDocument(Counter.next(), true));
    }

    @Test
    void readsManyDocumentsAndSingleParts() throws Exception {
        String a = stored("N2-" + run).getInternalId();
        BizDocEnvelope large = newDoc("N3-" + run);
        // A four-byte reservation is filled and then attached as part index 2 with storage type
        // "tspace", so this document has three parts.
        Reservation r = ReservationAgent.current().createReservation(4);
        try (OutputStream out = r.getOutputStream()) {
            out.write(new byte[] { 4, 5, 6, 7 });
        }
        large.addContentPart("big", "application/octet-stream", 2, -1, "tspace", r);
        assertTrue(BizDocStore.insertDocument(large, true));
        String b = large.getInternalId();
        assertTrue(BizDocStore.getDocument(b, false).isLargeDocument());
        BizDocContentPart big = BizDocStore.getDocument(b, true).getContentParts()[2];
        // The part read back carries its Reservation as the storage reference, and its stream
        // returns the bytes written above.
        try (InputStream in = ((Reservation) big.getStorageRef()).getInputStream()) {
            assertArrayEquals(new byte[] { 4, 5, 6, 7 }, in.readAllBytes());
        }
        // The third ID is unknown, so two envelopes come back; unknown IDs are dropped, not
        // returned as null.
        BizDocEnvelope[] many = BDSingleDocOperations.get(new String[] { a, b, Counter.next() }, true, true, true);
        assertEquals(2, many.length);
        for (BizDocEnvelope d : many) {
            // a has its two parts from newDoc; b has the extra large part, so 3.
            assertEquals(d.getInternalId().equals(a) ? 2 : 3, d.getContentParts().length);
            assertEquals("abc", d.getStringValue("STRING-" + run));
            assertTrue(d.getErrorSet().hasErrors());
        }
        // Passing a list of part names limits the parts loaded, here to the one attachment.
        assertEquals(1, BDSingleDocOperations.get(a, true, new String[] { "attachment" }, null).getContentParts().length);

        assertEquals("<po/>", new String(BDSingleDocOperations.retrievePart(a, "xmldata").getBytes(), StandardCharsets.UTF_8));
        assertEquals("attachment", BDSingleDocOperations.retrievePart(a, null, 1).getPartName());
        // A new part at index 2 is inserted, its bytes are replaced from {7} to {8, 9}, and
        // reading by name returns the replacement.
        assertTrue(BDSingleDocOperations.insertPart(a, new BizDocContentPart("extra", "text/plain", new byte[] { 7 }, 2)));
        assertTrue(BDSingleDocOperations.replacePart(a, new BizDocContentPart("extra", "text/plain", new byte[] { 8, 9 }, 2)));
        assertArrayEquals(new byte[] { 8, 9 }, BDSingleDocOperations.retrievePart(a, "extra").getBytes());
    }

    @Test
    void aLargePartWhoseSpaceIsGoneIsNotStoredWithAnotherPartsBytes() throws Exception {
        BizDocEnvelope doc = newDoc("N6-" + run);
        Reservation r = ReservationAgent.current().createReservation(4);
        doc.addContentPart("big", "application/octet-stream", 2, -1, "tspace", r);
        // The reservation's backing file under the temp directory is deleted, so its bytes cannot
        // be read when the document is stored.
        Files.delete(Path.of(System.getProperty("java.io.tmpdir"), "wmtspace", r.getSoftReference()));
        assertThrows(DatastoreException.class, () -> BizDocStore.insertDocument(doc, true));
        // The failed insert must leave no content row at all for this document, not even for the
        // two ordinary parts.
        assertEquals(0, count("SELECT COUNT(*) FROM BizDocContent WHERE DocID = ?", doc.getInternalId()));
    }

    @Test
    void changesTheStateOfADocument() throws Exception {
        BizDocEnvelope doc = stored("N4-" + run);
        String id = doc.getInternalId();
        String usr = "U-" + run;
        // The call takes a routing status and a user status; the user status lands on the stored
        // document and the routing status joins the list.
        BizDocStore.changeStatus(doc, "ROUTED-" + run, usr);
        assertEquals(usr, BizDocStore.getDocument(id, false).getUserStatus());
        assertTrue(BizDocStore.getRoutingStatusList().contains("ROUTED-" + run));
        // The cached user status list is emptied and reloaded, so the status found must come from
        // stored documents.
        BizDocStore.setUserStatusList(new HashSet<>());
        BizDocStore.loadUserStatus();
        assertTrue(BizDocStore.getUserStatusList().contains(usr));

        // Given "RESUBMITTED", the stored system status becomes "RESUBMITTED W/ ERROR".
        Utils.setDocStatusToFailure(id, "RESUBMITTED");
        assertEquals("RESUBMITTED W/ ERROR", BizDocStore.getDocument(id, false).getSystemStatus());
        // After both calls the stored count is 5, one more than the 4 passed last.
        assertTrue(BDSingleDocOperations.changeRepeatByOne(id, 3));
        assertTrue(BDSingleDocOperations.changeRepeatByOneForResubmission(id, 4));
        assertEquals(5, BizDocStore.getDocument(id, false).getRepeatNum());
        doc.setConversationId("C-" + run);
        assertTrue(BDSingleDocOperations.updateConversationID(doc));
        assertTrue(BDSingleDocOperations.updateComments(id, "checked"));
        assertEquals("C-" + run, BizDocStore.getDocument(id, false).getConversationId());
        assertEquals("checked", ValuesEmulator.getString(BDSingleDocOperations.getCommentsInfo(id), "comments"));
        // These two methods take a caller's connection, so one is borrowed here and released in
        // finally.
        Connection c = Datastore.getConnection();
        try {
            assertTrue(BDSingleDocOperations.updateDocumentOriginID(c, id, "O-" + run));
            // Element 0 of the returned array is the origin ID.
            assertEquals("O-" + run, BDSingleDocOperations.getDocumentOriginIDandTimestamp(c, id)[0]);
        } finally {
            Datastore.releaseConnection(c);
        }
    }

    @Test
    void queuesForPollingAndAccepts() throws Exception {
        BizDocEnvelope doc = stored("N5-" + run);
        BizDocStore.queueForPolling(doc);
        // After queueing, only the receiver may accept; accepting again with the flag set returns
        // false.
        assertFalse(BDSingleDocOperations.accept(SENDER, doc.getInternalId(), false));
        assertTrue(BDSingleDocOperations.accept(doc.getReceiverId(), doc.getInternalId(), false));
        assertFalse(BDSingleDocOperations.accept(doc.getReceiverId(), doc.getInternalId(), true));
    }

    @Test
    void persistOptionsDecideWhatIsStored() throws Exception {
        BizDocEnvelope none = newDoc("N6-" + run);
        // With the internal persist flag off, insert returns false, the option reads "persist
        // none" and no stored document exists.
        none.setInternalPersistOption(false);
        assertFalse(BizDocStore.insertDocument(none, true));
        assertEquals("persist none", none.getPersistOption());
        assertFalse(BDSingleDocOperations.exists(none.getInternalId(), false));

        BizDocEnvelope logOnly = newDoc("N7-" + run);
        // Storing only activity keeps the error log but no content parts and no attribute values.
        logOnly.setPersistOption("activity");
        assertTrue(BizDocStore.insertDocument(logOnly, true));
        BizDocEnvelope back = BizDocStore.getDocument(logOnly.getInternalId(), true);
        assertNull(back.getContentParts());
        assertNull(back.getStringValue("STRING-" + run));
        assertTrue(back.getErrorSet().hasErrors());
    }

    @Test
    void duplicatesAreCountedAndAFailedInsertIsLogged() throws Exception {
        BizDocEnvelope first = stored("N8-" + run);
        BizDocEnvelope second = stored("N8-" + run);
        // second shares its native ID and sender with first, so the check with 1 counts one match;
        // with 2 and an unknown last argument it counts none.
        assertEquals(1, BizDocStore.checkUnique(1, second.getInternalId(), "N8-" + run, SENDER, null));
        assertEquals(0, BizDocStore.checkUnique(2, second.getInternalId(), "N8-" + run, SENDER, Counter.next()));

        // Inserting first again throws, and exactly one Saving log entry naming its ID records the
        // failure.
        assertThrows(DatastoreException.class, () -> BizDocStore.insertDocument(first, true));
        assertEquals(1, count("SELECT COUNT(*) FROM ActivityLog WHERE EntryClass = 'Saving' AND BriefMessage LIKE ?",
                "%" + first.getInternalId() + "%"));
        // Removed here because teardown only deletes log rows by related document ID, and this
        // entry is matched by message text.
        sql("DELETE FROM ActivityLog WHERE EntryClass = 'Saving' AND BriefMessage LIKE ?", "%" + first.getInternalId() + "%");
    }

    @Test
    void utilsReadErrorsAndWriteXml() throws Exception {
        BizDocEnvelope doc = newDoc("N9-" + run);
        // A new document holds two errors, so this is true.
        assertTrue(Utils.hasValidDocErrors(doc));
        // Recognition errors count as not valid when the start time is a minute in the future, and
        // as valid when it is the epoch.
        doc.setProcessStartTime(new Timestamp(System.currentTimeMillis() + 60000));
        assertFalse(Utils.hasValidRecognitionErrors(doc));
        doc.setProcessStartTime(new Timestamp(0));
        assertTrue(Utils.hasValidRecognitionErrors(doc));

        IData item = IDataFactory.create();
        // An "@" key becomes an XML attribute, a nested IData becomes a child element, and "<" in
        // text is escaped.
        ValuesEmulator.put(item, "@id", "1");
        ValuesEmulator.put(item, "name", "a<b");
        IData body = IDataFactory.create();
        ValuesEmulator.put(body, "order", item);
        assertEquals("<order id=\"1\"><name>a&lt;b</name></order>", Utils.convertIDataToXML(body));
    }

    private static void sql(String sql, String arg) throws Exception {
        // The -1 or count from count is discarded.
        count(sql, arg);
    }

    /** Runs sql with one argument: the count it selects, or -1 for an update. */
    private static int count(String sql, String arg) throws Exception {
        Connection c = Datastore.getConnection();
        try (PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, arg);
            // false from execute means the statement returned an update count, not a result set.
            if (!s.execute()) {
                return -1;
            }
            try (ResultSet r = s.getResultSet()) {
                // Only the first row's first column is read; the SELECT COUNT queries used here
                // return one row.
                r.next();
                return r.getInt(1);
            }
        } finally {
            Datastore.releaseConnection(c);
        }
    }
}
