/*
 * Wraps the one BizDocAttribute that a document type's transform fills, and converts it to and
 * from IData under the key "Attribute" as the attribute object itself, not as its IData.
 */
package com.wm.app.tn.doc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;

/**
 * How a document type extracts one attribute from its documents.
 */
public class BizDocAttributeTransform implements IDataCodable, Serializable {
	private static final long serialVersionUID = 1L;

	private BizDocAttribute attribute;

	public BizDocAttributeTransform() {
	}

	/**
	 * The attribute that the transform fills.
	 */
	public BizDocAttribute getAttribute() {
		return attribute;
	}

	public void setAttribute(BizDocAttribute attribute) {
		this.attribute = attribute;
	}

	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();
		cur.insertAfter("Attribute", attribute);
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		if (data == null) {
			return;
		}
		IDataCursor cur = data.getCursor();
		// A missing key keeps the current attribute; a value of another class throws
		// ClassCastException.
		if (cur.first("Attribute")) attribute = (BizDocAttribute) cur.getValue();
		cur.destroy();
	}
}
