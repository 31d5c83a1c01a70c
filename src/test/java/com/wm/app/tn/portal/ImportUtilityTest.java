/*
 * Builds one export document from ImportTest.export, adds a dependency of its first partner on a
 * queue, writes its binary encoding as the only entry of a zip, and loads those zip bytes into an
 * ImportUtility in the constructor. JUnit 5 creates a new instance for each test by default, so
 * every test starts from a freshly loaded utility. Tests either query that utility or load the
 * same zip bytes into a new one. The queries cover asset listings, reading a stream whose
 * available() underreports, cloud-mode listings and building the Base64 binary of chosen assets.
 */
package com.wm.app.tn.portal;

import com.wm.app.tn.archive.ScheduledArchivalService;
import com.wm.app.tn.data.ImportTest;
import com.wm.app.tn.profile.Profile;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;
import org.junit.jupiter.api.Test;

import java.io.*;
import java.util.*;
import java.util.zip.*;

import static com.wm.app.tn.data.ImportTest.doc;
import static org.junit.jupiter.api.Assertions.*;

/** An export file (a zip holding its binary form) listed for the import page with dependencies; the binary of a subset. */
class ImportUtilityTest {
    private final IData data = ImportTest.export("<x>");
    /**
     * Partner ID of the first exported profile; it keys the dependency map and selects the profile
     * in createBinaryForProfiles.
     */
    private final String a = ((Profile) ((Vector) ValuesEmulator.get(data, "profiles")).get(0)).getCorporation().getPartnerID();
    private final ImportUtility u = new ImportUtility();
    private final ByteArrayOutputStream zip = new ByteArrayOutputStream();

    ImportUtilityTest() throws Exception {
        // One dependency record: the asset type and the IDs of the assets of that type that the
        // partner needs.
        IData[] queue = { doc("assetType", "queue", "assetIDs", new IData[] { doc("id", "Q-B<x>") }) };
        // The dependency map is keyed by asset type ("partner"), then by partner ID, so partner a
        // depends on queue Q-B<x>.
        ValuesEmulator.put(data, "depends", doc("partner", doc(a, queue)));
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            // The utility is handed the zip stream, not the raw binary, so the encoded document
            // must sit inside an entry.
            z.putNextEntry(new ZipEntry("export.bin"));
            z.write(new IDataBinCoder().encodeToBytes(data));
        }
        u.readFromFile(new ByteArrayInputStream(zip.toByteArray()));
    }

    /**
     * The create* methods return Base64 text of an IDataBinCoder encoding, and this reverses both
     * layers.
     */
    private static IData decode(String b64) throws IOException {
        return new IDataBinCoder().decodeFromBytes(Base64.getDecoder().decode(b64));
    }

    @Test
    void listsAssetsSortedWithDependenciesAndEncodedNames() {
        IData[] partners = u.getAssets("partner", null);
        // The name comes back HTML-escaped, with < and > as entities, and P-A sorts first, so
        // partners[0] is the partner that carries the dependency.
        assertEquals("P-A&lt;x&gt;", ValuesEmulator.getString(partners[0], "name"));
        assertEquals("queue", ValuesEmulator.getString(((IData[]) ValuesEmulator.get(partners[0], "dependency"))[0], "assetType"));
        assertNull(ValuesEmulator.get(partners[1], "dependency"));
        // The lowercase pattern matches the uppercase rule name, and only one processing rule
        // passes the filter.
        IData[] rules = u.getAssets("processingrule", "r-b*");
        assertEquals(1, rules.length);
        assertEquals("R-B&lt;x&gt;", ValuesEmulator.getString(rules[0], "name"));
    }

    @Test
    void readsTheWholeStreamWhateverAvailableReports() throws Exception {
        ImportUtility v = new ImportUtility();
        v.readFromFile(new ByteArrayInputStream(zip.toByteArray()) {
            @Override
            public synchronized int available() {
                // Reports at most one byte as available, so a reader that trusted available() for
                // the total size would stop early; two partners must still load.
                return Math.min(1, super.available());
            }
        });
        assertEquals(2, v.getAssets("partner", null).length);
    }

    @Test
    void cloudListingKeepsAssetsWithDependenciesAndTheirDependentBy() throws Exception {
        // Set before the utility is built and cleared in finally, so the other tests still see the
        // non-cloud mode.
        System.setProperty("tn.install.cloud.mode", "true");
        try {
            ImportUtility c = new ImportUtility();
            c.readFromFile(new ByteArrayInputStream(zip.toByteArray()));
            assertEquals(2, c.getAssets("partner", "p-*").length);
            IData[] queues = c.getDependentBy("queue");
            assertEquals(1, queues.length);
            // getDependentBy returns one entry per queue, keyed by queue ID, and its value lists
            // the single partner that depends on it.
            assertEquals(1, ((IData[]) ValuesEmulator.get(queues[0], "Q-B<x>")).length);
        } finally {
            System.clearProperty("tn.install.cloud.mode");
        }
    }

    @Test
    void buildsTheBinaryOfTheChosenAssets() throws Exception {
        IData out = decode(u.createBinaryForProfiles(new String[] { a }, new String[] { "Q-B<x>" }));
        // Only these four sections are written for a profile subset, in this order.
        assertEquals(List.of("profiles", "extflds", "securityData", "queues"), List.of(ValuesEmulator.getKeys(out)));
        assertEquals(1, ((Vector) ValuesEmulator.get(out, "profiles")).size());
        assertEquals(1, ((Vector) ValuesEmulator.get(out, "extflds")).size());
        assertArrayEquals(new String[] { a }, ValuesEmulator.getKeys((IData) ValuesEmulator.get(out, "securityData")));
        assertArrayEquals(new String[] { "Q-B<x>" }, ValuesEmulator.getKeys((IData) ValuesEmulator.get(out, "queues")));
        // With no document type IDs the result is an empty string rather than an encoded empty
        // document.
        assertEquals("", u.createBinaryForDocTypes(null, new String[0]));
        // The third argument picks archival service schedules by name; only the named one is
        // written under archSvcs.
        Vector<?> schedules = (Vector<?>) ValuesEmulator.get(decode(u.createBinaryForPermissions(null, null, new String[] { "AS-B<x>" })), "archSvcs");
        assertEquals("AS-B<x>", ((ScheduledArchivalService) schedules.get(0)).getName());
        assertEquals(1, schedules.size());
    }
}
