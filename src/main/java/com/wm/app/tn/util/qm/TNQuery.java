package com.wm.app.tn.util.qm;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

/**
 * One stored query of a user: its definition, named by the key "name".
 */
public class TNQuery implements IDataCodable {

	private IData data;

	public TNQuery() {
	}

	public IData getIData() {
		return data;
	}

	public void setIData(IData data) {
		this.data = data;
	}

	public String getName() {
		return ValuesEmulator.getString(data, "name");
	}
}
