/*
 * Checks that KeyInfo.setValues builds MIME signing information from a certificate record holding
 * "certChain" and "key" bytes. The first certificate of the chain must be the node certificate,
 * the signing key must equal the record's private key, and the hash algorithm must come out as
 * SHA-256. A record without a key must be rejected with a ServiceException. The keystore setup and
 * cleanup are reused from CertDataTest.
 */
package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.security.CertData;
import com.wm.app.tn.security.CertDataTest;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The MIME signing key info built from a partner's certificate record (chain and key bytes).
 */
class KeyInfoTest {

    @BeforeAll
    static void keystore() throws Exception {
        CertDataTest.keystore();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        CertDataTest.cleanUp();
    }

    @Test
    void signingKeyInfoFromCertificateRecord() throws Exception {
        CertData cd = CertDataTest.signer("owner", "partner");
        IData v = IDataFactory.create();
        ValuesEmulator.put(v, "certChain", cd.getCertChainBytes());
        ValuesEmulator.put(v, "key", cd.getPrivateKeyBytes());
        KeyInfo info = new KeyInfo();
        info.setValues(v);
        assertEquals(cd.getNodeCert(), info.getCertificateChain()[0]);
        assertEquals(cd.getPrivateKey(), info.getSigningKey());
        // The record names no hash algorithm, so this is the value KeyInfo ends up with on its
        // own.
        assertEquals("SHA-256", info.getHashAlgorithm());

        // neither a key nor a key alias
        IData noKey = IDataFactory.create();
        ValuesEmulator.put(noKey, "certChain", cd.getCertChainBytes());
        assertThrows(ServiceException.class, () -> new KeyInfo().setValues(noKey));
    }
}
