/*
 * Calls RoutingActions directly for pipeline filling, templates, monitoring maps, cloud alerts,
 * aborting and async errors. setUp creates a STRINGLIST attribute and a monitored document type
 * whose BAM map gives the attribute as "Tags" and the document ID as "DocumentID". stored inserts
 * a NEW document of that type whose attribute holds red and blue, and tearDown deletes this run's
 * documents, logs, type and attribute. cloudAlertUsesTheCloudMailServer reads its mail through
 * RouterTest.mail, which also deletes the file.
 */
package com.wm.app.tn.route;

import com.wm.app.b2b.server.HostServicesMail;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.*;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.*;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;

import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;

/** The RoutingActions steps that the router's test does not reach: templates, monitoring maps, cloud mail, async errors. */
class RoutingActionsTest {
    static final String run = Counter.next().substring(11), S = Counter.next();
    static BizDocType type;
    static BizDocAttribute tags;

    @BeforeAll
    static void setUp() throws Exception {
        TestHome.start();
        HostServicesMail.register();
        RoutingServices.register();
        Service.register("test.ra:fail", p -> {
            // Reports failure through $error in the returned pipeline instead of throwing.
            ValuesEmulator.put(p, "$error", "no stock");
            return p;
        });
        tags = new BizDocAttribute();
        tags.setId(Counter.next());
        tags.setName("Tags-" + run);
        tags.setType("STRINGLIST");
        BizDocAttributeStore.insert(tags);
        type = new BizDocType();
        type.setId(Counter.next());
        type.setName("ra-" + run);
        type.getPreRoutingFlags().setPersistOption("content, attributes, activity");
        IData bam = IDataFactory.create();
        // Each BAM entry is keyed by attribute ID or field name; OriginalAttributeName gives the
        // key used in the monitoring maps.
        for (String[] a : new String[][] { { tags.getId(), "Tags" }, { "DocumentID", "DocumentID" } }) {
            // The inner IData is created, then fetched back and filled.
            ValuesEmulator.put(bam, a[0], IDataFactory.create());
            ValuesEmulator.put((IData) ValuesEmulator.get(bam, a[0]), "OriginalAttributeName", a[1]);
        }
        type.setMonitored(true);
        type.setAttributeListEventOption(true);
        type.setBAMMonitoringAttributes(bam);
        BizDocTypeStore.insert(type, null);
    }

    @AfterAll
    static void tearDown() throws Exception {
        query("DELETE FROM ActivityLog WHERE RelatedDocID IN (SELECT DocID FROM BizDoc WHERE DocTypeID = ?)", type.getId());
        query("DELETE FROM BizDoc WHERE DocTypeID = ?", type.getId());
        query("DELETE FROM BizDocType WHERE TypeID = ?", type.getId());
        query("DELETE FROM BizDocAttribute WHERE AttributeID = ?", tags.getId());
    }

    static BizDocEnvelope stored(String docId) throws Exception {
        BizDocEnvelope d = type.newEnvelope();
        d.setInternalId(Counter.next());
        d.setDocumentId(docId);
        d.setSenderId(S);
        d.setReceiverId(S);
        d.setSystemStatus("NEW");
        // The attribute is set by name to a two-value list.
        ValuesEmulator.put(d.getAttributes(), tags.getName(), new String[] { "red", "blue" });
        assertTrue(BizDocStore.insertDocument(d, true));
        return d;
    }

    @Test
    void pipelineAndTemplates() {
        RoutingRule rule = new RoutingRule();
        rule.setName("R-" + run);
        rule.setServiceInput(IDataFactory.create());
        // The rule input's own bizdoc entry must be replaced by the envelope in fillPipeline.
        ValuesEmulator.put(rule.getServiceInput(), "bizdoc", "overwritten");
        ValuesEmulator.put(rule.getServiceInput(), "who", "Bob");
        BizDocEnvelope d = type.newEnvelope();
        IData pipe = IDataFactory.create();
        RoutingActions.fillPipeline(pipe, rule, d);
        assertSame(d, ValuesEmulator.get(pipe, "bizdoc"));
        assertSame(rule, ValuesEmulator.get(pipe, "rule"));
        // %who% reads a pipeline value, while %rule/Name% follows a path into the rule placed
        // under "rule".
        assertEquals("Hi Bob, rule R-" + run, RoutingActions.replaceVariables("Hi %who%, rule %rule/Name%", pipe));
        // In report, %% yields a literal percent and %value who% yields Bob, so the bytes read
        // "50%: Bob".
        assertEquals("50%: Bob", new String(RoutingActions.report("50%%: %value who%", pipe, false), StandardCharsets.UTF_8));
    }

    @Test
    void monitoredAttributesGiveOneMapPerListValue() throws Exception {
        BizDocEnvelope d = stored("m-1");
        // Each value of the list attribute gives its own map: two values, two maps, each also
        // holding the document ID.
        Vector<HashMap<String, String>> maps = RoutingActions.mapMonitoredAttributes(d.getInternalId()).getMonitoringDataItems();
        assertEquals(2, maps.size());
        assertEquals("red", maps.get(0).get("Tags"));
        assertEquals("blue", maps.get(1).get("Tags"));
        assertEquals("m-1", maps.get(1).get("DocumentID"));
    }

    @Test
    void cloudAlertUsesTheCloudMailServer() throws Exception {
        System.setProperty("tn.install.cloud.mode", "true");
        System.setProperty("tn.cloud.smtp.host", "smtp.cloud.test");
        System.setProperty("tn.cloud.smtp.port", "465");
        System.setProperty("tn.cloud.smtp.from", "b2b@cloud.test");
        try {
            // alert returns null, and its mail goes to the cloud host and port with the cloud
            // sender.
            assertNull(RoutingActions.alert(type.newEnvelope(), "cloud-" + run + "@example.test", null, "s", "body " + run));
        } finally {
            System.clearProperty("tn.install.cloud.mode");
        }
        String text = RouterTest.mail("cloud-" + run);
        assertTrue(text.startsWith("X-Mailhost: smtp.cloud.test:465\nFrom: b2b@cloud.test\n"), text);
        // The body is prefixed with the SystemLog2 message before the given text.
        assertTrue(text.endsWith("\n\n" + SystemLog2.serverFormat(5, 4331) + "body " + run), text);
    }

    @Test
    void newDocumentWithoutRoutingTypeIsStoredAborted() throws Exception {
        BizDocEnvelope d = type.newEnvelope();
        d.setInternalId(Counter.next());
        d.setDocumentId("ab-1");
        d.setSenderId(S);
        d.setReceiverId(S);
        d.setSystemStatus("NEW");
        // A new document with no routing type is still stored by setAborted, with status ABORTED.
        d.setRoutingType(null);
        RoutingActions.setAborted(d, true);
        assertEquals("ABORTED", BizDocStore.getDocument(d.getInternalId(), false).getSystemStatus());
    }

    @Test
    void asyncServiceErrorLeavesTheDocumentWithErrors() throws Exception {
        BizDocEnvelope d = stored("a-1");
        // The async invoke returns null at once; the loop waits at most 100 × 100 ms = 10 s for a
        // Processing error on the envelope.
        assertNull(RoutingActions.invoke(d, "test.ra:fail", IDataFactory.create(), "async"));
        for (int i = 0; i < 100 && d.getErrorSet().getErrors("Processing") == null; i++)
            Thread.sleep(100);
        assertEquals("DONE W/ ERRORS", BizDocStore.getDocument(d.getInternalId(), false).getSystemStatus());
    }
}
