/*
 * Holds one cached CRL entry per child of a single directory and returns their CRLs, either all of
 * them or only those a CRLSelector accepts. The constructor loads immediately, so a path that
 * fails isDirectoryExists makes construction throw IOException. Reads go through getEntries, which
 * rebuilds the entry list when the inherited isModified check reports true. Each entry then
 * refreshes its own file before returning. Null CRLs are skipped, so a directory of three files
 * where one entry yields null produces a list of two.
 */
package by.peltelin.certstore.dir;

import by.peltelin.certstore.Util;

import java.io.File;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.LinkedList;
import java.util.List;

class X509CRLDirEntry extends FileEntry {

    /**
     * Replaced as a whole by load; it contains a wrapper for every child returned by listFiles,
     * whatever its name.
     */
    private List<X509CRLEntry> entries;

    public X509CRLDirEntry(String filePath)
        throws CertificateException, IOException, CRLException {

        super(filePath);
        load();
    }

    private void load()
        throws CertificateException, IOException, CRLException {

        if (Util.isDebug()) Util.log("loading CRLs from: " + file.getAbsolutePath());
        if (isDirectoryExists()) {
            File[] files = file.listFiles();
            if (Util.isDebug()) Util.log("caching found files: " + files.length);
            // Built locally and assigned only once all children are wrapped, so a CRLException or
            // IOException from one child keeps the prior list in place.
            List<X509CRLEntry> result = new LinkedList<X509CRLEntry>();
            for (File childFile : files) {
                result.add(new X509CRLEntry(childFile));
            }
            entries = result;
        }
        else {
            throw new IOException("File " + file + " does not exist or is not a directory.");
        }
    }

    /**
     * Runs the modified check, any reload and the read of entries under this object's lock; lists
     * handed out earlier stay valid because a reload assigns a new list.
     */
    private synchronized List<X509CRLEntry> getEntries()
        throws CertificateException, IOException, CRLException {

        if (isModified()) {
            load();
        }
        return entries;
    }

    public List<X509CRL> getCRLs()
        throws CertificateException, IOException, CRLException {

        List<X509CRL> result = new LinkedList<X509CRL>();
        for (X509CRLEntry x509crlEntry : getEntries()) {
            X509CRL crl = x509crlEntry.getCRL();
            if (crl != null) {
                if (Util.isDebug()) Util.debug(crl);
                result.add(crl);
            }
        }
        return result;
    }

    public List<X509CRL> getCRLs(CRLSelector crlselector)
        throws CertificateException, CRLException, IOException {

        // Null disables filtering and gives the unfiltered result.
        if (crlselector == null) {
            return getCRLs();
        }

        List<X509CRL> result = new LinkedList<X509CRL>();
        for (X509CRLEntry x509crlEntry : getEntries()) {
            X509CRL crl = x509crlEntry.getCRL();
            if (crl != null) {
                if (Util.isDebug()) Util.debug(crl);
                boolean match = crlselector.match(crl);
                if (Util.isDebug()) Util.log("selector match: " + match);
                if (match) {
                    result.add(crl);
                }
            }
        }
        return result;
    }
}
