package com.wm.app.tn.doc.impl;

import com.wm.app.tn.doc.BizDocTypeReg;
import com.wm.app.tn.manage.ServerManager;

/**
 * Gives the document type registry of the installation mode. Both modes use the same registry.
 */
public class BizDocTypeRegFactory {

	private static BizDocTypeReg registry;

	/**
	 * @param refresh true to build the registry anew
	 */
	public static synchronized BizDocTypeReg getBizDocTypeReg(ServerManager.InstallMode installMode, boolean refresh) {
		if (registry == null || refresh) {
			registry = new BizDocTypeReg();
		}
		return registry;
	}
}
