/*
 * Exercises PackageStart by loading and unloading the WmTN package through Server. The first test
 * checks that a load starts the job manager, takes the datastore online, loads routing statuses
 * from the table and makes the archive service invocable, and that an unload stops both the job
 * manager and the datastore. The second test builds an empty schema and a home copy pointing at
 * it. It then checks that the first start seeds the database from init.xml and that a later start
 * does not seed it again. restoreOfflineStart returns the shared datastore to its offline start
 * for the tests that follow.
 */
package com.wm.app.tn.manage;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.DatastoreManager;
import com.wm.app.tn.db.Embedded;
import com.wm.app.tn.delivery.JobMgr;
import com.wm.app.tn.profile.ProfileStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;

import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackageStartTest {

    /** The other tests of this run use the offline start again. */
    @AfterAll
    static void restoreOfflineStart() throws Exception {
        TestHome.start();
        Datastore.setOffLine(true);
        DatastoreManager.initDatastore(TestHome.HOME, null);
    }

    @Test
    void hostLoadsAndUnloadsWmTN() throws Exception {
        Server.setHomeDir(TestHome.HOME);
        // A unique status, so finding it afterwards proves the load read the table rather than
        // some earlier cache.
        String status = "PKGSTART " + System.nanoTime();
        TestHome.sql("INSERT INTO BizDocRoutingStatus VALUES ('" + status + "')");
        Server.loadPackage("WmTN", PackageStart.class.getName());
        JobMgr mgr = JobMgr.getJobMgr();
        assertNotNull(mgr, "job manager running");
        assertTrue(mgr.enabled());
        mgr.release();
        assertFalse(Datastore.isOffLine());
        Connection conn = Datastore.getConnection();
        assertTrue(conn.isValid(5), "datastore up");
        Datastore.releaseConnection(conn);
        // The row is removed right after the check, as this class has no per-test cleanup.
        assertTrue(BizDocStore.getRoutingStatusList().contains(status), "routing statuses loaded");
        TestHome.sql("DELETE FROM BizDocRoutingStatus WHERE Status = '" + status + "'");
        IData noDocuments = IDataFactory.create();
        ValuesEmulator.put(noDocuments, "docTypeId", "none " + status);
        Service.doInvoke("wm.tn.archive", "extendedArchive", noDocuments); // the archive schedules' service is there

        Server.unloadPackage("WmTN");
        assertNull(JobMgr.getJobMgr());
        // Once the package is unloaded, the datastore hands out no connections.
        assertThrows(SQLException.class, Datastore::getConnection);
    }

    @Test
    void firstStartSeedsAnEmptyDatabaseFromInitXmlOnce() throws Exception {
        String schema = "pkg_" + Counter.next();
        // Setting the search path before running schema.sql creates the tables inside the new
        // schema, giving an empty database.
        TestHome.sql("CREATE SCHEMA " + schema, "SET search_path TO " + schema,
                Files.readString(new File(TestHome.HOME, "db/schema.sql").toPath()));
        // The copied home reaches that schema through the currentSchema parameter of the
        // connection URL.
        File home = TestHome.copyHome(TestHome.URL + "?currentSchema=" + schema, "");
        new File(home, "packages/WmTN/bin").mkdirs();
        // The copied package gets init.xml, which holds the seed data, and ehcache.xml.
        for (String name : new String[] {"bin/init.xml", "config/ehcache.xml"})
            Files.copy(new File(TestHome.HOME, "packages/WmTN/" + name).toPath(), new File(home, "packages/WmTN/" + name).toPath());
        Server.setHomeDir(home);
        try {
            // the partner summaries as a new server has them: those of the empty database
            Embedded.init(home);
            ProfileStore.refreshSummaries();
            Server.loadPackage("WmTN", PackageStart.class.getName());
            assertEquals("Unknown", query("SELECT CorporationName FROM Partner WHERE PartnerID = '000000000000000000000000'"));
            assertEquals("1", query("SELECT COUNT(*) FROM OnboardingTemplate WHERE TemplateID = '000000000000000000000000'"));
            // Removing the seeded template lets the second load show whether seeding runs again:
            // it would bring the count back to 1.
            query("DELETE FROM OnboardingTemplate");
            Server.unloadPackage("WmTN");

            Server.loadPackage("WmTN", PackageStart.class.getName());
            // Partner stays at the single seeded row.
            assertEquals("1", query("SELECT COUNT(*) FROM Partner"));
            assertEquals("0", query("SELECT COUNT(*) FROM OnboardingTemplate"), "a seeded database is not seeded again");
        } finally {
            // The finally block puts back the shared home, restarts it and reloads the summaries
            // so they no longer reflect the throwaway schema, then drops that schema with all its
            // tables.
            Server.unloadPackage("WmTN");
            Server.setHomeDir(TestHome.HOME);
            TestHome.restart();
            ProfileStore.refreshSummaries();
            TestHome.sql("DROP SCHEMA " + schema + " CASCADE");
        }
    }
}
