package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * The definition of a profile field. A standard field names the table and column that hold it;
 * an extended field has neither and belongs to a field group.
 */
public class ProfileFieldMetaData implements IDataCodable {

	private String fieldID;
	private String fieldName;
	private String table;
	private String column;
	private short groupID;
	private String groupName;

	public ProfileFieldMetaData() {
	}

	public String getFieldID() {
		return fieldID;
	}

	public void setFieldID(String fieldID) {
		this.fieldID = fieldID;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * The table of a standard field, or null for an extended field.
	 */
	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	/**
	 * The column of a standard field, or null for an extended field.
	 */
	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public short getGroupID() {
		return groupID;
	}

	public void setGroupID(short groupID) {
		this.groupID = groupID;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		cur.insertAfter("fieldID", fieldID);
		cur.insertAfter("fieldName", fieldName);
		cur.insertAfter("table", table);
		cur.insertAfter("column", column);
		cur.insertAfter("groupID", Short.valueOf(groupID));
		cur.insertAfter("groupName", groupName);
		cur.destroy();
		return data;
	}

	/**
	 * Every field is overwritten; absent keys become null, or 0 for the group ID.
	 */
	public void setIData(IData data) {
		IDataCursor cur = data.getCursor();
		fieldID = cur.first("fieldID") ? (String) cur.getValue() : null;
		fieldName = cur.first("fieldName") ? (String) cur.getValue() : null;
		table = cur.first("table") ? (String) cur.getValue() : null;
		column = cur.first("column") ? (String) cur.getValue() : null;
		groupID = cur.first("groupID") ? Contact.toShort(cur.getValue()) : 0;
		groupName = cur.first("groupName") ? (String) cur.getValue() : null;
		cur.destroy();
	}

	public String toString() {
		return "Field " + fieldName + " (" + fieldID + "), group " + groupName + " (" + groupID + ")"
			+ (table == null ? "" : ", " + table + "." + column);
	}
}
