/*
 * Caches one X509CRL read from a single file, loading it at construction and again in getCRL
 * whenever the inherited isModified check reports true. When isFileExists fails, the cached CRL is
 * set to null instead of throwing, so the directory holder leaves it out.
 */
package by.peltelin.certstore.dir;

import by.peltelin.certstore.Util;

import java.io.File;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;

class X509CRLEntry extends FileEntry {

    private X509CRL crl;

    public X509CRLEntry(File file)
        throws IOException, CertificateException, CRLException {

        super(file);
        load();
    }

    public X509CRL getCRL()
        throws CertificateException, IOException, CRLException {

        if (isModified()) {
            load();
        }
        return crl;
    }

    private void load()
        throws CertificateException, CRLException, IOException {

        if (!isFileExists()) {
            crl = null;
        }
        else {
            if (Util.isDebug()) Util.log("loading CRL from: " + file.getAbsolutePath());
            crl = Utils.loadCRL(file);
        }
    }
}
