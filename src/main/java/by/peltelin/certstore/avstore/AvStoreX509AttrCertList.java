/*
 * Reads attribute certificates from one storage file. load checks that the file exists, records
 * its modification time, and parses it into an AvStoreFilteredXml that keeps only ObjACert rows.
 * It then decodes each row into a StoreX509AttrCertEntry. getEntries reloads whenever the file's
 * modification time differs from the recorded one, so edits to the file show up in later reads.
 * Both getCertificates methods skip null certificates. The selector version keeps only matches and
 * treats a null selector as "return everything".
 */
package by.peltelin.certstore.avstore;

import by.peltelin.certstore.AttrCertSelector;
import by.peltelin.certstore.Util;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads attribute certificates from an Peltelin XML data storage file.
 * 
 */
class AvStoreX509AttrCertList {

    private List<StoreX509AttrCertEntry> entries;

    private File file;

    /**
     * Milliseconds from File.lastModified, which gives 0 when the file is missing or unreadable.
     */
    protected long lastModified;

    /**
     * Create a store reference. The path to the data storage file is
     * specified as an argument.
     * 
     * @param filepath file path to the data storage
     */
    public AvStoreX509AttrCertList(String filepath) throws CertificateException, IOException {
        file = new File(filepath);
        load();
    }

    private void load() throws CertificateException, IOException {
        if (Util.isDebug()) {
            Util.log("loading certs from avstore: " + file.getAbsolutePath());
        }
        {
            if (!isFileExists()) {
                throw new IOException("File " + file + " does not exist.");
            }
            // Recorded before parsing, so right after construction isModified returns false unless
            // the file changes in between.
            lastModified = file.lastModified();
        }
        AvStoreSaxParser parser;
        try {
            parser = new AvStoreSaxParser(new AvStoreFilteredXml(AvStoreFilteredXml.ObjACert), file);
        }
        catch (ParserConfigurationException e) {
            // Parser setup errors are turned into IOException with the original exception attached
            // as cause, keeping the method's declared exceptions.
            final IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        catch (SAXException e) {
            final IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        AvStoreXml avstore = parser.getAvStore();
        // Entries are built in a local list and assigned only after every row has converted, so a
        // failing row leaves the previous entries in place.
        final List<StoreX509AttrCertEntry> result = new LinkedList<StoreX509AttrCertEntry>();
        for (Row row : avstore.getRows()) {
            result.add(new StoreX509AttrCertEntry(row));
        }
        entries = result;
    }

    /**
     * isModified stores the new time before load runs, so if load throws, the next call sees no
     * change and returns the old entries until the file changes again.
     */
    private synchronized List<StoreX509AttrCertEntry> getEntries() throws CertificateException, IOException {
        if (isModified()) {
            load();
        }
        return entries;
    }

    /**
     * Get all certificates from the store.
     * 
     * @return List of certificates
     */
    public List<X509AttributeCertificate> getCertificates() throws CertificateException, IOException {
        final List<X509AttributeCertificate> result = new LinkedList<X509AttributeCertificate>();
        for (StoreX509AttrCertEntry x509CertEntry : getEntries()) {
            X509AttributeCertificate cert = x509CertEntry.getCertificate();
            if (cert != null) {
                if (Util.isDebug()) {
                    Util.debug(cert);
                }
                result.add(cert);
            }
        }
        return result;
    }

    public List<X509AttributeCertificate> getCertificates(AttrCertSelector certselector) throws CertificateException, IOException {
        if (certselector == null)
            return getCertificates();
        final List<X509AttributeCertificate> result = new LinkedList<X509AttributeCertificate>();
        for (StoreX509AttrCertEntry x509CertEntry : getEntries()) {
            X509AttributeCertificate cert = x509CertEntry.getCertificate();
            if (cert != null) {
                if (Util.isDebug()) {
                    Util.debug(cert);
                }
                // Only non-null certificates reach the selector; entries whose certificate is null
                // are skipped silently.
                boolean match = certselector.match(cert);
                if (Util.isDebug()) {
                    Util.log("selector match: " + match);
                }
                if (match) {
                    result.add(cert);
                }
            }
        }
        return result;
    }

    public boolean isFileExists() {
        return isFileExists(file);
    }

    /**
     * A directory at the path counts as absent.
     */
    public static boolean isFileExists(File file) {
        return (file.exists() && !file.isDirectory());
    }

    public boolean isModified() {
        // Example: recorded 1000, file now reports 2000, so 2000 is stored and true is returned. A
        // deleted file reports 0, which also differs, and the following load then throws
        // IOException.
        long currentLastModified = file.lastModified();
        if (lastModified != currentLastModified) {
            lastModified = currentLastModified;
            return true;
        }
        return false;
    }

}
