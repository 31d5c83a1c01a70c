/*
 * Tests the tnProperty dynamic-variable processor, registered once after the test home starts. A
 * known key resolves to its value as a string, and an unknown key gives null. A home directory
 * without the properties file makes the lookup throw.
 */
package com.zallador.app.tn.dynamicvariables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wm.app.b2b.server.Server;
import com.wm.app.tn.TestHome;
import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DynamicVariablesTest {

	@BeforeAll
	static void start() throws Exception {
		TestHome.start();
		TNPropertiesDynamicVariablesProcessor.register();
	}

	@Test
	void tnPropertyResolvesFromPropertiesCnf() throws Exception {
		assertEquals("1000", DynamicVariablesManager.getValue("tnProperty", "tn.eda.PopulateSFSummaryDataCache.maxElementsInMemory"));
		assertNull(DynamicVariablesManager.getValue("tnProperty", "tn.no.such.property"));
	}

	@Test
	void missingPropertiesFileFails() throws Exception {
		File home = Files.createTempDirectory("tnhome").toFile();
		// Points the server at an empty temporary directory for this lookup only; finally restores
		// the test home so other tests still find the file.
		Server.setHomeDir(home);
		try {
			assertThrows(DynamicVariablesException.class,
					() -> DynamicVariablesManager.getValue("tnProperty", "tn.eda.PopulateSFSummaryDataCache.maxElementsInMemory"));
		} finally {
			Server.setHomeDir(TestHome.HOME);
			// The directory stays empty, so a plain delete removes it.
			home.delete();
		}
	}
}
