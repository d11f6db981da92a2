package by.peltelin.certstore;

import by.peltelin.crypto.x509.X509AttributeCertificate;

/**
 * A selector of Attribute certificates
 * 
 */
public interface AttrCertSelector extends Cloneable {
    /**
     * Matches attribute certificate.
     * 
     * @param attributeCert
     *            the attribute certificate to be matched
     * @return <code>true</code> if the attribute certificate matches the selection criteria;<code>false</code> otherwise
     */
    boolean match(X509AttributeCertificate attributeCert);

    /**
     * Clones this selector object.
     * 
     * @return the clone of this selector object.
     */
    Object clone();
}
