/*
 * Builds PKIX certificate-path settings. Trust anchors come from a key store of type "AvRoot", and
 * extra certificates from a cert store of type "AvCA". These settings are what the document
 * classes' constructors take, and getTrustManagers turns them into JSSE trust managers. The class
 * also has helpers that read a whole file into a byte array.
 */
package by.peltelin.edoc.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

class CertStoreBuilderParams {

	static TrustManager[] getTrustManagers(PKIXBuilderParameters builderParams) throws AvDocException {
		// Wrapping the parameters lets the factory run PKIX path validation with these anchors and
		// stores, instead of initialising from a plain KeyStore.
		CertPathTrustManagerParameters trustManagerParams = new CertPathTrustManagerParameters(builderParams);
		String tmDefaultAlg = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = null;
		try {
			tmf = TrustManagerFactory.getInstance(tmDefaultAlg);
			tmf.init(trustManagerParams);
		} catch (NoSuchAlgorithmException e) {
			// Checked security exceptions become AvDocException with the original exception kept
			// as the cause.
			throw new AvDocException("Несуществующий алгоритм предоставления доверенных сертификатов.",e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new AvDocException("Неверный параметр алгоритма предоставления доверенных сертификатов.",e);
		}
		return tmf.getTrustManagers();
	}

	static PKIXBuilderParameters getBuilderParams() throws IOException, KeyStoreException, AvDocException, CertificateException {
		PKIXBuilderParameters result = null;
		try {
			KeyStore rootKeyStore = KeyStore.getInstance("AvRoot");
			try {
				// The one-argument load with null passes no LoadStoreParameter, so the provider
				// finds its own content. The key store must be loaded before the
				// PKIXBuilderParameters constructor reads its entries.
				rootKeyStore.load(null);
			} catch (NoSuchAlgorithmException e) {
				throw new AvDocException("Неверный алгоритм доступа к справочнику ключей.",e);
			}
			// The null target selector puts no constraint on the end certificate. The constructor
			// rejects a key store with no trusted certificate entries, and that rejection lands in
			// the catch below.
			result = new PKIXBuilderParameters(rootKeyStore, null);
		} catch (InvalidAlgorithmParameterException e) {
			throw new AvDocException("Неверный параметр алгоритма проверки цепочки сертификатов.",e);
		}
		try {
			CertStore certStore;
			// Passing null CertStoreParameters leaves the provider to decide where certificates
			// come from. The store is added as an extra source for building paths.
			certStore = CertStore.getInstance("AvCA", null);
			result.addCertStore(certStore);
		} catch (InvalidAlgorithmParameterException e) {
			throw new AvDocException("Неверный параметр доступа к справочнику сертификатов.",e);
		} catch (NoSuchAlgorithmException e) {
			throw new AvDocException("Несуществующий алгоритм доступа к справочнику сертификатов.",e);
		}
		return result;
	}

    /**
     * Read from file.
     */
    public static byte[] loadFromFile(File file) {
        try {
            // Any failure, including a missing or unreadable file, makes the method return null
            // instead of throwing. An empty file gives an empty array.
            FileInputStream input = new FileInputStream(file);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                copyStream(input, output);
                return output.toByteArray();
            } finally {
                // The stream is closed in finally so it is released even when copying fails.
                // copyStream has already closed it through its buffered wrapper.
                input.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
	    
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[1024];
        int count;
        // Closing the buffered wrapper also closes the caller's input stream. The output stream is
        // left open.
        final BufferedInputStream bufferedInput = new BufferedInputStream(in);
        try {
            // Each pass copies at most 1024 bytes until read returns -1. For example, a 2500-byte
            // input is copied as 1024, 1024 and then 452 bytes.
            while ((count = bufferedInput.read(buffer, 0,
                    buffer.length)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            bufferedInput.close();
        }
    }
}
