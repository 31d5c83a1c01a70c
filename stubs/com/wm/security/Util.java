// Stand-in for the integration server's security Util (com.wm.security): loading of RSA private keys.
package com.wm.security;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class Util {
    /** AlgorithmIdentifier of rsaEncryption: SEQUENCE { OID 1.2.840.113549.1.1.1, NULL }. */
    private static final byte[] RSA_ALGORITHM_ID = {
        0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00
    };

    /** Reads an RSA private key from PKCS#8 or PKCS#1 DER bytes. */
    public static PrivateKey loadRSAPrivateKey(byte[] der) throws InvalidKeyException {
        if (der == null || der.length == 0) {
            throw new InvalidKeyException("No key bytes");
        }
        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance("RSA");
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("RSA is not available: " + e.getMessage());
        }
        try {
            return kf.generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (GeneralSecurityException pkcs8) {
            try {
                return kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs1ToPkcs8(der)));
            } catch (GeneralSecurityException pkcs1) {
                InvalidKeyException e = new InvalidKeyException("Not an RSA private key in PKCS#8 or PKCS#1 DER");
                e.initCause(pkcs1);
                throw e;
            }
        }
    }

    /** PrivateKeyInfo ::= SEQUENCE { INTEGER 0, AlgorithmIdentifier, OCTET STRING pkcs1 }. */
    private static byte[] pkcs1ToPkcs8(byte[] pkcs1) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x02);
        body.write(0x01);
        body.write(0x00);
        body.write(RSA_ALGORITHM_ID, 0, RSA_ALGORITHM_ID.length);
        body.write(0x04);
        writeLength(body, pkcs1.length);
        body.write(pkcs1, 0, pkcs1.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        writeLength(out, body.size());
        byte[] b = body.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /** DER length: short form below 128, else 0x80 + count of length bytes, big-endian. */
    private static void writeLength(ByteArrayOutputStream out, int len) {
        if (len < 0x80) {
            out.write(len);
            return;
        }
        int n = 0;
        for (int v = len; v > 0; v >>>= 8) {
            n++;
        }
        out.write(0x80 | n);
        for (int i = n - 1; i >= 0; i--) {
            out.write((len >>> (8 * i)) & 0xff);
        }
    }
}
