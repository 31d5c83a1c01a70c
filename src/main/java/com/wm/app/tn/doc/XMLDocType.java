package com.wm.app.tn.doc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

/**
 * A document type for XML documents. Each of its attributes is extracted with a query, kept in
 * "attribQueries" keyed by attribute id.
 */
public class XMLDocType extends BizDocType {
	private static final long serialVersionUID = 1L;

	private IData attribQueries = IDataFactory.create();

	public XMLDocType() {
	}

	/**
	 * The type as a document; its "attribQueries" is the type's own, so changes to it change the
	 * type.
	 */
	public IData getIData() {
		IData data = super.getIData();
		IDataCursor cur = data.getCursor();
		cur.last();
		cur.insertAfter("attribQueries", attribQueries);
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		super.setIData(data);
		if (data == null) {
			return;
		}
		IDataCursor cur = data.getCursor();
		if (cur.first("attribQueries")) attribQueries = (IData) cur.getValue();
		cur.destroy();
	}
}
