/*
 * Tests event publishing for documents. With tn.eda.events.transactions on, storing a document and
 * changing its status send routing events, whose body fields are checked. In cloud mode, events
 * become alerts on channel 7 whose subject and message come from the notification resource bundle,
 * filtered by severity and by enabled categories. received counts what was recorded, runs a step,
 * and returns only the new entries. flagsOff clears every flag after each test so none carries
 * over.
 */
package com.zallador.app.tn.eda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.app.b2b.server.HostServicesEvents;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocErrorSet;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventPublishTest {

	/**
	 * A runnable that may throw checked exceptions, so store calls can be passed as lambdas.
	 */
	interface Step {
		void run() throws Exception;
	}

	@BeforeAll
	static void start() throws Exception {
		TestHome.start();
		HostServicesEvents.register();
		// Channel 7 is the channel ID the cloud alerts below must carry.
		HostServicesEvents.addChannel("7", "Transactions");
	}

	@AfterEach
	void flagsOff() {
		for (String p : new String[] { "tn.eda.events.transactions", "tn.install.cloud.mode", "b2b.notification.severities.enabled",
				"b2b.notification.transactions.categories.enabled", "b2b.notification.delivery.categories.enabled" }) {
			System.clearProperty(p);
		}
	}

	private static BizDocEnvelope envelope(String status, boolean persisted) {
		BizDocType type = new BizDocType();
		type.setName("Invoice");
		BizDocEnvelope env = type.newEnvelope();
		// A random UUID without dashes, cut to 24 characters.
		env.setInternalId(UUID.randomUUID().toString().replace("-", "").substring(0, 24));
		env.setSystemStatus(status);
		env.setPersisted(persisted);
		return env;
	}

	/** What the stand-in received while run ran: pub.event.routing:send's event bodies, or pub.alert:emit's inputs. */
	private static List<IData> received(boolean alerts, Step run) throws Exception {
		int before = (alerts ? HostServicesEvents.getEmittedAlerts() : HostServicesEvents.getSentEvents()).size();
		run.run();
		List<IData> all = alerts ? HostServicesEvents.getEmittedAlerts() : HostServicesEvents.getSentEvents();
		// subList is a view of the recorded list and is read before the next step adds to it.
		return all.subList(before, all.size());
	}

	/** evt:Body/root/key of a sent event, after checking its evt:Type. */
	private static Object field(IData sent, EventTypes type, String root, String key) {
		IData event = (IData) ValuesEmulator.get(sent, "event");
		// Fails unless evt:Header/evt:Type is the expected type, so an event of the wrong kind
		// cannot pass on matching body fields.
		assertEquals(type.getEventType(), ValuesEmulator.get((IData) ValuesEmulator.get(event, "evt:Header"), "evt:Type"));
		return ValuesEmulator.get((IData) ValuesEmulator.get((IData) ValuesEmulator.get(event, "evt:Body"), root), key);
	}

	private static String text(String key, Object... params) {
		ResourceBundle b = ResourceBundle.getBundle("com.zallador.app.tn.eda.resources.NotificationMessageResource");
		// The bundle text is formatted with the parameters, then XML-escaped once, which is the
		// escaping the alerts are expected to have.
		return StringEscapeUtils.escapeXml(MessageFormat.format(b.getString(key), params));
	}

	private static String message(IData alert) throws Exception {
		return new ObjectMapper().readTree(ValuesEmulator.getString(alert, "content")).get("message").asText();
	}

	private static void publish(EventTypes type, Object... args) {
		EDAClientInterface.publish(AbstractEventFactory.createFactory(type), args);
	}

	@Test
	void storedDocumentGivesItsEventsWhileTheFlagIsOn() throws Exception {
		BizDocEnvelope env = envelope("NEW", false);
		env.getDocType().setId(env.getInternalId());
		String id = env.getInternalId();
		try {
			System.setProperty("tn.eda.events.transactions", "true");
			// Inserting sends exactly one DocumentPersisted event, carrying the document ID and
			// Persisted true.
			List<IData> sent = received(false, () -> BizDocStore.insertDocument(env, false));
			assertEquals(1, sent.size());
			assertEquals(id, field(sent.get(0), EventTypes.DocumentPersistedEventType, "DocumentPersisted", "InternalDocumentID"));
			assertEquals(Boolean.TRUE, field(sent.get(0), EventTypes.DocumentPersistedEventType, "DocumentPersisted", "Persisted"));

			// with both statuses changed, only the system status event is sent
			sent = received(false, () -> BizDocStore.changeStatus(id, "DONE", "A" + id));
			assertEquals(1, sent.size());
			assertEquals(id, field(sent.get(0), EventTypes.SystemStatusChangedEventType, "SystemStatusChanged", "InternalDocumentID"));
			assertEquals("DONE", field(sent.get(0), EventTypes.SystemStatusChangedEventType, "SystemStatusChanged", "ChangedSystemStatus"));
			// With only a user status given, the user status event is sent instead.
			sent = received(false, () -> BizDocStore.changeStatus(id, null, "P" + id));
			assertEquals("P" + id, field(sent.get(0), EventTypes.UserStatusChangedEventType, "UserStatusChanged", "ChangedUserStatus"));

			System.clearProperty("tn.eda.events.transactions");
			// With the flag cleared, a status change sends nothing.
			assertEquals(0, received(false, () -> BizDocStore.changeStatus(id, "ABORTED", null)).size());
		} finally {
			Connection conn = Datastore.getConnection();
			try (Statement stmt = conn.createStatement()) {
				// Removes the document and the two user statuses created by the status changes
				// above.
				stmt.executeUpdate("DELETE FROM BizDoc WHERE DocID = '" + id + "'");
				stmt.executeUpdate("DELETE FROM BizDocUserStatus WHERE Status IN ('A" + id + "', 'P" + id + "')");
			} finally {
				Datastore.releaseConnection(conn);
			}
		}
	}

	@Test
	void cloudNotificationTakesSubjectAndBodyFromTheBundle() throws Exception {
		System.setProperty("tn.install.cloud.mode", "true");
		// Only these categories give alerts: Document persisted and User status changed for
		// transactions, Processing task for delivery.
		System.setProperty("b2b.notification.transactions.categories.enabled", "Document persisted,User status changed");
		System.setProperty("b2b.notification.delivery.categories.enabled", "Processing task");
		BizDocEnvelope env = envelope("DONE", true);
		List<IData> alerts = received(true, () -> publish(EventTypes.DocumentPersistedEventType, env));
		assertEquals(1, alerts.size());
		IData alert = alerts.get(0);
		assertEquals("7", ValuesEmulator.getString(alert, "channelId"));
		assertEquals("Information", ValuesEmulator.getString(alert, "severity"));
		// The subject is the bundle's subject for the event type, filled with the document type
		// name.
		assertEquals(text("SUBJECT_DocumentPersistedEventType", "Invoice"), ValuesEmulator.getString(alert, "subject"));
		JsonNode content = new ObjectMapper().readTree(ValuesEmulator.getString(alert, "content"));
		// For a persisted document the message takes the type name and "success"; the context ID
		// is the document's internal ID.
		assertEquals(text("CONTENT_DocumentPersistedEventType", "Invoice", "success"), content.get("message").asText());
		assertEquals(env.getInternalId(), content.get("context").get("id").asText());

		// a queue-level delivery event takes keys of its own; text is escaped once
		alerts = received(true, () -> publish(EventTypes.StartDeliveryEventType, null, "Q1"));
		// A null document with a queue name selects the queue form of the start-delivery text.
		assertEquals(text("CONTENT_StartDeliveryEventType_Queue", "Q1"), message(alerts.get(0)));
		alerts = received(true, () -> publish(EventTypes.UserStatusChangedEventType, "doc", "Paid & closed"));
		// The & is expected escaped exactly once, as text escapes it a single time.
		assertEquals(text("CONTENT_UserStatusChangedEventType", "Paid & closed"), message(alerts.get(0)));

		// below the severity threshold, or out of the enabled categories: nothing
		System.setProperty("b2b.notification.severities.enabled", "Warning");
		// With only Warning enabled, the persisted document's Information alert is dropped; an
		// unpersisted document is raised as a Warning.
		assertEquals(0, received(true, () -> publish(EventTypes.DocumentPersistedEventType, env)).size());
		alerts = received(true, () -> publish(EventTypes.DocumentPersistedEventType, envelope("DONE", false)));
		assertEquals("Warning", ValuesEmulator.getString(alerts.get(0), "severity"));
		// System status changes are not among the enabled categories, so nothing is sent.
		assertEquals(0, received(true, () -> publish(EventTypes.SystemStatusChangedEventType, "doc", "ABORTED")).size());

		// an error in any group of the document's errors makes an invocation an Error
		System.setProperty("b2b.notification.transactions.categories.enabled", "Integration invocation");
		// Only invocation alerts at Error now pass; the two entries below are in different groups,
		// and the message must include the Validation entry's text.
		System.setProperty("b2b.notification.severities.enabled", "Error");
		env.getErrorSet().addError(new ActivityLogEntry(0, "Validation", "bad", "field X missing"));
		env.getErrorSet().addError(new ActivityLogEntry(1, "Routing", "slow", "took long"));
		alerts = received(true, () -> publish(EventTypes.ServiceInvokeEventType, env.getInternalId(), "a:b", "sync", env));
		assertTrue(message(alerts.get(0)).contains("(Validation) field X missing"), message(alerts.get(0)));
	}

	@Test
	void errorTextKeepsEachGroupAndTheTextBeforeAWrappedExceptionOfTwoItems() {
		BizDocErrorSet errors = new BizDocErrorSet();
		errors.addError(new ActivityLogEntry(0, "Validation", "bad", "field X missing"));
		errors.addError(new ActivityLogEntry(0, "Processing", "failed",
				"Mapping failed: <EXMLException><message>m</message><location>l</location></EXMLException>"));
		// Each entry becomes "(group) text" on its own line, and a text that wraps an
		// EXMLException is cut at its opening tag.
		assertEquals("(Validation) field X missing\n(Processing) Mapping failed: ", EdaUtils.getErrorStringFromErrorSet(errors));
	}
}
