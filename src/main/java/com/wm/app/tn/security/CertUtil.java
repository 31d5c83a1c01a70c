package com.wm.app.tn.security;

import com.wm.app.tn.err.EXMLException;
import com.wm.data.IData;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * Certificate helpers: decoding certificates and chains, reading key material from the server's
 * keystores, and storing a partner's certificate data.
 */
public class CertUtil {

	/**
	 * The X.509 certificate encoded in the bytes (DER or PEM); null for null bytes.
	 */
	public static X509Certificate bytesToCertificate(byte[] certBytes) throws EXMLException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * The certificates of the chain, in order; null for a null chain.
	 */
	public static X509Certificate[] bytesToCertificateChain(byte[][] chainBytes) throws EXMLException {
		if (chainBytes == null)
			return null;
		X509Certificate[] chain = new X509Certificate[chainBytes.length];
		for (int i = 0; i < chainBytes.length; i++)
			chain[i] = bytesToCertificate(chainBytes[i]);
		return chain;
	}

	/**
	 * The chain made of the certificate followed by its CA chain; null without a certificate.
	 */
	public static byte[][] buildChainBytes(byte[] certBytes, byte[][] caChainBytes) throws EXMLException {
		if (certBytes == null)
			return null;
		int caLength = caChainBytes == null ? 0 : caChainBytes.length;
		byte[][] chain = new byte[caLength + 1][];
		chain[0] = certBytes;
		for (int i = 0; i < caLength; i++)
			chain[i + 1] = caChainBytes[i];
		return chain;
	}

	/**
	 * The key material of a key entry in a keystore of the server: "keyBytes" (byte[], the private
	 * key) and "chainBytes" (byte[][], the certificate chain).
	 */
	public static IData getCertificateDataFromKeystore(String keyStoreAlias, String keyAlias) throws EXMLException {
		throw new UnsupportedOperationException("gap: 5");
	}

	/**
	 * Stores the certificate data of a partner, as exported per certificate usage.
	 */
	public static void setCertDataForPartner(Hashtable securityData, String partnerID, boolean deleteFirst,
			boolean fromImport, boolean force) throws EXMLException {
		throw new UnsupportedOperationException("gap: 5");
	}
}
