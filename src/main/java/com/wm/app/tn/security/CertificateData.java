package com.wm.app.tn.security;

import com.wm.app.tn.err.EXMLException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.security.cert.X509Certificate;

/**
 * The CertificateData class stores the information to represent a
 * 'certificate': the private key bytes, the certificate bytes and
 * the bytes of the certificate's signing CA chain.
 */

public class CertificateData implements IDataCodable 
{

    /////////////////
    // DATA MBRS. //
    ///////////////

    // This is the byte representation of the private key of the cert.
    private byte[] privKeyBytes = null;
    
    // This is the byte representation of the cert.
    private byte[] certBytes = null;
    
    // this is the byte representation of the cert's signing cert chain
    private byte[][] cacertBytes = null;

    /*
     * Creates and returns a CertificateData object.
     */
    public CertificateData create() {
        // Instance method that returns a new empty object. Nothing is copied from this one.
        return new CertificateData();
    }
    
    /**
     * A no-argument constructor is required so IDataCodable can construct the object before
     * setIData.
     */
    public CertificateData() {
	}

	
    ///////////////////////////////////
    // ABSTRACT INTERFACE METHODS. //
    /////////////////////////////////
    
    /**
     * Marshal into IData.
     */
    public synchronized IData getIData () {
    
        // Key names must match those read in setIData. Null arrays are inserted as null values.
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        
        // Add the attribute values - the byte arrays
        cur.insertAfter("privKeyBytes",getPrivateKeyBytes());
    	cur.insertAfter("certBytes",getCertificateBytes());
    	cur.insertAfter("cacertBytes",getCACertificateChainBytes());
    	cur.destroy();
                
        // Return the new data object    
        return data; 
    }
    
    /**
     * Set the attributes.
     */
    public synchronized void setIData ( IData data ) {
          
    	if ( data == null ) {
    			
            SystemLog2.logWarning(6,1001);
    		return;
    	}
    		
    	IDataCursor cur = data.getCursor();
    		
    	// Get the attrs from the cursor.
        byte[] pk = null;
        byte[] ct = null;
        byte[][] cact = null;
        
    	// Keys missing from data leave the local null, which then overwrites the current field.
    	if (cur.first("privKeyBytes")) {
    			
            pk = (  byte[] )cur.getValue();
    	}
    		
    	if ( cur.first("certBytes") ) {
    			
            ct = ( byte[] )cur.getValue();
    	}
    
    	if (cur.first("cacertBytes")) {
    			
            cact = ( byte[][] )cur.getValue();
    	}
        cur.destroy();
    		
        // Set the attrs for this obj.    
    	try {
    			
            setPrivateKeyFromBytes(pk);
    		setCertificateChainFromBytes(ct,cact);
		}
		catch ( EXMLException se ) {

            SystemLog2.logCritical(6,1002);
    		SystemLog2.logInfo( se );
    	}
    }
    		
    // END: ABSTRACT IN. METHODS.
    
    	
	///////////////
    // ACCESSORS //
    ///////////////


    /**
	 * Returns the private key as an array of bytes.
     */
    public byte[] getPrivateKeyBytes() {

		return privKeyBytes;
	}

	/**
	 * @return Certificate of this object.
	 * @throws EXMLException
	 */
	public X509Certificate getCertificate() throws EXMLException {
		
        return CertUtil.bytesToCertificate(certBytes);
	}
	
	/**
	 * @return Bytes representing the Certificate.
	 */
	public byte[] getCertificateBytes() {
		
        return certBytes;
	}
	
    /**
	 * @return Bytes representing the Cert Authority Cert Chain.
	 */
	public byte[][] getCACertificateChainBytes() {
		
        return cacertBytes;
	}
	
    /**
     * Builds the chain from the certificate and its CA chain.
	 */
	public byte[][] getCertChainBytes() throws EXMLException {

        // Combines the certificate with its CA chain.
        return CertUtil.buildChainBytes(certBytes,cacertBytes);
	}

	
    ///////////////
    // MUTATORS //
    /////////////

	
	/**
		 * This sets the private key of this object.
		 */
		public void setPrivateKeyFromBytes(byte[] keyBytes) {
			privKeyBytes = keyBytes;
		}

	/**
	 * This sets the certificate and CA certificate chain bytes of this object.
	 */
	public void setCertificateChainFromBytes(byte[] certBytes, byte[][] cacertBytes) throws EXMLException {
		// No validation is done, and the arrays are stored by reference.
		this.certBytes = certBytes;
		this.cacertBytes = cacertBytes;
	}


}
