/*
 * Integration tests for EventOperations: writing activity log entries alone or in batches,
 * filtering them, reading them back by related document, querying in pages and deleting by
 * criteria. Filtering depends on static switches: SystemLog2.DB_LOG_LEVEL, the excluded-category
 * list, the database-logging flag and the archive-query setting. cleanUp resets every switch these
 * tests change, so one test's settings cannot leak into the next. Each test gets a fresh docId,
 * and all its entries carry it as the related document ID. That keeps reads and deletes to the
 * test's own rows and lets cleanUp remove them from both the live and the archive table.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.data.ContentActivityLog;
import com.wm.app.tn.doc.BizDocActivityLog;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class EventOperationsTest {
    private String docId;
    private Connection conn;

    @BeforeEach
    void start() throws Exception {
        TestHome.start();
        docId = Counter.next();
        // A pooled connection is held for logToB2B and logContentActivityLog and handed back in
        // cleanUp.
        conn = Datastore.getConnection();
    }

    @AfterEach
    void cleanUp() throws Exception {
        Datastore.releaseConnection(conn);
        SystemLog2.DB_LOG_LEVEL = SystemLog2.UNKNOWN;
        SystemLog2.setCategoryListToExclude(null);
        EventOperations.setDbLogging(true);
        Config.setB2BArchiveQuery(false);
        TestHome.sql("DELETE FROM ActivityLog WHERE RelatedDocID = '" + docId + "'",
                "DELETE FROM ARCHIVE_ActivityLog WHERE RelatedDocID = '" + docId + "'");
    }

    private EventQuery query() {
        EventQuery q = new EventQuery();
        q.setRelatedDocId(docId);
        return q;
    }

    private ActivityLogEntry entry(int type, String entryClass, String brief) {
        // The full message is "full " plus the brief one, so a read-back can be checked against
        // both.
        ActivityLogEntry e = new ActivityLogEntry(type, entryClass, brief, "full " + brief);
        e.setRelatedDocId(docId);
        return e;
    }

    private ContentActivityLog content(int type, String entryClass, String brief) {
        // Each content entry gets its own Counter ID, which the batch test expects to find stored
        // unchanged.
        ContentActivityLog e = new ContentActivityLog(Counter.next(), type, entryClass, brief, null);
        e.setRelatedDocId(docId);
        return e;
    }

    /** The brief messages logged for the document, oldest first. */
    private List<String> logged(boolean archive) throws Exception {
        return EventOperations.getActivityLogsForTransaction(docId, archive).stream()
                .map(BizDocActivityLog::getBriefMessage).toList();
    }

    @Test
    void logWritesEntriesAndReadsThemBack() throws Exception {
        ActivityLogEntry e = entry(1, "ds.Test", "written");
        e.setB2BUser("dsUser");
        // log returns the number of rows written, while logToB2B returns the new entry's ID.
        assertEquals(1, EventOperations.log(e));
        String id = EventOperations.logToB2B(conn, entry(2, "ds.Test", "with id"));

        List<BizDocActivityLog> rows = EventOperations.getActivityLogsForTransaction(docId, false);
        assertEquals(2, rows.size());
        BizDocActivityLog row = rows.get(0);
        // Type, class, both messages, document, user and timestamp all survive the round trip
        // unchanged.
        assertEquals(List.of(1, "ds.Test", "written", "full written", docId, "dsUser", e.getEntryTimestamp()),
                List.of(row.getEntryType(), row.getEntryClass(), row.getBriefMessage(), row.getFullMessage(),
                        row.getRelatedDocId(), row.getB2BUser(), row.getEntryTimestamp()));
        assertEquals(id, rows.get(1).getActivityLogID());
        // Outside archive mode nothing reaches the archive table.
        assertEquals(List.of(), logged(true));
    }

    @Test
    void levelSwitchAndExcludedClassesFilterEntries() throws Exception {
        // At level 1 an entry of type 2 is dropped (log returns 0, logToB2B returns null), while
        // type 1 is written.
        SystemLog2.DB_LOG_LEVEL = 1;
        assertEquals(0, EventOperations.log(entry(2, "ds.Test", "message above level")));
        assertNull(EventOperations.logToB2B(conn, entry(2, "ds.Test", "message above level")));
        assertEquals(1, EventOperations.log(entry(1, "ds.Test", "warning at level")));

        // The list is written as bracketed class names. An excluded class drops a type 1 warning,
        // but a type 0 entry with an excluded class is still written.
        SystemLog2.setCategoryListToExclude("[ds.Excluded][ds.Other]");
        assertEquals(0, EventOperations.log(entry(1, "ds.Other", "excluded warning")));
        assertEquals(1, EventOperations.log(entry(0, "ds.Excluded", "excluded class, but an error")));

        // With database logging off, even a type 0 entry is not written.
        EventOperations.setDbLogging(false);
        assertEquals(0, EventOperations.log(entry(0, "ds.Test", "logging off")));

        assertEquals(List.of("warning at level", "excluded class, but an error"), logged(false));
    }

    @Test
    void excludedClassesComeFromPropertiesAtStart() throws Exception {
        // The pooled connection is handed back before init replaces the datastore.
        Datastore.releaseConnection(conn);
        conn = null;
        try {
            // The copied home's properties exclude ds.FromFile from the start, so a type 2 entry
            // of that class writes nothing.
            Embedded.init(TestHome.copyHome(TestHome.URL, "tn.db.log.categoryToExclude=[ds.FromFile]"));
            assertEquals(0, EventOperations.log(entry(2, "ds.FromFile", "excluded by file")));
        } finally {
            TestHome.restart();
        }
        // After restart the standard home excludes nothing, and the same class is logged.
        assertEquals(1, EventOperations.log(entry(2, "ds.FromFile", "home excludes nothing")));
        assertEquals(List.of("home excludes nothing"), logged(false));
    }

    @Test
    void contentBatchUsesOwnIdsAndFirstEntryLevel() throws Exception {
        ContentActivityLog a = content(2, "ds.Excluded", "batch a");
        ContentActivityLog b = content(0, "ds.Test", "batch b");
        SystemLog2.setCategoryListToExclude("[ds.Excluded]");
        SystemLog2.DB_LOG_LEVEL = 1;
        // The whole batch is judged by its first entry. At level 1, a's type 2 drops everything
        // with a single 0, even b, which is an error.
        assertEquals(List.of(0), EventOperations.logContentActivityLog(conn, List.of(a, b)));
        assertEquals(List.of(), logged(false));

        SystemLog2.DB_LOG_LEVEL = 2;
        // At level 2 both entries are written, a despite its excluded class, each under the ID it
        // already carries.
        assertEquals(List.of(1, 1), EventOperations.logContentActivityLog(conn, List.of(a, b)));
        assertEquals(List.of(a.getActivityLogID() + "|batch a", b.getActivityLogID() + "|batch b"),
                DatastoreTest.rows("SELECT ActivityLogID, BriefMessage FROM ActivityLog WHERE RelatedDocID = '"
                        + docId + "' ORDER BY BriefMessage"));
    }

    @Test
    void archiveModeWritesQueriesAndDeletesTheArchiveTable() throws Exception {
        // In archive mode, single and batch writes, reads, queries and deletes all go to the
        // archive table.
        Config.setB2BArchiveQuery(true);
        assertEquals(1, EventOperations.log(entry(2, "ds.Test", "archived")));
        assertEquals(List.of(1), EventOperations.logContentActivityLog(conn, List.of(content(2, "ds.Test", "batch"))));
        assertEquals(List.of(), logged(false));
        assertEquals(2, logged(true).size());
        assertEquals(2, ValuesEmulator.getInt(EventOperations.query(query(), 0, -1, 0, 0, null), "resultCount"));
        assertEquals(2, EventOperations.delete(query()));
        assertEquals(List.of(), logged(true));
    }

    @Test
    @SuppressWarnings("unchecked")
    void queryPagesAndDeleteMatchTheCriteria() throws Exception {
        for (String brief : new String[] {"first", "second", "third"}) {
            assertEquals(1, EventOperations.log(entry(2, "ds.Query", brief)));
            // The short pause gives each entry a distinct timestamp, so the newest-first order
            // below is fixed.
            Thread.sleep(5);
        }
        assertEquals(1, EventOperations.log(entry(0, "ds.Other", "an error")));

        EventQuery q = query();
        // The trailing * matches every class starting with "ds.Q"; the error entry of class
        // ds.Other is left out.
        q.setEntryClass("ds.Q*");
        IData page = EventOperations.query(q, 2, -1, 30, 2, "ds-query");
        assertEquals(List.of(3, 2, true, "ds-query"), List.of(ValuesEmulator.getInt(page, "resultCount"),
                ValuesEmulator.getInt(page, "pageCount"), ValuesEmulator.get(page, "thresholdExceeded"),
                ValuesEmulator.getString(page, "queryId")));
        Vector<IData> rows = (Vector<IData>) ValuesEmulator.get(page, "results");
        // Results come newest first: third, then second.
        assertEquals(List.of("third|" + docId, "second|" + docId), rows.stream().map(r ->
                ValuesEmulator.getString(r, "BriefMessage") + "|" + ValuesEmulator.getString(r, "RelatedDocID")).toList());

        EventQuery errors = query();
        errors.setEntryType(0);
        // Filtering on entry type 0 finds only the error.
        assertEquals(1, ValuesEmulator.getInt(EventOperations.query(errors, 0, -1, 0, 0, null), "resultCount"));

        // Deleting with the paged query's criteria removes the three matches and leaves the error.
        assertEquals(3, EventOperations.delete(q));
        assertEquals(List.of("an error"), logged(false));
    }
}
