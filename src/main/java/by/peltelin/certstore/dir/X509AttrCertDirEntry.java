/*
 * Keeps one cached entry per child of a single directory and collects the attribute certificates
 * those entries hold, either all of them or only those a selector accepts. The constructor loads
 * at once, so a path that fails the inherited isDirectoryExists check makes construction throw
 * IOException. Every read goes through getEntries, which rebuilds the list when isModified reports
 * true. Each entry then re-checks its own file before handing back its certificate. Entries that
 * yield null are left out, so a directory with files a and b, where b's entry gives null, returns
 * only a's certificate.
 */
package by.peltelin.certstore.dir;

import by.peltelin.certstore.AttrCertSelector;
import by.peltelin.certstore.Util;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

class X509AttrCertDirEntry extends FileEntry {

    /**
     * One entry per element of listFiles, with no filtering by name or type; load replaces this
     * reference and never edits the list in place.
     */
    private List<X509AttrCertEntry> entries;

    public X509AttrCertDirEntry(String filePath)
        throws CertificateException, IOException {

        super(filePath);
        load();
    }

    private void load()
        throws CertificateException, IOException {

        if (Util.isDebug()) Util.log("loading certs from: " + file.getAbsolutePath());
        if (isDirectoryExists()) {
            File[] files = file.listFiles();
            if (Util.isDebug()) Util.log("caching found files: " + files.length);
            // Filled in a local list and published only after every child has been wrapped, so an
            // exception from any child leaves the previous list unchanged.
            List<X509AttrCertEntry> result = new LinkedList<X509AttrCertEntry>();
            for (File childFile : files) {
                result.add(new X509AttrCertEntry(childFile));
            }
            entries = result;
        }
        else {
            throw new IOException("File " + file + " does not exist or is not a directory.");
        }
    }

    /**
     * Synchronized so the check-and-reload and the read of entries happen under this object's
     * lock; a caller still iterating a list returned earlier keeps that older list, because load
     * swaps in a new one.
     */
    private synchronized List<X509AttrCertEntry> getEntries()
        throws CertificateException, IOException {

        if (isModified()) {
            load();
        }
        return entries;
    }

    public List<X509AttributeCertificate> getCertificates()
        throws CertificateException, IOException {

        List<X509AttributeCertificate> result = new LinkedList<X509AttributeCertificate>();
        for (X509AttrCertEntry x509CertEntry : getEntries()) {
            // The entry may reload its own file here, independently of whether the directory list
            // was rebuilt.
            X509AttributeCertificate cert = x509CertEntry.getCertificate();
            if (cert != null) {
                if (Util.isDebug()) Util.debug(cert);
                result.add(cert);
            }
        }
        return result;
    }

    public List<X509AttributeCertificate> getCertificates(AttrCertSelector certselector)
        throws CertificateException, IOException {

        // A null selector means no filtering, giving the same result as the no-argument overload.
        if (certselector == null) {
            return getCertificates();
        }

        List<X509AttributeCertificate> result = new LinkedList<X509AttributeCertificate>();
        for (X509AttrCertEntry x509CertEntry : getEntries()) {
            X509AttributeCertificate cert = x509CertEntry.getCertificate();
            if (cert != null) {
                if (Util.isDebug()) Util.debug(cert);
                boolean match = certselector.match(cert);
                if (Util.isDebug()) Util.log("selector match: " + match);
                if (match) {
                    result.add(cert);
                }
            }
        }
        return result;
    }
}
