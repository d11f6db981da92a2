/*
 * Extends the standard X509 certificate selector with an optional attribute certificate. match
 * first applies all the inherited criteria. Then, when an attribute certificate is set, it builds
 * an X509AttrCertSelector with the candidate as the holder certificate and accepts the candidate
 * only if that selector matches the attribute certificate.
 */
package by.peltelin.certstore;

import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A {@code java.security.cert.X509CertSelector} that, when an attribute certificate is set, selects only the
 * certificates of that attribute certificate's holder.
 */
public class X509CertSelector extends java.security.cert.X509CertSelector {

    private X509AttributeCertificate attributeCertificate;

    public X509AttributeCertificate getAttributeCertificate() {
        return attributeCertificate;
    }

    public void setAttributeCertificate(X509AttributeCertificate attributeCertificate) {
        this.attributeCertificate = attributeCertificate;
    }

    @Override
    public boolean match(Certificate cert) {
        if (!super.match(cert)) {
            return false;
        }
        if (attributeCertificate == null) {
            return true;
        }
        X509AttrCertSelector holderSelector = new X509AttrCertSelector();
        holderSelector.setHolderCertificate((X509Certificate) cert);
        return holderSelector.match(attributeCertificate);
    }

    /**
     * Gives "null" for a null selector instead of throwing.
     */
    public static String toString(CertSelector sel) {
        return String.valueOf(sel);
    }
}
