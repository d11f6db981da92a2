/*
 * Caches one X509Certificate parsed from a single file, loaded in the constructor and reloaded by
 * getCertificate whenever the inherited isModified check reports true. A file that fails
 * isFileExists gives a null certificate, which the directory holder drops from its results.
 */
package by.peltelin.certstore.dir;

import by.peltelin.certstore.Util;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

class X509CertEntry extends FileEntry {

    private X509Certificate cert;

    public X509CertEntry(File file)
        throws IOException, CertificateException {

        super(file);
        load();
    }

    public X509Certificate getCertificate()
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
            cert = Utils.loadCertificate(file);
        }
    }
}
