package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * An external ID of a partner: the key and its ID type. The type is a key of the external ID
 * type lookup table; the type name travels with it so that an imported ID can be matched on
 * another server.
 */
public class ID implements IDataCodable {

	private String idKey;
	private short idType;
	private String idTypeName;

	public ID() {
	}

	public String getIDKey() {
		return idKey;
	}

	public void setIDKey(String idKey) {
		this.idKey = idKey;
	}

	/**
	 * Returned as int, so that a lookup with it as a key boxes it as an Integer.
	 */
	public int getIDType() {
		return idType;
	}

	public void setIDType(short idType) {
		this.idType = idType;
	}

	public String getIDTypeName() {
		return idTypeName;
	}

	public void setIDTypeName(String idTypeName) {
		this.idTypeName = idTypeName;
	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		cur.insertAfter("idKey", idKey);
		cur.insertAfter("idType", Short.valueOf(idType));
		cur.insertAfter("idTypeName", idTypeName);
		cur.destroy();
		return data;
	}

	/**
	 * Every field is overwritten; absent keys become null, or 0 for the type.
	 */
	public void setIData(IData data) {
		IDataCursor cur = data.getCursor();
		idKey = cur.first("idKey") ? (String) cur.getValue() : null;
		idType = cur.first("idType") ? Contact.toShort(cur.getValue()) : 0;
		idTypeName = cur.first("idTypeName") ? (String) cur.getValue() : null;
		cur.destroy();
	}
}
