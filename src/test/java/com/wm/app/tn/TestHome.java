package com.wm.app.tn;

import com.wm.app.b2b.server.Server;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.Embedded;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Starts the datastore once per test run from the server home in server/, the way the offline tools start it
 * (Embedded.init: properties, pool, version check, caches).
 */
public final class TestHome {
    public static final File HOME = new File("server").getAbsoluteFile();
    /** The pool url of the server home (config/tnpool.cnf). */
    public static final String URL = poolUrl();
    private static boolean started;
    private static BlobStoreContext blobs;

    private TestHome() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            Server.setHomeDir(HOME);
            Embedded.init(HOME);
            started = true;
        }
    }

    static String poolUrl() {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(new File(HOME, "config/tnpool.cnf").toPath())) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p.getProperty("url");
    }

    /** A copy of the server home with this pool url and these extra properties; restart() goes back. */
    public static File copyHome(String url, String extraProperties) throws Exception {
        File home = Files.createTempDirectory("ds-home").toFile();
        File cfg = new File(home, "packages/WmTN/config");
        cfg.mkdirs();
        new File(home, "config").mkdirs();
        for (String name : new String[] {"properties.cnf", "dblimits.cnf", "dbops.sql"}) {
            Files.copy(new File(HOME, "packages/WmTN/config/" + name).toPath(), new File(cfg, name).toPath());
        }
        Files.writeString(new File(cfg, "properties.cnf").toPath(), "\n" + extraProperties, StandardOpenOption.APPEND);
        Files.writeString(new File(home, "config/tnpool.cnf").toPath(),
                "url=" + url + "\nuser=tn\npassword=tn\nminConnections=1\nmaxConnections=4\n");
        return home;
    }

    /** Runs the statements on a connection of its own. */
    public static void sql(String... statements) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, "tn", "tn"); Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    /** Runs a statement with string binds on a pool connection; a query gives the first column of its first row. */
    public static String query(String sql, String... binds) throws SQLException {
        Connection c = Datastore.getConnection();
        try (PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++)
                s.setString(i + 1, binds[i]);
            ResultSet rs = s.execute() ? s.getResultSet() : null;
            return rs != null && rs.next() ? rs.getString(1) : null;
        } finally {
            Datastore.releaseConnection(c);
        }
    }

    /** The in-memory blob store behind objectStore(), one for the test run, as the storage outlives its server. */
    public static synchronized BlobStore blobStore() {
        if (blobs == null) {
            blobs = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        }
        return blobs.getBlobStore();
    }

    /** An S3Proxy over blobStore() on STORAGE_ENDPOINT, with the keys of the environment, started. */
    public static S3Proxy objectStore() throws Exception {
        S3Proxy proxy = S3Proxy.builder().blobStore(blobStore()).endpoint(URI.create(System.getenv("STORAGE_ENDPOINT")))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, System.getenv("STORAGE_ACCESS_KEY"),
                        System.getenv("STORAGE_SECRET_KEY")).build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
        return proxy;
    }

    /** Waits up to 15 s, polling every 50 ms, until done holds; fails when it does not. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Starts the datastore on server/ again. */
    public static void restart() throws Exception {
        Embedded.init(HOME);
    }
}
