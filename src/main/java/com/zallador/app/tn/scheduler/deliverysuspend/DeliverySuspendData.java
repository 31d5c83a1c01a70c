package com.zallador.app.tn.scheduler.deliverysuspend;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A delivery suspend schedule, identified by its ID. The schedule's other settings are kept as
 * they were given, in the IData it was set from.
 */
public class DeliverySuspendData implements IDataCodable {

	private String id;
	private IData settings = IDataFactory.create();

	public DeliverySuspendData() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The settings given to setIData, with "id" holding the current ID.
	 */
	public IData getIData() {
		IDataCursor cur = settings.getCursor();
		if (cur.first("id")) {
			cur.setValue(id);
		} else {
			cur.insertAfter("id", id);
		}
		cur.destroy();
		return settings;
	}

	/**
	 * Keeps the given IData as the schedule's settings; its "id" becomes the ID.
	 */
	public void setIData(IData data) {
		settings = data;
		IDataCursor cur = data.getCursor();
		id = cur.first("id") ? (String) cur.getValue() : null;
		cur.destroy();
	}
}
