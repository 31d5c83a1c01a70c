/*
 * Holds a numeric change id and its IData payload in final fields, handed to listeners together.
 */
package com.zallador.app.tn.cluster;

import com.wm.data.IData;

public class ChangeType {
	private final int id;
	private final IData object;

	public ChangeType(final int id, final IData object) {
		this.id = id;
		this.object = object;
	}

	public int getId() {
		return this.id;
	}

	public IData getObject() {
		return this.object;
	}

}
