// Stand-in for the IAIK toolkit's X509Certificate: a certificate parsed from its DER bytes.
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Set;

/** Parsed by the JDK's X.509 CertificateFactory; every method answers from that certificate. */
public class X509Certificate extends java.security.cert.X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] encoded) throws CertificateException {
        // Parsing goes through the JDK's own X.509 CertificateFactory, so this stub accepts the
        // inputs and throws the CertificateException messages of the platform's provider, not
        // those of the IAIK toolkit's own parser; every other method then answers from that JDK
        // certificate.
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    public void checkValidity() throws java.security.cert.CertificateExpiredException,
            java.security.cert.CertificateNotYetValidException {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws java.security.cert.CertificateExpiredException,
            java.security.cert.CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Principal getIssuerDN() {
        return cert.getIssuerDN();
    }

    public Principal getSubjectDN() {
        return cert.getSubjectDN();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    public byte[] getEncoded() throws java.security.cert.CertificateEncodingException {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public String toString() {
        return cert.toString();
    }
}
