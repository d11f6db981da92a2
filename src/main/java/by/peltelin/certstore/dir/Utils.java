/*
 * Static helpers that parse one DER or PEM file into a CRL, a public-key certificate or an
 * attribute certificate. Each opens the file, parses it and closes the stream.
 */
package by.peltelin.certstore.dir;

import by.peltelin.crypto.x509.X509AttributeCertificate;
import by.peltelin.crypto.x509.X509AttributeCertificateImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

class Utils {
    public static X509CRL loadCRL(File file) throws CertificateException, CRLException, IOException {
    	FileInputStream	fis = null;
    	try {
        	fis = new FileInputStream(file);
        	// Uses the CertificateFactory shared through the DirectoryCertStoreConfig singleton.
        	// The finally block closes the stream even when parsing throws.
        	return (X509CRL) DirectoryCertStoreConfig.getInstance().getCertificateFactory().generateCRL(fis);
    	} finally {
    		// fis stays null when opening the file fails, so there is nothing to close.
    		if (fis != null) {
    			fis.close();			
    		}
    	}
    }

    public static X509Certificate loadCertificate(File file) throws DirectoryCertStoreException,
            CertificateException, IOException {
    	FileInputStream	fis = null;
    	try {
        	fis = new FileInputStream(file);
        	return (X509Certificate) DirectoryCertStoreConfig.getInstance().getCertificateFactory().generateCertificate(fis);

    	} finally {
    		if (fis != null) {
    			fis.close();			
    		}
    	}
    }

    public static X509AttributeCertificate loadAttributeCertificate(File file) throws IOException, CertificateException {
      FileInputStream	fis = null;
      try {
        fis = new FileInputStream(file);
        // Attribute certificates are parsed by the X509AttributeCertificateImpl constructor rather
        // than the shared factory.
        return new X509AttributeCertificateImpl(fis);

      } finally {
        if (fis != null) {
          fis.close();
        }
      }
    }
}
