package com.wm.app.tn.security;

import com.wm.app.tn.db.Counter;
import com.wm.app.tn.db.Datastore;
import com.wm.app.tn.db.SQLStatements;
import com.wm.app.tn.db.SQLWrappers;
import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.security.KeyStoreManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Certificate helpers: decoding certificates and chains, reading key material from the server's
 * keystores, and storing a partner's certificate data. A stored entry is a PartnerCertificate row
 * that holds the binary form of CertData.getIData(), found again by owner, partner and usage.
 */
public class CertUtil {

	/**
	 * The X.509 certificate encoded in the bytes (DER or PEM); null for null bytes.
	 */
	public static X509Certificate bytesToCertificate(byte[] certBytes) throws EXMLException {
		if (certBytes == null)
			return null;
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certBytes));
		} catch (CertificateException e) {
			throw new EXMLException(e.getLocalizedMessage(), e);
		}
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
		try {
			KeyStore ks = KeyStoreManager.getKeyStore(keyStoreAlias);
			Key key = ks.getKey(keyAlias, KeyStoreManager.getKeyPassword(keyStoreAlias, keyAlias));
			Certificate[] chain = ks.getCertificateChain(keyAlias);
			if (key == null || chain == null)
				throw new EXMLException(keyStoreAlias + ": " + keyAlias, null);
			byte[][] chainBytes = new byte[chain.length][];
			for (int i = 0; i < chain.length; i++)
				chainBytes[i] = chain[i].getEncoded();
			IData data = IDataFactory.create();
			IDataCursor cur = data.getCursor();
			cur.insertAfter("keyBytes", key.getEncoded());
			cur.insertAfter("chainBytes", chainBytes);
			cur.destroy();
			return data;
		} catch (GeneralSecurityException e) {
			throw new EXMLException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Stores the certificate data of a partner, as exported per certificate usage: the values of
	 * securityData are tables whose CertData values are stored, all or none.
	 *
	 * @param deleteFirst true to remove the partner's stored entries first
	 * @param fromImport true to store each entry under partnerID, the partner it is imported for
	 * @param force true to replace an entry of the same owner, partner and usage; else it is kept
	 */
	public static void setCertDataForPartner(Hashtable securityData, String partnerID, boolean deleteFirst,
			boolean fromImport, boolean force) throws EXMLException {
		Connection conn = null;
		try {
			conn = Datastore.getConnection();
			conn.setAutoCommit(false);
			if (deleteFirst)
				execute(conn, "cert.delete.partner", null, new Object[] { partnerID });
			for (Enumeration e = securityData.elements(); e.hasMoreElements();) {
				Object table = e.nextElement();
				if (!(table instanceof Hashtable))
					continue;
				for (Enumeration c = ((Hashtable) table).elements(); c.hasMoreElements();) {
					Object value = c.nextElement();
					if (value instanceof CertData)
						storeCertData(conn, (CertData) value, fromImport ? partnerID : null, force);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			SQLWrappers.rollback(conn);
			conn = Datastore.handleSQLException(conn, e);
			throw new EXMLException(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			SQLWrappers.rollback(conn);
			throw new EXMLException(e.getLocalizedMessage(), e);
		} finally {
			if (conn != null) {
				SQLWrappers.setAutoCommit(conn, true);
				Datastore.releaseConnection(conn);
			}
		}
	}

	private static void storeCertData(Connection conn, CertData cd, String partnerID, boolean force)
			throws SQLException, IOException {
		if (partnerID != null)
			cd.setPartnerID(partnerID);
		String[] same = new String[1];
		execute(conn, "cert.select.same", same,
				new Object[] { cd.getOwnerID(), cd.getPartnerID(), cd.getCertificateUsage() });
		byte[] data = IDataCodingUtil.binEncode(cd.getIData());
		if (same[0] == null) {
			String certID = cd.getCertificateID() == null ? Counter.next() : cd.getCertificateID();
			execute(conn, "cert.insert", null, new Object[] { certID, cd.getOwnerID(), cd.getPartnerID(),
					cd.getCertificateUsage(), Integer.valueOf(cd.getPriority()), data });
		} else if (force) {
			execute(conn, "cert.update", null, new Object[] { Integer.valueOf(cd.getPriority()), data, same[0] });
		}
	}

	/**
	 * Runs the statement with the values bound in order; with result, a query whose first column of
	 * the first row, if any, is put into result[0].
	 */
	private static void execute(Connection conn, String key, String[] result, Object[] values) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet set = null;
		try {
			stmt = SQLStatements.prepareStatement(conn, key);
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			if (result == null) {
				stmt.executeUpdate();
			} else {
				set = stmt.executeQuery();
				if (set.next())
					result[0] = set.getString(1);
			}
		} finally {
			SQLWrappers.close(set);
			SQLStatements.releaseStatement(stmt);
		}
	}
}
