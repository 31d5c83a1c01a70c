package com.wm.app.tn.util.impl;

import com.wm.app.tn.manage.ServerManager;

/**
 * Picks the holder of the custom-service mappings for the installation mode.
 */
public class ServiceMapperDataHolderFactory {

	/**
	 * A new, empty holder. The mappings are kept in this server's memory in every mode: each
	 * server registers the mappings of its own rules and document types.
	 */
	public static ServiceMapperDataHolder getServiceMapperDataHolder(ServerManager.InstallMode installMode) {
		return new LocalServiceMapperDataHolder();
	}
}
