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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ChartSummaryTest {

	/** Counts each document once, in the chart row of its sender, receiver, status and half hour. */
	static class ChartReceiver extends SfChartBaseReceiver {

		void receive(Element event) throws Exception {
			String status = getNodeValue("SystemStatus", event);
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
					if (!oldRow.isEmpty() && getSfSummaryDataById(conn, oldRow).getTotalCount() <= 1) {
						deleteFromSfTransaction(conn, oldRow);
					} else if (!oldRow.isEmpty()) {
						stmt.executeUpdate("UPDATE SF_SUMMARY_DATA SET TotalCount = TotalCount - 1 WHERE ROW_ID = '" + oldRow + "'");
					}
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
				conn.rollback();
				conn.setAutoCommit(true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	private static final String SENDER = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	private static final String DOC_A = "A" + SENDER.substring(1);
	private static final String DOC_B = "B" + SENDER.substring(1);

	@BeforeAll
	static void start() throws Exception {
		TestHome.start();
	}

	@AfterAll
	static void clean() throws Exception {
		sql("DELETE FROM SF_SUMMARY_DATA_MAP WHERE DocID IN ('" + DOC_A + "', '" + DOC_B + "')", null);
		sql("DELETE FROM SF_SUMMARY_DATA WHERE SenderID = '" + SENDER + "'", null);
	}

	/** Runs sql; with rows given, puts "status@halfhour" to the count of each row read. */
	private static Map<String, Integer> sql(String sql, Map<String, Integer> rows) throws Exception {
		Connection conn = Datastore.getConnection();
		try (Statement stmt = conn.createStatement()) {
			if (rows == null) {
				stmt.executeUpdate(sql);
				return null;
			}
			try (ResultSet rs = stmt.executeQuery(sql)) {
				while (rs.next()) {
					rows.put(rs.getInt(1) + "@" + rs.getInt(2), rs.getInt(3));
				}
			}
			return rows;
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	private static Map<String, Integer> rows() throws Exception {
		return sql("SELECT ProcessingStatus, HalfHour, TotalCount FROM SF_SUMMARY_DATA WHERE SenderID = '" + SENDER + "'",
				new TreeMap<String, Integer>());
	}

	private static Element event(String docId, String status, String time) throws Exception {
		String xml = "<Doc><InternalDocumentID>" + docId + "</InternalDocumentID><SenderID>" + SENDER + "</SenderID>"
				+ "<ReceiverID>R1</ReceiverID><SystemStatus>" + status + "</SystemStatus><Timestamp>2018-04-17 " + time
				+ "</Timestamp></Doc>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()))
				.getDocumentElement();
	}

	@Test
	void twoDocumentsGiveTheirChartRows() throws Exception {
		ChartReceiver receiver = new ChartReceiver();
		int slot = receiver.getDateAndHalfhour("2018-04-17 17:51:54").getSecond();
		receiver.receive(event(DOC_A, "DONE", "17:51:54"));
		receiver.receive(event(DOC_B, "DONE", "17:52:10"));
		assertEquals(Map.of("1@" + slot, 2), rows());

		// B resubmitted moves to a RESUBMITTED row; a status outside the chart changes nothing
		receiver.receive(event(DOC_B, "RESUBMITTED", "17:52:40"));
		receiver.receive(event(DOC_A, "QUEUED", "17:53:00"));
		assertEquals(Map.of("1@" + slot, 1, "10@" + slot, 1), rows());

		// A resubmitted too: the emptied DONE row is deleted
		receiver.receive(event(DOC_A, "RESUBMITTED", "17:54:00"));
		assertEquals(Map.of("10@" + slot, 2), rows());

		Connection conn = Datastore.getConnection();
		try {
			String row = receiver.getRowIdFromMap(conn, DOC_A);
			assertEquals(row, receiver.getRowIdFromMap(conn, DOC_B));
			assertEquals("", receiver.getRowIdFromMap(conn, "no-such-doc"));
			assertThrows(SQLException.class, () -> receiver.insertIntoChartDocIdMap(conn, row, DOC_A));
		} finally {
			Datastore.releaseConnection(conn);
		}
	}

	@Test
	void timesFallInTheirUtcHalfHour() {
		for (String ts : new String[] { "2018-04-17 17:29:59", "2018-04-17 17:30:00", "2018-12-31 23:59:59" }) {
			ZonedDateTime utc = LocalDateTime.parse(ts.replace(' ', 'T')).atZone(ZoneId.systemDefault())
					.withZoneSameInstant(ZoneOffset.UTC);
			TuplePair<Date, Integer> got = new ChartReceiver().getDateAndHalfhour(ts);
			assertEquals(Date.valueOf(utc.toLocalDate()), got.getFirst(), ts);
			assertEquals(utc.getHour() * 2 + (utc.getMinute() >= 30 ? 1 : 0), got.getSecond(), ts);
		}
	}
}
