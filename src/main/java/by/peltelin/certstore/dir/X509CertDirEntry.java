/*
 * Maintains one cached certificate entry per child of a directory and gathers their X509
 * certificates, either unfiltered or through a CertSelector. Loading happens in the constructor,
 * so a path that fails isDirectoryExists makes construction throw IOException. Each public read
 * calls getEntries, which rebuilds the list when the inherited isModified check reports true. Each
 * entry then reloads its own file if needed. Entries returning null are omitted, so two files with
 * one null entry give a one-element result.
 */
package by.peltelin.certstore.dir;

import by.peltelin.certstore.Util;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertSelector;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

class X509CertDirEntry extends FileEntry {

    /**
     * Swapped for a new list on each load and never edited in place; it has one wrapper for every
     * listFiles element.
     */
    private List<X509CertEntry> entries;

    public X509CertDirEntry(String filePath)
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
            // Assigned to entries only after every child is wrapped, so a failure partway through
            // leaves the earlier list untouched.
            List<X509CertEntry> result = new LinkedList<X509CertEntry>();
            for (File childFile : files) {
                result.add(new X509CertEntry(childFile));
            }
            entries = result;
        }
        else {
            throw new IOException("File " + file + " does not exist or is not a directory.");
        }
    }

    /**
     * The lock covers the modified check, any reload and the read of entries; iteration by the
     * caller happens after the lock is released, on whichever list was current at that moment.
     */
    private synchronized List<X509CertEntry> getEntries()
        throws CertificateException, IOException {

        if (isModified()) {
            load();
        }
        return entries;
    }

    public List<X509Certificate> getCertificates()
        throws CertificateException, IOException {

        List<X509Certificate> result = new LinkedList<X509Certificate>();
        for (X509CertEntry x509CertEntry : getEntries()) {
            X509Certificate cert = x509CertEntry.getCertificate();
            if (cert != null) {
                if (Util.isDebug()) Util.debug(cert);
                result.add(cert);
            }
        }
        return result;
    }

    public List<X509Certificate> getCertificates(CertSelector certselector)
        throws CertificateException, IOException {

        // A null selector returns the same list as getCertificates().
        if (certselector == null) {
            return getCertificates();
        }

        List<X509Certificate> result = new LinkedList<X509Certificate>();
        for (X509CertEntry x509CertEntry : getEntries()) {
            X509Certificate cert = x509CertEntry.getCertificate();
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
