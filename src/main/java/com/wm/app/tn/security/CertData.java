/*
 * Holds one certificate entry (ids, usage, keystore aliases, chain and private key bytes, display
 * names, priority) and moves it in and out of IData under matching key names. It is filled in one
 * of three ways: directly with keying material, by keystore aliases (the constructor then loads
 * key and chain bytes through CertUtil and records any failure in the error field instead of
 * throwing), or through setIData. Each setter path runs usage through setCertificateUsage, which
 * rejects anything other than sign, decrypt, ssl, or twowayssl in cloud mode. Certificates, the
 * private key, the expiration date and the subject are decoded from the stored bytes on each call
 * rather than cached.
 */
package com.wm.app.tn.security;

import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.manage.ServerManager;
import com.wm.app.tn.util.I18NUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.security.Util;
import com.wm.util.coder.IDataCodable;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;

/**
   Describes a certificate entry: its ids, usage, keystore aliases
   and keying material.

   Data fields of this class are filled-up from the parameter-derived
   IData object passed to setIData().
   */
public class CertData implements IDataCodable {

	private String certId;
	private String ownerId;
	private String partnerId;
	private String usage;

	private String keyStoreAliasName; // name corresponds to keystore alias
	private String keyAliasName; // alias relates alternate names for private key entries in a key store

	/**
	 * Each entry is one encoded certificate that CertUtil.bytesToCertificate decodes; entry 0 is
	 * treated as the node certificate by getNodeCert, getSubjectName and displayExpDate.
	 */
	private byte[][] chainBytes;
	private byte[] keyBytes;

	private String ownerDisplayName;
	private String partnerDisplayName;
	private int priority;

	/**
	 * getIData does not write this field, so an IData round trip loses it.
	 */
	private Throwable error; // set if error reading CertData from local keystore

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}


	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}


	/**
	 * Leaves usage null, so the object bypasses the usage check until setIData or
	 * setCertificateUsage is called.
	 */
	public CertData ()
	{
		certId = null;
		ownerId = null;
		partnerId = null;
		usage = null;
		keyStoreAliasName = null;
		keyAliasName = null;
		chainBytes = null;
		keyBytes = null;
		ownerDisplayName = null;
		partnerDisplayName = null;
		priority = 0;
		error = null;
	}
	

	/**
       This constructor takes actual keying material and sets
       the appropriate data fields.
    */
	public CertData(
					String certID,
					String ownerID,
					String partnerID,
					String usage,
					byte[][] chain,
					byte[] key
					) throws EXMLException {
		// Same as the priority constructor with priority 0.
		this(certID, ownerID, partnerID, usage,
			 chain, key, 0);

	}

	/**
       This constructor takes actual keying material and sets
       the appropriate data fields, with priority field set.
    */
	public CertData(
					String certID,
					String ownerID,
					String partnerID,
					String usage,
					byte[][] chain,
					byte[] key,
					int priority
					) throws EXMLException {
	

		setCertificateID(certID);
		setOwnerID(ownerID);
		setPartnerID(partnerID);
		// Usage is checked before chain and key are stored, so an invalid usage aborts
		// construction with an EXMLException and no object is returned.
		setCertificateUsage(usage);
		setCertificateChain(chain);
		setPrivateKey(key);
		setPriority(priority);
		setError(null);
	}

	public CertData(
					String certID,
					String ownerID,
					String partnerID,
					String usage,
					String keyStoreAliasName,
					String keyAliasName
					) throws EXMLException {
		this (	certID, ownerID, partnerID,
			   usage, keyStoreAliasName, keyAliasName, 0);
	}

	/**
	   This constructor takes alias names of certs/keys to retrieve materials
	*/
	public CertData(
					String certID,
					String ownerID,
					String partnerID,
					String usage,
					String keyStoreAliasName,
					String keyAliasName,
					int priority
					) throws EXMLException {
	

		setCertificateID(certID);
		setOwnerID(ownerID);
		setPartnerID(partnerID);
		setCertificateUsage(usage);
		setKeyStoreAliasName(keyStoreAliasName);
		setKeyAliasName(keyAliasName);
		setPriority(priority);
		setError(null);

		// get other parameters from the keystore
		IData certData = null;
		// Catching Throwable lets construction finish even when the keystore lookup fails; key and
		// chain bytes then stay null and callers must check getError to tell a failed load from an
		// entry without material.
		try {
			certData = CertUtil.getCertificateDataFromKeystore(keyStoreAliasName, keyAliasName);
		} catch (Throwable t) {
			setError(t);
		}
		if (certData!=null) {
			IDataCursor certDataCur = null;
			try {
				certDataCur =  certData.getCursor();
				// Only keys present in the returned IData overwrite the fields; a missing entry
				// leaves that field null.
				if (certDataCur.first("keyBytes")) {
					setPrivateKey((byte[])certDataCur.getValue());
				}
				if (certDataCur.first("chainBytes")) {
					setCertificateChain((byte[][])certDataCur.getValue());
				}
			} finally {
				// The finally block releases the cursor even if a cast above throws
				// ClassCastException.
				if (certDataCur != null) certDataCur.destroy();
			}
		}
	}


	// IDataCodable implementation of methods-------------------------------------
	public synchronized IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();

		cur.insertAfter("certId",certId);
		cur.insertAfter("ownerId",ownerId);
		cur.insertAfter("partnerId",partnerId);
		cur.insertAfter("usage",usage);
		cur.insertAfter("keyStoreAliasName", keyStoreAliasName);
		cur.insertAfter("keyAliasName",keyAliasName);
		cur.insertAfter("chainBytes",chainBytes);
		cur.insertAfter("keyBytes",keyBytes);
		cur.insertAfter("ownerDisplayName", ownerDisplayName);
		cur.insertAfter("partnerDisplayName", partnerDisplayName);
		// The int is stored as an Integer, which is the type setIData casts back at its read of
		// "priority".
		cur.insertAfter("priority", priority);


		cur.destroy();

		return data;
	}

	public synchronized void setIData(IData data) {
		if (data == null) {
			// A null argument logs a warning and leaves every field unchanged.
			SystemLog2.logWarning(6,1035);
			return;
		}
		IDataCursor cur = data.getCursor();

		// Service inputs
		String certId = null;
		String ownerId = null;
		String partnerId = null;
		String usage = null;
		String keyStoreAliasName = null;
		String keyAliasName = null;
		String ownerDisplayName = null;
		String partnerDisplayName = null;
		int priority = 0;

		byte[][] chainBytes = null;
		byte[] keyBytes = null;

		if (cur.first("certId")) certId = (String)cur.getValue();
		if (cur.first("ownerId")) ownerId = (String)cur.getValue();
		if (cur.first("partnerId")) partnerId = (String)cur.getValue();
		if (cur.first("usage")) usage = (String)cur.getValue();
		if (cur.first("keyStoreAliasName")) keyStoreAliasName = (String)cur.getValue();
		if (cur.first("keyAliasName")) keyAliasName = (String)cur.getValue();

		if (cur.first("chainBytes")) chainBytes = (byte[][])cur.getValue();
		if (cur.first("keyBytes")) keyBytes = (byte[])cur.getValue();

		if (cur.first("ownerDisplayName")) ownerDisplayName = (String)cur.getValue();
		if (cur.first("partnerDisplayName")) partnerDisplayName = (String)cur.getValue();
		// A missing "priority" yields 0; a value that is not an Integer throws ClassCastException,
		// which the catch below does not handle.
		if (cur.first("priority")) priority = ((Integer)cur.getValue()).intValue();

		cur.destroy();

		// Setters run in order and only setCertificateUsage can throw, so a null or invalid usage
		// leaves certId, ownerId and partnerId updated while the alias names, chain, key, display
		// names and priority keep their previous values.
		try {
			setCertificateID(certId);
			setOwnerID(ownerId);
			setPartnerID(partnerId);
			setCertificateUsage(usage);
			setKeyStoreAliasName(keyStoreAliasName);
			setKeyAliasName(keyAliasName);
			setCertificateChain(chainBytes);
			setPrivateKey(keyBytes);
			setOwnerDisplayName(ownerDisplayName);
			setPriority(priority);
			setPartnerDisplayName(partnerDisplayName);
		} catch (EXMLException ee) {
			SystemLog2.logInfo(6,1036);
			SystemLog2.logInfo(ee);
		}
	}

	// End of IDataCodable implementation of methods------------------------------------------

	public String getCertificateID() {
		return certId;
	}

	public String getOwnerID() {
		return ownerId;
	}
	/**
	 * Returns the same field as getCertificateUsage.
	 */
	public String getUsage() {
		return usage;
	}

	public String getPartnerID() {
		return partnerId;
	}

	public String getCertificateUsage() {
		return usage;
	}

	public String getKeyStoreAliasName() {
		return keyStoreAliasName;
	}

	public String getKeyAliasName() {
		return keyAliasName;
	}

	public byte[][] getCertChainBytes() {
		return chainBytes;
	}

	public X509Certificate[] getCertificateChain() throws EXMLException {
		return CertUtil.bytesToCertificateChain(chainBytes);
	}

	public X509Certificate getNodeCert() throws EXMLException {
		// Requires chainBytes to be non-null with at least one entry; otherwise the array access
		// throws before CertUtil is called.
		return CertUtil.bytesToCertificate(chainBytes[0]);
	}



	/*
	 * Subject name and expiration date are read from the "chainBytes" array.
	 * The expiration date is the earliest one in the chain.
	 */

	public String getExpirationDate() throws EXMLException {

		// Returns the soonest notAfter across the whole chain: for a node certificate expiring in
		// 2 years under a CA expiring in 1 year, the CA's date is returned. Entries that decode to
		// null are skipped, and if none decode the result is null.
		if ((chainBytes == null)|| (chainBytes.length == 0)) {
			return null;
		}
		X509Certificate cert = null;
		Timestamp earliestTime = null;
		Timestamp time = null;

		try {
			for (int lv = 0; lv < chainBytes.length; lv++) {
				cert = CertUtil.bytesToCertificate(chainBytes[lv]);
				if (cert != null){
					time = new Timestamp (cert.getNotAfter().getTime());
					if(earliestTime == null){
						earliestTime = time;
					} else {
						if(earliestTime.after(time)){
							earliestTime = time;
						}
					}
				}
			}
		}catch (EXMLException e) {
			// Keeps the original exception and prefixes it with a formatted client message.
			throw e.prependInfo(SystemLog2.clientFormat(6, 1037));
		}

		if(earliestTime != null){
			// Timestamp.toString renders the instant in JDBC escape form, yyyy-mm-dd
			// hh:mm:ss.fffffffff, in the JVM's default time zone.
			return earliestTime.toString();
		}else{
			return null;
		}
	}

	public PrivateKey getPrivateKey() throws EXMLException {
		
		if (keyBytes==null) {
			return null;
		}
		PrivateKey key = null;

		try {
			// The bytes are always decoded as an RSA private key; an InvalidKeyException is
			// rewrapped as an EXMLException with its cause kept.
			key = Util.loadRSAPrivateKey(keyBytes);
		} catch (InvalidKeyException ike) {
			throw new EXMLException(SystemLog2.clientFormat(6, 1038),ike);
		}
		return key;
	}


	public byte[] getPrivateKeyBytes() {
		return keyBytes;
	}

	public String getSubjectName() throws EXMLException {
		// Decodes the node certificate twice, once for the null check and once for the name; it
		// inherits getNodeCert's requirement of a non-empty chain.
		if ( getNodeCert() == null ) {
			return null;
		}
		return getNodeCert().getSubjectDN().getName();
	}

	public IData getCertIData() {
		IData data = IDataFactory.create();
		IDataCursor cur = data.getCursor();

		cur.insertAfter("chainBytes",chainBytes);
		cur.insertAfter("keyBytes",keyBytes);
		cur.destroy();

		return data;
	}

	public String getOwnerDisplayName() {
		return ownerDisplayName;
	}

	public String getParnterDisplayName() {
		return partnerDisplayName;
	}

	public void setCertificateID(String s) {
		certId = s;
	}
	public void setOwnerID(String s) {
		ownerId = s;
	}
	public void setPartnerID(String s) {
		partnerId = s;
	}
	/**
	 * Null and empty strings fail with the same message code as unknown values, with the rejected
	 * value passed as the message argument.
	 */
	public void setCertificateUsage(String s) throws EXMLException {
		// the usage MUST BE defined
		if (s == null || "".equals(s)) {
			throw new EXMLException(SystemLog2.clientFormat(6,1039,s),null);
		}

		// usage must be sign | decrypt | ssl, or twowayssl in cloud mode
		if ("sign".equals(s) || "decrypt".equals(s) || "ssl".equals(s) || isValid2WaySSLUsage(s)) {
			usage = s;
		} else {
			throw new EXMLException(SystemLog2.clientFormat(6,1039,s),null);
		}

	}

	/** verifies if the usage "twowayssl" is valid or not
	 * @param s usage
	 * @return result boolean - true if valid, false otherwise.
	 */
	private static boolean isValid2WaySSLUsage(String s) {
		// Accepts "twowayssl" only when the server reports cloud mode; outside cloud mode it is
		// rejected like any unknown usage.
		if (ServerManager.isCloudMode() && "twowayssl".equals(s)) {
			return true;
		} else {
			return false;
		}
		
	}
	/*
	 * This method sets the keyStoreAliasName.
	 */

	public void setKeyStoreAliasName(String keyStoreAliasName) {
		this.keyStoreAliasName = keyStoreAliasName;
	}

	/*
	 * This method sets the keyAliasName.
	 */
	public void setKeyAliasName(String keyAliasName) {
		this.keyAliasName = keyAliasName;
	}

	public void setCertificateChain(byte[][] bytes) {
		chainBytes = bytes;
	}

	public void setPrivateKey(byte[] bytes) {
		keyBytes = bytes;
	}

	public void setOwnerDisplayName(String s) {
		ownerDisplayName = s;
	}

	public void setPartnerDisplayName(String s) {
		partnerDisplayName = s;
	}

	public String toString() {
	
		// Labels and values alternate so I18NUtil.concat can join them in order; null fields, such
		// as an unreadable subject or expiration, are handed to concat as they are.
		String[] arr = {
			"\n---( CertData )---\n",
			"CertID                 ",certId, "\n",
			"Owner                  ",ownerId, "\n",
			"Partner                ",partnerId, "\n",
			"Usage                  ",usage, "\n",
			"keyStoreAliasName           ",keyStoreAliasName, "\n",
			"keyAliasName           ",keyAliasName, "\n",
			"chain length           ",displayChainLength(), "\n",
			"Cert subject           ", displayNodeCert(), "\n",
			"expirationDate         ",displayExpDate(), "\n",
			"privateKey             ",displayKey(), "\n",
			"ownerDisplayName       ",ownerDisplayName, "\n",
			"partnerDisplayName     ",partnerDisplayName};

		return I18NUtil.concat(arr);
	}

	public String displayKey() {
		if (keyBytes != null) {
			return "Defined";
		} 
		return "Not Defined";
	}

	/**
	 * Counts chain entries without decoding them, so a corrupt chain still reports its length.
	 */
	public String displayChainLength() {
		if (chainBytes == null) {
			return "0";
		} 
		return chainBytes.length + "";
	}


	private String displayExpDate() {
		// Unlike getExpirationDate, this reads only the node certificate's notAfter and formats it
		// for display; a decoding failure prints the stack trace and returns null.
		if (chainBytes == null || chainBytes.length == 0 || chainBytes[0] == null) {
			return null;
		}
		String s = null;
					
		try {
			s = I18NUtil.formatDate(getNodeCert().getNotAfter());
		} catch (EXMLException e) {
			e.printStackTrace();
		}	
		return s;
	}

	public String displayNodeCert() {
		String s = null;
		try {
			// Guards the empty chain that getSubjectName would not handle; decoding errors print a
			// stack trace and yield null, so toString never throws on bad bytes.
			if (chainBytes == null || chainBytes.length == 0) {
				s = null;
			} else {
				s = getSubjectName();
			}
		} catch (EXMLException e) {
			e.printStackTrace();
		}
		return s;
	}

}
