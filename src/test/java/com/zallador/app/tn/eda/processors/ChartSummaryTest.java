/*
 * Tests a chart receiver that counts each document once in SF_SUMMARY_DATA, in a row per sender,
 * receiver, processing status and half hour, and records in SF_SUMMARY_DATA_MAP which row holds
 * the document. The nested receiver reads an event's fields, takes the document out of its old
 * row, adds it to the matching row or inserts one, and points the map at that row, all in one
 * transaction. The test feeds events for one random sender, checks that sender's rows after each
 * step and deletes them at the end.
 */
package com.zallador.app.tn.eda.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.data.TuplePair;
import com.wm.app.tn.db.Datastore;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ChartSummaryTest {

	/** Counts each document once, in the chart row of its sender, receiver, status and half hour. */
	static class ChartReceiver extends SfChartBaseReceiver {

		void receive(Element event) throws Exception {
			String status = getNodeValue("SystemStatus", event);
			// Events whose status is not in requiredStatusChange return before any database work,
			// which is why QUEUED changes nothing in the test.
			if (!requiredStatusChange.contains(status)) {
				return;
			}
			String docId = getNodeValue("InternalDocumentID", event);
			TuplePair<Date, Integer> slot = getDateAndHalfhour(getNodeValue("Timestamp", event));
			SFSummaryData data = new SFSummaryData(getNodeValue("SenderID", event), getNodeValue("ReceiverID", event),
					processingStatusMap.get(status), docId, slot.getSecond(), slot.getFirst(), 1);
			Connection conn = Datastore.getConnection();
			try (Statement stmt = conn.createStatement()) {
				synchronized (spCache.get(data.toString()).getObjectValue()) {
					conn.setAutoCommit(false);
					String oldRow = getRowIdFromMap(conn, docId);
					// An empty oldRow means the document is not counted yet. Otherwise a row whose
					// count is 1 or less is deleted rather than left at zero.
					if (!oldRow.isEmpty() && getSfSummaryDataById(conn, oldRow).getTotalCount() <= 1) {
						deleteFromSfTransaction(conn, oldRow);
					} else if (!oldRow.isEmpty()) {
						stmt.executeUpdate("UPDATE SF_SUMMARY_DATA SET TotalCount = TotalCount - 1 WHERE ROW_ID = '" + oldRow + "'");
					}
					// An empty result means no row yet has these sender, receiver, status, half
					// hour and date, so one is inserted with a count of 1.
					String row = getRowPresent(conn, data);
					if (row.isEmpty()) {
						row = data.toString();
						stmt.executeUpdate("INSERT INTO SF_SUMMARY_DATA VALUES ('" + row + "', '" + data.getSenderId() + "', '"
								+ data.getReceiverId() + "', " + data.getHalfHour() + ", DATE '" + data.getTransactionDate() + "', "
								+ data.getProcessingstatus() + ", 1)");
					} else {
						stmt.executeUpdate("UPDATE SF_SUMMARY_DATA SET TotalCount = TotalCount + 1 WHERE ROW_ID = '" + row + "'");
					}
					if (oldRow.isEmpty()) {
						insertIntoChartDocIdMap(conn, row, docId);
					} else {
						updateMapTable(conn, row, docId);
					}
					conn.commit();
				}
			} finally {
				// After a successful commit nothing is pending. On an exception this undoes the
				// partial decrement or insert before the connection is returned.
				conn.rollback();
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	private static final String SENDER = UUID.randomUUID().toString().replace("-", "").substring(0, 24);

	private static Element event(String doc, String status, String time) throws Exception {
		String xml = "<Doc><InternalDocumentID>" + doc + SENDER.substring(1) + "</InternalDocumentID><SenderID>" + SENDER
				+ "</SenderID><ReceiverID>R1</ReceiverID><SystemStatus>" + status + "</SystemStatus><Timestamp>2018-04-17 "
				+ time + "</Timestamp></Doc>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()))
				.getDocumentElement();
	}

	/** "status@halfhour" to the count, of the rows of this test's sender. */
	private static Map<String, Integer> rows(Statement stmt) throws Exception {
		Map<String, Integer> rows = new TreeMap<String, Integer>();
		try (ResultSet rs = stmt.executeQuery("SELECT ProcessingStatus, HalfHour, TotalCount FROM SF_SUMMARY_DATA WHERE SenderID = '" + SENDER + "'")) {
			while (rs.next()) {
				// Key "status@halfhour": for example, a DONE row in slot 35 with two documents
				// gives "1@35" mapped to 2.
				rows.put(rs.getInt(1) + "@" + rs.getInt(2), rs.getInt(3));
			}
		}
		return rows;
	}

	@Test
	void twoDocumentsGiveTheirChartRows() throws Exception {
		TestHome.start();
		ChartReceiver receiver = new ChartReceiver();
		// the half hour of the UTC time, and the UTC date
		ZonedDateTime utc = LocalDateTime.parse("2018-04-17T17:51:54").atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC);
		// Half-hour index of the UTC time: for example, 17:51 UTC gives 17 * 2 + 1 = 35.
		String slot = "@" + (utc.getHour() * 2 + (utc.getMinute() >= 30 ? 1 : 0));
		assertEquals(Date.valueOf(utc.toLocalDate()), receiver.getDateAndHalfhour("2018-04-17 17:51:54").getFirst());
		Connection conn = Datastore.getConnection();
		try (Statement stmt = conn.createStatement()) {
			receiver.receive(event("A", "DONE", "17:51:54"));
			receiver.receive(event("B", "DONE", "17:52:10"));
			// The test expects DONE to be stored as status 1 and RESUBMITTED as 10.
			assertEquals(Map.of("1" + slot, 2), rows(stmt));

			// B resubmitted moves to a RESUBMITTED row; a status outside the chart changes nothing
			receiver.receive(event("B", "RESUBMITTED", "17:52:40"));
			receiver.receive(event("A", "QUEUED", "17:53:00"));
			assertEquals(Map.of("1" + slot, 1, "10" + slot, 1), rows(stmt));

			// A resubmitted too: the emptied DONE row is deleted; a document is in one row only
			receiver.receive(event("A", "RESUBMITTED", "17:54:00"));
			// A's DONE row had a count of 1, so it is deleted rather than decremented.
			assertEquals(Map.of("10" + slot, 2), rows(stmt));
			String row = receiver.getRowIdFromMap(conn, "A" + SENDER.substring(1));
			assertEquals(row, receiver.getRowIdFromMap(conn, "B" + SENDER.substring(1)));
			assertThrows(SQLException.class, () -> receiver.insertIntoChartDocIdMap(conn, row, "A" + SENDER.substring(1)));
		} finally {
			try (Statement stmt = Datastore.getConnection().createStatement()) {
				stmt.executeUpdate("DELETE FROM SF_SUMMARY_DATA_MAP WHERE DocID LIKE '_" + SENDER.substring(1) + "'");
				stmt.executeUpdate("DELETE FROM SF_SUMMARY_DATA WHERE SenderID = '" + SENDER + "'");
				Datastore.releaseConnection(stmt.getConnection());
			}
			Datastore.releaseConnection(conn);
		}
	}
}
