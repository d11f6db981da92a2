/*
 * Static helpers for certificate path work: timestamped debug logging, hex and date formatting for
 * dumping certificates and CRLs, digest and directory-name matching against attribute-certificate
 * fields, and lookups across the CertStores held in PKIXBuilderParameters. The find methods gather
 * matches from every configured store into one set and turn any store failure into a checked
 * exception. findTrustAnchor picks an anchor by the certificate's issuer name and accepts it only
 * once the certificate's signature verifies with that anchor's key. Logging does nothing unless
 * the "avstores" debug option is enabled.
 */
package by.peltelin.certstore;

import by.peltelin.certstore.dir.SingleDirectoryCertStoreParameters;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.x509.GeneralName;
import by.peltelin.crypto.x509.GeneralNames;
import by.peltelin.crypto.x509.ObjectDigestInfo;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.util.Debug;
import sun.security.x509.X500Name;

public class Util {

    /**
     * keystore debug logger instance
     */
    private static Debug debug = Debug.getInstance("avstores");

    /**
     * Shared formatter giving each log line a millisecond timestamp; the thread name follows in
     * brackets.
     */
    private static final SimpleDateFormat logSDF = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");

    /**
     * Format and print a debug message to debug
     * 
     * @param message
     */
    public static void log(sun.security.util.Debug debug, String message) {
        // Lets other components log through their own debug option with the same line format; a
        // null logger drops the message silently.
        if (debug != null) {
            debug.println(logSDF.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + " " + message);
        }
    }

    /**
     * Format and print a debug message to debug
     * 
     * @param message
     */
    public static void log(String message) {
        if (debug != null) {
            debug.println(logSDF.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + " " + message);
        }
    }

    /**
     * Returns true if debuging is enabled
     */
    public static boolean isDebug() {
        return debug != null;
    }

    /**
     * Returns class name of specified object
     * 
     * @param obj
     */
    public static String getClassName(Object obj) {
        return (obj == null) ? "null" : obj.getClass().getName();
    }

    final static String hexChars = "0123456789ABCDEF";

    public final static String array2hex(byte[] value) {
        int len = value.length;
        StringBuffer ret = new StringBuffer(2 * len);
        for (int i = 0; i < len; i++) {
            int v = value[i];
            // Each byte becomes two uppercase hex digits, high nibble first; the 0x0f mask strips
            // sign extension, so byte -1 (v = -1) yields F and F, giving "FF". An empty array
            // gives an empty string.
            ret.append(hexChars.charAt((v >> 4) & 0x0f));
            ret.append(hexChars.charAt(v & 0x0f));
        }
        return ret.toString();
    }

    /**
     * Second-precision formatter used only for validity and update dates in the dumps below.
     */
    final static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void debug(X509Certificate cert) {
        // Any failure, including a null field, is caught so that dumping a certificate never
        // breaks the caller; the error goes to the log and standard error.
        try {
            log("X509Certificate" + ", from: " + formatDate(cert.getNotBefore()) + ", to: "
                    + formatDate(cert.getNotAfter()) + ", serial: "
                    + ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray()) + ", length: "
                    + cert.getEncoded().length + ", subject: " + cert.getSubjectDN().getName() + ", issuer: "
                    + cert.getIssuerDN().getName());
        } catch (Throwable y) {
            log("Error while printing cert");
            y.printStackTrace();
        }
    }

    public static void debug(X509CRL crl) {
        try {
            Set<? extends X509CRLEntry> revokedCertificates = crl.getRevokedCertificates();
            // A CRL with no revoked entries returns null here, which is reported as 0 certs.
            log("X509CRL" + ", from: " + formatDate(crl.getThisUpdate()) + ", to: " + formatDate(crl.getNextUpdate())
                    + ", certs: " + ((revokedCertificates == null) ? 0 : revokedCertificates.size()) + ", length: "
                    + crl.getEncoded().length + ", issuer: " + crl.getIssuerDN().getName());
        } catch (Throwable y) {
            log("Error while printing crl");
            y.printStackTrace();
        }
    }

    public static void debug(X509AttributeCertificate cert) {
        try {
            log("X509AttributeCertificate" + ", from: " + formatDate(cert.getNotBefore()) + ", to: "
                    + formatDate(cert.getNotAfter()) + ", serial: "
                    + array2hex(cert.getSerialNumber().getNumber().toByteArray()) + ", length: "
                    + cert.getEncoded().length + ", holder: " + cert.getHolder().toString() + ", issuer: "
                    + cert.getIssuer().toString());
        } catch (Throwable y) {
            log("Error while printing attr cert");
            y.printStackTrace();
        }
    }

    /**
     * Format date
     */
    private static String formatDate(Date date) {
        // A CRL may have no next-update date, so null prints as text instead of reaching the
        // formatter.
        return (date == null) ? "null" : SDF.format(date);
    }

    /**
     * Hashes cert and compares with a digest 
     * @param cert
     * @param objectDigestInfo 
     */
    static boolean digestMatches(X509Certificate cert, ObjectDigestInfo objectDigestInfo) {
        byte[] content = null;
        // Type 0 hashes the encoded public key and type 1 the whole encoded certificate; any other
        // type leaves content null, so the match fails at once.
        switch (objectDigestInfo.getDigestedObjectType()) {
            case 0: // public key
                content = cert.getPublicKey().getEncoded();
                break;
            case 1: // public key certificate
                try {
                    content = cert.getEncoded();
                } catch (CertificateEncodingException x) {
                    if (isDebug()) {
                        x.printStackTrace();
                    }
                    // A certificate that cannot be encoded counts as a non-match, not an error.
                    return false;
                }
                break;
            default:
                break;
        }
        if (content == null) {
            return false;
        }
        try {
            // The algorithm is looked up by the name carried in the digest info, and an unknown
            // algorithm also yields false; the result must equal the stored digest byte for byte.
            MessageDigest md = MessageDigest.getInstance(objectDigestInfo.getDigestAlgorithm().getName());
            byte[] digest = md.digest(content);
            return Arrays.equals(objectDigestInfo.getObjectDigest().toByteArray(), digest);
        } catch (NoSuchAlgorithmException x) {
            if (isDebug()) {
                x.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Checks whether any directory name among the names equals the given name.
     * 
     * @param xname
     * @param names
     */
    static boolean nameMatches(X500Name xname, GeneralNames names) {
        // Only directory names are compared, each cast to X500Name and tested with equals; the
        // first equal one gives true, and an empty name list gives false.
        for (GeneralName name : names.names()) {
            // 4 - directory name
            if (name.getType() != 4) {
                continue;
            }
            X500Name nname = (X500Name) name.getName();
            if (xname.equals(nname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads trust anchors from a directory
     * @param path 
     * @throws InvalidAlgorithmParameterException 
     * @throws NoSuchAlgorithmException 
     * @throws CertStoreException 
     */
    public static Set<TrustAnchor> loadTrustAnchorsFromDirectory(String path) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, CertStoreException {
        Set<TrustAnchor> result = new HashSet<TrustAnchor>();
        // Uses the provider-registered "AvDirSingle" store over the given path; the null selector
        // asks the store for all of its certificates.
        CertStore cs = CertStore.getInstance("AvDirSingle", new SingleDirectoryCertStoreParameters(path));
        Collection<? extends Certificate> certificates = cs.getCertificates(null);
        for (Certificate cert : certificates) {
            // Every certificate is cast to X509Certificate and becomes an anchor with no name
            // constraints.
            result.add(new TrustAnchor((X509Certificate) cert, null));
        }
        return result;
    }

    /**
     * Returns the first directory name among the names as a principal, or null.
     * 
     * @param names
     */
    public static X500Principal getX500Principal(GeneralNames names) {
        if (names != null) {
            for (GeneralName gn : names.names()) {
                // 4 - directory name
                if (gn.getType() == 4) {
                    try {
                        // Only the first directory name is converted, through its encoding; an
                        // encoding IOException is rethrown unchecked because the method declares
                        // no checked exceptions.
                        return new X500Principal(((X500Name) gn.getName()).getEncoded());
                    } catch (IOException x) {
                        throw new RuntimeException(x.getMessage(), x);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds certs by selector.
     * 
     * @param selector
     * @param xparams
     * @throws GeneralCertPathException
     */
    public static Set<X509Certificate> findCerts(X509CertSelector selector, PKIXBuilderParameters xparams)
            throws GeneralCertPathException {
        Set<X509Certificate> result = new HashSet<X509Certificate>();
        // Results from all stores go into one set, so a certificate held by two stores appears
        // once; a failure in any store aborts the whole search instead of skipping that store.
        for (CertStore store : xparams.getCertStores()) {
            try {
                Collection<? extends Certificate> certificates = store.getCertificates(selector);
                result.addAll((Collection<? extends X509Certificate>) certificates);
            } catch (CertStoreException x) {
                throw new GeneralCertPathException(x.getMessage(), x);
            }
        }
        return result;
    }

    /**
     * Find a trust anchor for a certificate among the given trust anchors.
     * 
     * @param cert
     *            certificate to find trust anchor for
     * @param trustAnchors
     *            root certificates
     * @param sigProvider
     *            signature provider
     * @throws GeneralCertPathException 
     */
    public static TrustAnchor findTrustAnchor(X509Certificate cert, Set<TrustAnchor> trustAnchors, String sigProvider)
            throws GeneralCertPathException {
        // foundTA also controls the loop, which stops at the first anchor whose name matches and
        // whose key verifies the certificate.
        TrustAnchor foundTA = null;
        PublicKey trustPublicKey = null;
        Exception invalidKeyEx = null;

        X509CertSelector selector = new X509CertSelector();

        // by cert issuer name
        X500Principal certIssuer = cert.getIssuerX500Principal();
        try {
            selector.setSubject(certIssuer.getEncoded());
        } catch (IOException e) {
            throw new GeneralCertPathException(e.getMessage(), e);
        }

        Iterator<TrustAnchor> iter = trustAnchors.iterator();
        while (iter.hasNext() && foundTA == null) {
            foundTA = iter.next();
            if (foundTA.getTrustedCert() != null) {
                if (selector.match(foundTA.getTrustedCert())) {
                    trustPublicKey = foundTA.getTrustedCert().getPublicKey();
                } else {
                    foundTA = null;
                }
            } else if ((foundTA.getCAName() != null) && (foundTA.getCAPublicKey() != null)) {
                try {
                    X500Principal caName = new X500Principal(foundTA.getCAName());
                    if (certIssuer.equals(caName)) {
                        trustPublicKey = foundTA.getCAPublicKey();
                    } else {
                        foundTA = null;
                    }
                } catch (IllegalArgumentException ex) {
                    foundTA = null;
                }
            } else {
                foundTA = null;
            }

            // Verification uses the anchor key and the named signature provider; on failure the
            // exception is kept and both variables reset, so the next anchor starts clean.
            if (trustPublicKey != null) {
                try {
                    cert.verify(trustPublicKey, sigProvider);
                } catch (Exception ex) {
                    invalidKeyEx = ex;
                    foundTA = null;
                    trustPublicKey = null;
                }
            }
        }

        // There are three outcomes: a verified anchor; null when no anchor's name matched; or an
        // exception when names matched but no matching key verified the signature. Example: with
        // two anchors named as the issuer, the first with a wrong key and the second with the
        // right one, the second is returned.
        if (foundTA == null && invalidKeyEx != null) {
            throw new GeneralCertPathException("TrustAnchor found but certificate validation failed.", invalidKeyEx);
        }

        return foundTA;
    }

    /**
     * Finds crls by selector
     */
    public static Set<X509CRL> findCRLs(PKIXBuilderParameters xparams, X509CRLSelector crlSelector)
            throws CertPathValidatorException {
        Set<X509CRL> result = new HashSet<X509CRL>();
        // Same merge as findCerts, but a store failure is thrown as CertPathValidatorException
        // with the store error as its cause.
        for (CertStore store : xparams.getCertStores()) {
            try {
                Collection<? extends CRL> crls = store.getCRLs(crlSelector);
                result.addAll((Collection<? extends X509CRL>) crls);
            } catch (CertStoreException e) {
                throw new CertPathValidatorException(e.getMessage(), e);
            }
        }
        return result;
    }
}
