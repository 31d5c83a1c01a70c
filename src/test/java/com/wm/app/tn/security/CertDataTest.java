/*
 * Tests certificate records built from a PKCS12 keystore. keytool generates the keystore once
 * before the tests, and keystores.properties registers it under a per-run alias. signer builds a
 * signing record from that alias. The tests check that the loaded subject and key survive a binary
 * encode/decode round trip, and that bad entries, bytes and usages are recorded or refused. They
 * also check that toString copes with no node certificate, and that setCertDataForPartner writes,
 * keeps, updates or drops PartnerCertificate rows according to its flags. The registry file exists
 * only between the BeforeAll and AfterAll hooks.
 */
package com.wm.app.tn.security;

import com.wm.app.tn.TestHome;
import com.wm.app.tn.db.Counter;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.util.IDataCodingUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import static com.wm.app.tn.TestHome.query;
import static org.junit.jupiter.api.Assertions.*;

/** Certificate records loaded from a keystore alias (a keytool-made PKCS12 file of this run), coded and stored. */
public class CertDataTest {
    /**
     * Eight characters cut from one counter value (offsets 11 to 18) make both the alias and the
     * certificate's common name unique to this run, so the subject assertion can only match this
     * keystore.
     */
    static final String RUN = Counter.next().substring(11, 19), ALIAS = "certtest" + RUN;
    /**
     * Written by keystore and deleted by cleanUp, so it holds this run's alias only while the
     * tests run.
     */
    private static final File KEYSTORES = new File(new File(TestHome.HOME, "config"), "keystores.properties");

    @BeforeAll
    public static void keystore() throws Exception {
        TestHome.start();
        File ks = new File(Files.createTempDirectory("certtest").toFile(), "partner.p12");
        // Runs the JDK's own keytool to create one RSA key pair under the entry "signer" in a
        // fresh PKCS12 file; any exit code other than 0 fails the whole class before a test runs.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "signer",
                "-keyalg", "RSA", "-dname", "CN=Signer " + RUN, "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "changeit").start().waitFor());
        try (FileOutputStream out = new FileOutputStream(KEYSTORES)) {
            // Two properties per alias, the file and its password; backslashes become forward
            // slashes because a backslash is an escape character in properties files and would
            // mangle a Windows path.
            out.write((ALIAS + ".file=" + ks.getAbsolutePath().replace("\\", "/") + "\n" + ALIAS + ".password=changeit\n").getBytes());
        }
    }

    @AfterAll
    public static void cleanUp() {
        // Removes the registry so later classes do not see this alias; the temporary keystore file
        // is left in place.
        KEYSTORES.delete();
    }

    /**
     * A fresh certificate ID each call, always the "signer" entry with usage sign; building the
     * record loads the entry, which is why it can throw EXMLException.
     */
    public static CertData signer(String owner, String partner) throws EXMLException {
        return new CertData(Counter.next(), owner, partner, "sign", ALIAS, "signer");
    }

    @Test
    void keyMaterialIsLoadedCodedAndDecoded() throws Exception {
        CertData cd = signer(Counter.next(), Counter.next());
        assertEquals("CN=Signer " + RUN, cd.getSubjectName());
        assertEquals("RSA", cd.getPrivateKey().getAlgorithm());
        CertData copy = new CertData();
        // Equal node certificate and private key after the binary encode/decode round trip show
        // both are carried in the IData form.
        copy.setIData(IDataCodingUtil.binDecode(IDataCodingUtil.binEncode(cd.getIData())));
        assertEquals(cd.getNodeCert(), copy.getNodeCert());
        assertEquals(cd.getPrivateKey(), copy.getPrivateKey());

        // an unknown key entry is kept as the error; bad bytes and usages are refused
        CertData missing = new CertData(null, null, null, "ssl", ALIAS, "nobody");
        // An entry name the keystore lacks does not throw; the failure is kept on the record,
        // which then has no chain bytes.
        assertNotNull(missing.getError());
        assertNull(missing.getCertChainBytes());
        assertThrows(EXMLException.class, () -> CertUtil.bytesToCertificate(new byte[] { 1, 2, 3 }));
        // An empty chain is refused for twowayssl, while recordWithoutANodeCertificateShowsNone
        // accepts the same empty chain for sign.
        assertThrows(EXMLException.class, () -> new CertData(null, null, null, "twowayssl", new byte[0][], null));
    }

    @Test
    void recordWithoutANodeCertificateShowsNone() throws Exception {
        // Both an empty chain and a one-slot chain whose element is null count as having no node
        // certificate.
        for (byte[][] chain : new byte[][][] { new byte[0][], new byte[1][] }) {
            String text = new CertData(null, null, null, "sign", chain, null).toString();
            assertTrue(text.contains("Cert subject           null\nexpirationDate         null\n"), text);
        }
    }

    @Test
    void certificatesAreStoredOncePerOwnerPartnerAndUsage() throws Exception {
        String owner = Counter.next(), partner = Counter.next();
        // The record starts with a different partner ID, so the first store shows
        // setCertDataForPartner overwrites it.
        CertData cd = signer(owner, "exported-id");
        // section maps a usage name to a table of records keyed by certificate ID, the shape
        // setCertDataForPartner reads.
        Hashtable<String, Object> sign = new Hashtable<String, Object>(), section = new Hashtable<String, Object>();
        sign.put(cd.getCertificateID(), cd);
        section.put("sign", sign);
        try {
            CertUtil.setCertDataForPartner(section, partner, false, true, false);
            assertEquals(partner, cd.getPartnerID());
            cd.setPriority(5);
            // With the last flag false an existing row is kept, so the stored priority stays 0
            // although the record now says 5.
            CertUtil.setCertDataForPartner(section, partner, false, true, false);
            assertEquals("0", priority(owner));
            // With the last flag true the existing row is updated to the record's priority.
            CertUtil.setCertDataForPartner(section, partner, false, true, true);
            assertEquals("5", priority(owner));
            // An empty section with the first flag true leaves no row for the owner.
            CertUtil.setCertDataForPartner(new Hashtable(), partner, true, true, true);
            assertNull(priority(owner));
        } finally {
            // Rows are found by the fresh owner ID, so cleanup touches only this test's rows.
            query("DELETE FROM PartnerCertificate WHERE OwnerID = ?", owner);
        }
    }

    /** The priority of the owner's stored record, null for none. */
    private static String priority(String owner) throws Exception {
        return query("SELECT Priority FROM PartnerCertificate WHERE OwnerID = ?", owner);
    }
}
