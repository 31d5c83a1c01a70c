/*
 * Holds signing settings: a certificate chain, a private key or key alias, and a hash algorithm.
 * setValues fills these from an IData through the individual setters. It then requires a chain and
 * either a key or an alias, and defaults the hash algorithm to SHA-256. The chain and key setters
 * accept either ready objects or raw encoded bytes.
 */
package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.security.Util;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

class KeyInfo {
	
	public KeyInfo() {
		
	}
	
	/* ----------------------- Configuration Information ---------------------- */
	
	/**
	 * Certificate Chain
	 */
	protected X509Certificate[] chain = null;
	
	public X509Certificate[] getCertificateChain() {
		return chain;
	}
	
	/**
	 * A null or empty array leaves the current chain unchanged, and an X509Certificate[] is used
	 * as is. An array whose first element is byte[] is parsed element by element. A later
	 * non-byte[] element is reported with its index via code 3308, and any other array is reported
	 * via code 3307.
	 */
	public void setCertificateChain(Object[] c) throws ServiceException, CertificateException{
		
		if(c == null || c.length == 0) return;
		else if(c instanceof X509Certificate[]) chain = (X509Certificate[])c;
		else if(c[0] instanceof byte[]) {
			chain = new iaik.x509.X509Certificate[c.length];
			for(int i = 0; i < c.length; i++) {
				if(c[i] instanceof byte[])	{
					X509Certificate cert = new iaik.x509.X509Certificate((byte[])c[i]);
					chain[i] = cert;
				}
				else	{
					String[] args = {String.valueOf(i)};
					MimeDataUtil.throwException(1, "3308", args);
				}
			}
		}
		else 
			MimeDataUtil.throwException(1, "3307");
		
	}
	
	/**
	 * Primary Signing Key
	 */
	protected PrivateKey key = null;
	
	public PrivateKey getSigningKey() {
		return this.key;
	}
	
	public PrivateKey getKey() { return this.key; }
	
	/**
	 * A null or unrecognised object leaves the current key unchanged.
	 */
	public void setKey(Object obj) throws InvalidKeyException {
		
		if(obj == null){ /** no key given - nothing to load */ }
		else if(obj instanceof PrivateKey) key = (PrivateKey)obj;
		else if(obj instanceof byte[]) {
			//Assume RSA
			key = Util.loadRSAPrivateKey((byte[])obj);
		}
	}
	
	/**
	 * Primary Signing Key Alias
	 */
	protected String keyAlias = null;
	public String getKeyAlias() {
		return keyAlias;
	}
	
	public void setKeyAlias(String s) {
		keyAlias = s;
	}
	
	protected String hashAlg = null;
	
	public String getHashAlgorithm() {
		return hashAlg;
	}
	
	public void setHashAlgorithm(String alg) {
		hashAlg = alg;
	}
	
	protected boolean usesProfile = false;
	
	public boolean doesUseProfile()	{
		return usesProfile;
	}
	
	protected boolean sync = false;
	
	public boolean performSync() {
		return sync;
	}
	
	public Object getSyncObject() {
		return null;
	}
	
	public void setValues(IData v) throws CertificateException, ServiceException, InvalidKeyException {
		
		IDataCursor cur = v.getCursor();
		try {
			if (cur.first("certChain")) setCertificateChain((Object[]) cur.getValue());
			
			// A supplied key takes precedence: keyAlias is read only when the IData has no "key"
			// entry.
			if(cur.first("key")) setKey(cur.getValue());
			else if (cur.first("keyAlias"))setKeyAlias((String) cur.getValue());
			
			if (cur.first("hashAlgorithm")) setHashAlgorithm((String) cur.getValue());
		} finally  {
			// The cursor is destroyed even when a setter throws.
			cur.destroy();
		}
		
		// These checks run on the accumulated fields after the cursor is released, so a chain or
		// key set earlier through the setters also satisfies them.
		if(chain == null) MimeDataUtil.throwException(1, "3323");
		if(key == null && keyAlias == null) MimeDataUtil.throwException(1, "3324");
		
		if(hashAlg == null) hashAlg = "SHA-256";
	}
	
}
