/*
 * Caches one attribute certificate parsed from a single file, loading it in the constructor and
 * again in getCertificate whenever the inherited isModified check reports true. If isFileExists
 * fails, the cached value becomes null instead of an error, and the directory holder then skips
 * this entry.
 */
package by.peltelin.certstore.dir;

import by.peltelin.certstore.Util;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;

class X509AttrCertEntry extends FileEntry {

    private X509AttributeCertificate cert;

    public X509AttrCertEntry(File file)
        throws IOException, CertificateException {

        super(file);
        load();
    }

    public X509AttributeCertificate getCertificate()
        throws CertificateException, IOException {

        if (isModified()) {
            load();
        }
        return cert;
    }

    private void load()
        throws CertificateException, IOException {

        if (!isFileExists()) {
            cert = null;
        }
        else {
            if (Util.isDebug()) Util.log("loading cert from: " + file.getAbsolutePath());
            cert = Utils.loadAttributeCertificate(file);
        }
    }
}
