package by.peltelin.crypto.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.Extension;
import sun.security.x509.SerialNumber;

/**
 * An X.509 attribute certificate (RFC 5755).
 */
public interface X509AttributeCertificate {

    SerialNumber getSerialNumber();

    Holder getHolder();

    AttrCertIssuer getIssuer();

    Date getNotBefore();

    Date getNotAfter();

    /**
     * Checks that the attribute certificate is valid now.
     */
    void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException;

    /**
     * Checks that the attribute certificate is valid at the given date.
     */
    void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException;

    /**
     * Returns the attribute with the given OID as its DER value (SEQUENCE { type, SET OF values }), or null.
     */
    Object getAttibute(String oid) throws IOException;

    /**
     * Returns the extension with the given OID, or null.
     */
    Extension getExtension(ObjectIdentifier oid);

    byte[] getEncoded();

    /**
     * Verifies that this attribute certificate was signed with the private key matching the given public key.
     */
    void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException;
}
