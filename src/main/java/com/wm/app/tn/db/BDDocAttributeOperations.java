package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * The attribute values of business documents in the datastore (BizDocAttributeValue): one row a
 * value, numbered by ValueIndex; a single value is index 0, a list has one row an item. A single
 * value is kept as its text in StringValue, a number or date also in NumberValue or DateValue; a
 * list item of a string, number or date list only in the column of its kind. Values of names that
 * are no stored attribute are not saved.
 */
class BDDocAttributeOperations
{
	/**
	 * Reads the attribute values of the documents docIds into their envelopes in docs.
	 */
	static void getAttributeValues(Connection conn, String[] docIds, HashMap<String, BizDocEnvelope> docs) throws SQLException
	{
		if (docIds == null || docIds.length == 0) {
			return;
		}
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			StringBuffer sql = new StringBuffer(SQLStatements.getSql("bd.attrib.select.list"));
			sql.append(" ( ");
			for (int i = 0; i < docIds.length; i++) {
				sql.append(i == 0 ? "?" : " , ?");
			}
			sql.append(" ) ORDER BY DocID, AttributeID, ValueIndex");
			stmt = conn.prepareStatement(sql.toString());
			for (int i = 0; i < docIds.length; i++) {
				SQLWrappers.setCharString(stmt, i + 1, docIds[i]);
			}
			set = stmt.executeQuery();
			BizDocEnvelope doc = null;
			String attributeId = null;
			List<Object[]> rows = new ArrayList<Object[]>();
			while (set.next()) {
				BizDocEnvelope rowDoc = docs.get(set.getString(1));
				String rowAttributeId = set.getString(2);
				if (rowDoc != doc || !rowAttributeId.equals(attributeId)) {
					setValue(doc, attributeId, rows);
					doc = rowDoc;
					attributeId = rowAttributeId;
					rows.clear();
				}
				rows.add(readRow(set, 4));
			}
			setValue(doc, attributeId, rows);
		} finally {
			SQLWrappers.close(set);
			SQLWrappers.close(stmt);
		}
	}

	/**
	 * Reads the attribute values of doc into it.
	 *
	 * @param archive non-null to read the archive tables
	 */
	static void getAttributeValues(Connection conn, BizDocEnvelope doc, String archive) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, archive == null ? "bd.attrib.select" : "bd.attrib.archive.select");
			SQLWrappers.setCharString(stmt, 1, doc.getInternalId());
			set = stmt.executeQuery();
			String attributeId = null;
			List<Object[]> rows = new ArrayList<Object[]>();
			while (set.next()) {
				String rowAttributeId = set.getString(1);
				if (!rowAttributeId.equals(attributeId)) {
					setValue(doc, attributeId, rows);
					attributeId = rowAttributeId;
					rows.clear();
				}
				rows.add(readRow(set, 3));
			}
			setValue(doc, attributeId, rows);
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Stores the attribute values of doc.
	 */
	static void setAttributeValues(Connection conn, BizDocEnvelope doc) throws SQLException
	{
		PreparedStatement stmt = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, "bd.attrib.insert");
			boolean any = false;
			Enumeration<String> names = doc.getAttributeNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				BizDocAttribute attribute = BizDocAttributeStore.getByName(name, false);
				Object value = ValuesEmulator.get(doc.getAttributes(), name);
				if (attribute == null || value == null) {
					continue;
				}
				Object[] items = (value instanceof Object[]) ? (Object[]) value : new Object[] { value };
				for (int i = 0; i < items.length; i++) {
					addValue(stmt, doc.getInternalId(), attribute, i, items[i]);
					any = true;
				}
			}
			if (any) {
				stmt.executeBatch();
			}
		} finally {
			SQLStatements.releaseStatement(stmt);
		}
	}

	/**
	 * Adds the row of one value to the batch of stmt.
	 */
	private static void addValue(PreparedStatement stmt, String docId, BizDocAttribute attribute, int index, Object item)
			throws SQLException
	{
		String text = null;
		Double number = null;
		Timestamp date = null;
		if (item instanceof Double) {
			number = (Double) item;
		} else if (item instanceof Date) {
			date = new Timestamp(((Date) item).getTime());
		} else if (item != null) {
			text = item.toString();
			if (attribute.isNumeric()) {
				number = Double.valueOf(text);
			} else if (attribute.isDate()) {
				date = Timestamp.valueOf(text);
			}
		}
		SQLWrappers.setCharString(stmt, 1, docId);
		SQLWrappers.setCharString(stmt, 2, attribute.getId());
		stmt.setInt(3, index);
		SQLWrappers.setChoppedString(stmt, 4, text, "BizDocAttributeValue.StringValue");
		if (number == null) {
			stmt.setNull(5, Types.DOUBLE);
		} else {
			stmt.setDouble(5, number.doubleValue());
		}
		SQLWrappers.setTimestamp(stmt, 6, date);
		stmt.addBatch();
	}

	/**
	 * @return { StringValue, NumberValue (Double), DateValue } of the row, read from column first on
	 */
	private static Object[] readRow(ResultSet set, int first) throws SQLException
	{
		String text = set.getString(first);
		double number = set.getDouble(first + 1);
		Double n = set.wasNull() ? null : Double.valueOf(number);
		return new Object[] { text, n, SQLWrappers.getTimestamp(set, first + 2) };
	}

	/**
	 * Puts the value of one attribute, made of its rows in index order, into doc under the
	 * attribute's name. Nothing is put for a null doc or an attribute no longer known.
	 */
	private static void setValue(BizDocEnvelope doc, String attributeId, List<Object[]> rows)
	{
		if (doc == null || attributeId == null || rows.isEmpty()) {
			return;
		}
		BizDocAttribute attribute = BizDocAttributeStore.get(attributeId.trim(), true);
		if (attribute == null) {
			return;
		}
		Object value;
		if (attribute.isStringList()) {
			String[] items = new String[rows.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = (String) rows.get(i)[0];
			}
			value = items;
		} else if (attribute.isNumberList()) {
			Double[] items = new Double[rows.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = (Double) rows.get(i)[1];
			}
			value = items;
		} else if (attribute.isDateList()) {
			Timestamp[] items = new Timestamp[rows.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = (Timestamp) rows.get(i)[2];
			}
			value = items;
		} else {
			value = rows.get(0)[0];
		}
		IData attributes = doc.getAttributes();
		IDataCursor cur = attributes.getCursor();
		IDataUtil.put(cur, attribute.getName(), value);
		cur.destroy();
	}
}
