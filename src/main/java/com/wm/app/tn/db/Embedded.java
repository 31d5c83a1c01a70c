package com.wm.app.tn.db;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.exception.CommandLineException;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;

/**
 *
 * The Embedded class initialises the essential TN classes outside a running
 * server, given the server home directory.
 */
public class Embedded
{
    static final int SRV_DIR = 0;
    static final int PKG_DIR = 1;
    static final int WMTN_DIR = 2;
    static final int CFG_DIR = 3;

    /**
     * Shared static state, overwritten by each call to init(File).
     */
    static final File[] dir_list = new File[4];

    static final String ERR_FILE = "messages.cnf";
    static final String LIM_FILE = "dblimits.cnf";
    static final String SQL_FILE = "dbops.sql";
    static final String CNF_FILE = "properties.cnf";

    /**
      * The <code>init</code> throws an exception if called.
      * Embedded should always be called with
      * at least the server home, see <code>init( String srv_dir)</code>.
      */
    public static void init()
    {
        // Always throws; a server home is required.
        throw new RuntimeException ( SystemLog2.clientFormat(0, 2155) );
    }

    /**
     * The <code>init</code>  method allows the datastore to be initialised 
     * using
     * an alternative server home directory to that determined by usual means.
     *
     * @param srv_dir - The alternate server home 
     */ 
     public static void init(String srv_dir) throws Exception {
        init(new File(srv_dir));
    }

    public static File getCSHome(File srv_dir) {
        File pkg_dir = new File(srv_dir, "packages");
        File tn_dir = new File(pkg_dir, "WmTN");
        return new File(tn_dir, "data");
    }

    public static void init(File srv_dir) throws Exception {
        dir_list[SRV_DIR] = srv_dir;
        dir_list[PKG_DIR] = new File(srv_dir, "packages");
        dir_list[WMTN_DIR] = new File(dir_list[PKG_DIR], "WmTN");
        dir_list[CFG_DIR] = new File(dir_list[WMTN_DIR], "config");

        Datastore.CS_SYS_HOME = getCSHome(srv_dir).getAbsolutePath();

        // System.err is saved before logging is set up and restored afterwards, so the messages
        // below reach the original stream whatever that setup installs.
        PrintStream err = System.err;
        Debug.setLevel(9);
        // A relative path, resolved against the process working directory.
        Debug.setLogFile("logs" + File.separator + "tn.log");
        SystemLog2.init(null);
        System.setErr(err);

        File cnfFile = new File(dir_list[CFG_DIR], CNF_FILE);
        if(!cnfFile.exists()) {
            // test to ensure file exists first
            System.err.println("System property file " + cnfFile + " not found; exiting");
            throw new CommandLineException("System property file " + cnfFile + " not found; exiting", 1 );
        }

        // Loaded into the JVM system properties, so later reads of properties such as the tn.store
        // flags see the file's values.
        try (FileInputStream in = new FileInputStream(cnfFile)) {
            System.getProperties().load(in);
        }
        SystemLog2.setCategoryListToExclude(System.getProperty(SystemLog2.TN_DB_LOG_CATEGORY_TO_EXCLUDE));

        // The limits file is only checked for existence here; its absence stops initialisation
        // with exit code 1.
        File limFile = new File(dir_list[CFG_DIR],LIM_FILE );
        if(!limFile.exists()) {
            // test to ensure file exists first
            System.err.println("Limits file " + limFile + " not found; exiting");
            throw new CommandLineException("Limits file " + limFile + " not found; exiting", 1 );
        }

        OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(srv_dir, "config"));
        DBConfigUtil.init(srv_dir, true);
        DBConfigUtil.loadConfigsFromDisk();

        // Offline mode is set before the datastore is initialised, so initialisation already sees
        // it.
        Datastore.setOffLine(true);
        DatastoreManager.initDatastore( srv_dir, null );

        // Caches are filled only after the datastore has been initialised.
        fill_caches();

    }


    /**
     * The <code>fill_caches</code> method wraps other cache fill calls
     * (BizDocAttributeStore, BizDocTypeStore and RoutingRuleStore).
     * 
     */
    public static void fill_caches() throws Exception {

        BizDocAttributeStore.fillCache(true);
        BizDocTypeStore.fillCache(true);

        RoutingRuleStore.load();
    }


    /**
     * The <code>shutdown</code>  method closes the datastore.
     *
     */
    public static void shutdown() {
        DatastoreManager.shutdown();
    }

}
