package com.wm.app.tn.doc.impl;

import com.wm.app.tn.doc.BizDocTypeReg;
import com.wm.app.tn.manage.ServerManager;

/**
 * Gives the document type registry of the installation mode.
 */
public class BizDocTypeRegFactory {

	/**
	 * @param refresh true to build the registry anew
	 */
	public static BizDocTypeReg getBizDocTypeReg(ServerManager.InstallMode installMode, boolean refresh) {
		throw new UnsupportedOperationException("gap: 4");
	}
}
