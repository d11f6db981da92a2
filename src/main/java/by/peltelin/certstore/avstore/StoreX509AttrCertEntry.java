/*
 * Turns one store row into an attribute certificate. The superclass constructor decodes the Blob
 * bytes first, then load parses them, so parse errors come out of the constructor and a built
 * entry already holds its certificate.
 */
package by.peltelin.certstore.avstore;

import by.peltelin.crypto.x509.X509AttributeCertificate;
import by.peltelin.crypto.x509.X509AttributeCertificateImpl;

import java.io.IOException;
import java.security.cert.CertificateException;

class StoreX509AttrCertEntry extends StoreEntry {

    private X509AttributeCertificate cert;

    public StoreX509AttrCertEntry(Row row) throws IOException, CertificateException {
	super(row);
	load();
    }

    /**
     * Returns the certificate parsed during construction; no parsing happens here despite the
     * declared exceptions.
     */
    public X509AttributeCertificate getCertificate() throws CertificateException, IOException {
        return cert;
    }

    private void load() throws CertificateException, IOException {
        cert = loadAttributeCertificate(getBlob());
    }

    /**
     * Static, so raw encoded bytes can be parsed without a storage row.
     */
    public static X509AttributeCertificate loadAttributeCertificate(byte[] blob) throws IOException, CertificateException {
        return new X509AttributeCertificateImpl(blob);
    }

}
