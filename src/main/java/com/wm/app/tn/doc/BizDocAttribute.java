/*
 * Holds one document attribute's ID, name, type text and two flags, and converts them to and from
 * IData under the keys AttributeID, AttributeName, AttributeType, System and Deleted, so that
 * getIData output read back by setIData restores the same fields. The type predicates compare the
 * stored text against the six type names.
 */
package com.wm.app.tn.doc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;

/**
 * A document attribute: a named value that document types extract from their documents. Its
 * type is one of STRING, NUMBER, DATETIME, STRINGLIST, NUMBERLIST and DATETIMELIST.
 */
public class BizDocAttribute implements IDataCodable, Serializable {
	private static final long serialVersionUID = 1L;

	private static final String STRING = "STRING";
	private static final String NUMBER = "NUMBER";
	private static final String DATETIME = "DATETIME";
	private static final String STRINGLIST = "STRINGLIST";
	private static final String NUMBERLIST = "NUMBERLIST";
	private static final String DATETIMELIST = "DATETIMELIST";

	private String id;
	private String name;
	/**
	 * A new attribute is a STRING attribute until setType; a type of null, or text matching none
	 * of the six names, makes every type predicate false.
	 */
	private String type = STRING;
	private boolean system;
	private boolean deleted;

	public BizDocAttribute() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * True for the attributes the product defines itself.
	 */
	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isString() {
		// Matching ignores case, so a type of "string" or "String" counts as STRING.
		return STRING.equalsIgnoreCase(type);
	}

	public boolean isNumeric() {
		return NUMBER.equalsIgnoreCase(type);
	}

	public boolean isDate() {
		return DATETIME.equalsIgnoreCase(type);
	}

	public boolean isStringList() {
		return STRINGLIST.equalsIgnoreCase(type);
	}

	public boolean isNumberList() {
		return NUMBERLIST.equalsIgnoreCase(type);
	}

	public boolean isDateList() {
		return DATETIMELIST.equalsIgnoreCase(type);
	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		// The flags go in as Boolean objects, the form setIData expects when it reads them back.
		cur.insertAfter("AttributeID", id);
		cur.insertAfter("AttributeName", name);
		cur.insertAfter("AttributeType", type);
		cur.insertAfter("System", Boolean.valueOf(system));
		cur.insertAfter("Deleted", Boolean.valueOf(deleted));
		cur.destroy();
		return data;
	}

	/**
	 * Keys absent from the data leave their fields as they are.
	 */
	public void setIData(IData data) {
		if (data == null) {
			return;
		}
		IDataCursor cur = data.getCursor();
		if (cur.first("AttributeID")) id = (String) cur.getValue();
		if (cur.first("AttributeName")) name = (String) cur.getValue();
		if (cur.first("AttributeType")) type = (String) cur.getValue();
		// Only a Boolean TRUE sets the flag; any other value, including the String "true" or null,
		// clears it.
		if (cur.first("System")) system = Boolean.TRUE.equals(cur.getValue());
		if (cur.first("Deleted")) deleted = Boolean.TRUE.equals(cur.getValue());
		cur.destroy();
	}

	public String toString() {
		// The flags are left out of this text.
		return "Attribute ID: " + id + "\nAttribute Name: " + name + "\nAttribute Type: " + type;
	}
}
