package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A contact of a partner profile. The type is a key of the contact type lookup table; the type
 * name travels with it so that an imported contact can be matched on another server.
 */
public class Contact implements IDataCodable {

	private short type;
	private String typeName;
	private String email;

	public Contact() {
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		cur.insertAfter("type", Short.valueOf(type));
		cur.insertAfter("typeName", typeName);
		cur.insertAfter("email", email);
		cur.destroy();
		return data;
	}

	/**
	 * Every field is overwritten; absent keys become null, or 0 for the type. The type may be any
	 * Number or its decimal text.
	 */
	public void setIData(IData data) {
		IDataCursor cur = data.getCursor();
		type = cur.first("type") ? toShort(cur.getValue()) : 0;
		typeName = cur.first("typeName") ? (String) cur.getValue() : null;
		email = cur.first("email") ? (String) cur.getValue() : null;
		cur.destroy();
	}

	static short toShort(Object value) {
		if (value instanceof Number)
			return ((Number) value).shortValue();
		if (value instanceof String)
			return Short.parseShort((String) value);
		return 0;
	}
}
