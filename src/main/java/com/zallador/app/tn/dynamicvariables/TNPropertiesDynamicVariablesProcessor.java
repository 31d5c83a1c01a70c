/*
 * Provides the tnProperty dynamic variable type by loading properties.cnf from the WmTN package
 * configuration directory into the Properties passed to process.
 */
package com.zallador.app.tn.dynamicvariables;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesManager;
import com.zallador.is.dynamicvariables.processors.PropertiesDynamicVariablesProcessor;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Properties;

public class TNPropertiesDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {

	/**
	 * Registers the "tnProperty" variables with the server's dynamic variables; called by the package start.
	 */
	public static void register() {
		DynamicVariablesManager.register(new TNPropertiesDynamicVariablesProcessor());
	}
	
	@Override
	public String getType() {
		return "tnProperty";
	}
	
	@Override
	public void process(Properties properties) throws DynamicVariablesException {
		File f = Server.getResources().getPackageConfigDir("WmTN");
		final File tnPropertiesFile = new File(f, "properties.cnf");
		// The file's existence is checked through the inherited helper before the parent class
		// parses it; the path is resolved anew on every process call.
		this.checkIfFileExists(tnPropertiesFile);
		super.processProperties(tnPropertiesFile, properties);
	}	

}
