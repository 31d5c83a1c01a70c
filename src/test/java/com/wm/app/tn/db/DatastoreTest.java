/*
 * Integration tests for the datastore layer against the PostgreSQL database that TestHome
 * provides. They cover how Datastore and Embedded start, stop and check the schema and its version
 * tables, and how cached document types and attributes are filled from stored rows. Some tests
 * re-initialise Embedded from a copied home with a changed URL or properties. Those tests call
 * restart() in finally, so that later tests get the standard datastore back. The rows helper opens
 * its own DriverManager connection rather than borrowing one from Datastore, so it still works
 * while the datastore is down.
 */
package com.wm.app.tn.db;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.XMLDocType;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataBinCoder;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import static com.wm.app.tn.TestHome.URL;
import static com.wm.app.tn.TestHome.copyHome;
import static com.wm.app.tn.TestHome.restart;
import static com.wm.app.tn.TestHome.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DatastoreTest {
    /** The rows of the query, columns joined by "|". */
    static List<String> rows(String query) throws SQLException {
        // Returns an empty list when the query matches nothing. Try-with-resources closes the
        // result set, statement and connection even if reading fails.
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL, "tn", "tn"); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                // String.valueOf and StringBuilder.append both turn a SQL NULL into the text
                // "null", so a null column still takes its place between separators.
                StringBuilder b = new StringBuilder(String.valueOf(rs.getObject(1)));
                // JDBC columns are numbered from 1 and the first one seeded the builder, so the
                // loop runs from 2 through the column count inclusive; a row (98, 7) becomes
                // "98|7".
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append('|').append(rs.getObject(i));
                }
                rows.add(b.toString());
            }
        }
        return rows;
    }

    @Test
    void startDetectsPostgresAndStops() throws Exception {
        TestHome.start();
        assertEquals("postgresql", Datastore.getDBType());

        // Once Embedded is shut down, getConnection must fail with SQLException; restart brings
        // the datastore back, and the final line shows the pool hands out a connection again.
        Embedded.shutdown();
        assertThrows(SQLException.class, Datastore::getConnection);
        restart();
        Datastore.releaseConnection(Datastore.getConnection());
    }

    @Test
    void setVersionLeavesOneRow() throws Exception {
        TestHome.start();
        // The current rows are saved first, because setVersion rewrites the shared table that
        // other tests depend on.
        List<String> saved = rows("SELECT MajorVersion, MinorVersion FROM TNModelVersion");
        try {
            assertTrue(Datastore.setVersion(97, 3));
            assertTrue(Datastore.setVersion(98, 7));
            // Two calls must leave only the later pair, not one row per call.
            assertEquals(List.of("98|7"), rows("SELECT MajorVersion, MinorVersion FROM TNModelVersion"));
        } finally {
            sql("DELETE FROM TNModelVersion");
            for (String v : saved) {
                // Each saved "major|minor" text becomes "major,minor" so it fits straight into the
                // VALUES list.
                sql("INSERT INTO TNModelVersion VALUES (" + v.replace('|', ',') + ")");
            }
        }
    }

    @Test
    void schemaVersionAndArchiveTablesAreCheckedAtStart() throws Exception {
        TestHome.start();
        // A fresh schema per run keeps these scratch version tables away from other runs.
        String schema = "ds_scratch_" + Counter.next();
        sql("CREATE SCHEMA " + schema,
                "CREATE TABLE " + schema + ".TNModelVersion (MajorVersion INT, MinorVersion INT)",
                "INSERT INTO " + schema + ".TNModelVersion VALUES (5, 2)",
                "CREATE TABLE " + schema + ".TNDBVersion (ProductCode VARCHAR(8), Version VARCHAR(16))",
                "INSERT INTO " + schema + ".TNDBVersion VALUES ('TNS', 'v10.15'), ('TNA', 'v9.0')");
        try {
            // The scratch tables shadow those of the shared schema; the rest comes from public.
            File home = copyHome(URL + "?currentSchema=" + schema + ",public", "");
            // TNA is at v9.0 while TNS is at v10.15, so init must refuse; the expected message is
            // built from the product code and both versions.
            DatastoreException e = assertThrows(DatastoreException.class, () -> Embedded.init(home));
            assertEquals(SystemLog2.clientFormat(0, 4011, new String[] {"TNA", "v10.15", "v9.0"}), e.getMessage());
            // A failed init must leave no usable datastore behind.
            assertThrows(SQLException.class, Datastore::getConnection);

            // Once both versions match and an ARCHIVE_WorkTable exists, init succeeds and turns
            // archiving on; getVersion then reads {5, 2} from the scratch TNModelVersion.
            sql("UPDATE " + schema + ".TNDBVersion SET Version = 'v10.15'",
                    "CREATE TABLE " + schema + ".ARCHIVE_WorkTable (DocID CHAR(24))");
            Embedded.init(home);
            assertTrue(Datastore.isArchivingEnabled());
            assertArrayEquals(new int[] {5, 2}, Datastore.getVersion());
        } finally {
            // The restart comes before the drop so the datastore is back on the shared home before
            // its scratch tables vanish.
            restart();
            sql("DROP SCHEMA " + schema + " CASCADE");
        }
    }

    @Test
    void fillCachesDecodesTypesAndAttributes() throws Exception {
        TestHome.start();
        String typeId = Counter.next();
        String attrId = Counter.next();
        XMLDocType blobType = new XMLDocType();
        blobType.setName("name in blob");
        // The stored type blob is an IData holding the doctype under "doctype", encoded with
        // IDataBinCoder and written as hex.
        IData d = IDataFactory.create();
        ValuesEmulator.put(d, "doctype", blobType);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new IDataBinCoder().encode(bytes, d);
        String hex = HexFormat.of().formatHex(bytes.toByteArray());
        // In Java, "\\x" yields \x, which starts PostgreSQL's hex input format for bytea, so the
        // hex string becomes the blob bytes.
        sql("INSERT INTO BizDocType VALUES ('" + typeId + "', 'ds type', TRUE, '\\x" + hex + "', now())",
                "INSERT INTO BizDocAttribute VALUES ('" + attrId + "', 'ds attribute', 'NUMBER', FALSE, FALSE)");
        try {
            Embedded.fill_caches();
            BizDocAttribute attr = BizDocAttributeStore.get(attrId, false);
            assertEquals("ds attribute", attr.getName());
            // The columns win over the blob's fields.
            BizDocType type = BizDocTypeStore.get(typeId, true, true);
            assertTrue(type instanceof XMLDocType);
            assertEquals("ds type", type.getName());
            // The same ID with the second flag false yields null.
            assertNull(BizDocTypeStore.get(typeId, false, true));
        } finally {
            sql("DELETE FROM BizDocType WHERE TypeID = '" + typeId + "'",
                    "DELETE FROM BizDocAttribute WHERE AttributeID = '" + attrId + "'");
        }
    }

    /** A driver for jdbc:dsfake:... that reaches PostgreSQL but names its product "DsFakeDB". */
    static Driver fakeNameDriver() {
        // The target is null, so this lambda answers every Driver method by itself.
        return proxy(Driver.class, null, (m, a) -> switch (m.getName()) {
            case "acceptsURL" -> ((String) a[0]).startsWith("jdbc:dsfake:");
            case "connect" -> {
                // Returning null for a URL of another kind follows the JDBC Driver contract, so
                // DriverManager moves on to the next driver.
                if (!((String) a[0]).startsWith("jdbc:dsfake:")) {
                    yield null;
                }
                Connection real = DriverManager.getConnection("jdbc:postgresql:" + ((String) a[0]).substring(12),
                        (Properties) a[1]);
                // Only the product name is replaced; every other metadata call and every
                // connection call except getMetaData falls through to the real objects.
                DatabaseMetaData meta = proxy(DatabaseMetaData.class, real.getMetaData(),
                        (m2, a2) -> m2.getName().equals("getDatabaseProductName") ? "DsFakeDB" : null);
                yield proxy(Connection.class, real, (m2, a2) -> m2.getName().equals("getMetaData") ? meta : null);
            }
            // A proxy that returns null from a method with a primitive return type throws
            // NullPointerException, so int and boolean methods get 0 and false instead.
            default -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
        });
    }

    /**
     * Returning null means "no own answer": proxy then forwards the call to its target.
     */
    interface Answer {
        Object answer(Method m, Object[] a) throws Exception;
    }

    /** Answers with own where it gives non-null, else calls target. */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Object target, Answer own) {
        return (T) Proxy.newProxyInstance(DatastoreTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object o = own.answer(m, a);
            // With a null target, own's result is returned even when it is null.
            if (o != null || target == null) {
                return o;
            }
            try {
                return m.invoke(target, a);
            } catch (InvocationTargetException e) {
                // The target's own exception, for example a SQLException, is rethrown; otherwise
                // the proxy would wrap the checked InvocationTargetException in an
                // UndeclaredThrowableException.
                throw e.getCause();
            }
        });
    }

    @Test
    void unknownDatabaseNameIsLoggedAndKeepsType() throws Exception {
        TestHome.start();
        Driver driver = fakeNameDriver();
        DriverManager.registerDriver(driver);
        File log = new File(TestHome.HOME, "logs/server.log");
        // Only what is written after this length is searched, so entries from earlier runs cannot
        // satisfy the assertion.
        long before = log.length();
        try {
            // substring(16) removes the 16-character "jdbc:postgresql:" prefix, so the fake driver
            // reaches the same database under another product name.
            Embedded.init(copyHome("jdbc:dsfake:" + URL.substring(16), ""));
            // An unknown product name keeps the type "postgresql" and logs the name in upper case.
            assertEquals("postgresql", Datastore.getDBType());
            String written = Files.readString(log.toPath()).substring((int) before);
            assertTrue(written.contains(SystemLog2.serverFormat(0, 2062, "DSFAKEDB")), written);
        } finally {
            // The driver is deregistered and the standard home restored even when an assertion
            // fails.
            DriverManager.deregisterDriver(driver);
            restart();
        }
    }

    @Test
    void missingNamedStatementFails() throws Exception {
        TestHome.start();
        // getSql reports an unknown key with IllegalStateException, while prepareStatement turns
        // it into a SQLException whose message names the key.
        assertThrows(IllegalStateException.class, () -> SQLStatements.getSql("ds.no.such.statement"));
        Connection conn = Datastore.getConnection();
        try {
            SQLException e = assertThrows(SQLException.class,
                    () -> SQLStatements.prepareStatement(conn, "ds.no.such.statement"));
            assertTrue(e.getMessage().contains("ds.no.such.statement"));
        } finally {
            Datastore.releaseConnection(conn);
        }
    }
}
