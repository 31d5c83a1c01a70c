package com.wm.app.tn.profile;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * The value of an extended profile field for one partner, with the field's definition.
 */
public class ExtendedProfileField implements IDataCodable {

	private String partnerID;
	private String partnerDisplayName;
	private ProfileFieldMetaData metaData;
	private Object value;

	public ExtendedProfileField() {
	}

	/**
	 * The field name of the definition, or null without one.
	 */
	public String getName() {
		return metaData == null ? null : metaData.getFieldName();
	}

	public String getPartnerID() {
		return partnerID;
	}

	public void setPartnerID(String partnerID) {
		this.partnerID = partnerID;
	}

	public String getPartnerDisplayName() {
		return partnerDisplayName;
	}

	public void setPartnerDisplayName(String partnerDisplayName) {
		this.partnerDisplayName = partnerDisplayName;
	}

	public ProfileFieldMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(ProfileFieldMetaData metaData) {
		this.metaData = metaData;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		cur.insertAfter("partnerID", partnerID);
		cur.insertAfter("partnerDisplayName", partnerDisplayName);
		cur.insertAfter("metaData", metaData);
		cur.insertAfter("value", value);
		cur.destroy();
		return data;
	}

	/**
	 * Every field is overwritten; absent keys become null. The definition may come as a
	 * ProfileFieldMetaData or as its IData.
	 */
	public void setIData(IData data) {
		IDataCursor cur = data.getCursor();
		partnerID = cur.first("partnerID") ? (String) cur.getValue() : null;
		partnerDisplayName = cur.first("partnerDisplayName") ? (String) cur.getValue() : null;
		metaData = null;
		if (cur.first("metaData")) {
			Object md = cur.getValue();
			if (md instanceof ProfileFieldMetaData) {
				metaData = (ProfileFieldMetaData) md;
			} else if (md instanceof IData) {
				metaData = new ProfileFieldMetaData();
				metaData.setIData((IData) md);
			}
		}
		value = cur.first("value") ? cur.getValue() : null;
		cur.destroy();
	}
}
