package com.wm.app.tn.util.impl;

import com.wm.app.tn.manage.ServerManager;

/**
 * Picks the holder of the custom-service mappings for the installation mode.
 */
public class ServiceMapperDataHolderFactory {

	public static ServiceMapperDataHolder getServiceMapperDataHolder(ServerManager.InstallMode installMode) {
		throw new UnsupportedOperationException("gap: 6");
	}
}
