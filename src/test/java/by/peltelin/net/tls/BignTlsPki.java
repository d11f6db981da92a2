package by.peltelin.net.tls;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.avtkncsp.TokenLibrary;
import by.peltelin.crypto.pkcs11.provider.bign.EncryptedPrivateKeyInfo;
import by.peltelin.crypto.pkcs11.provider.bign.KeyPairGenParameterBignNamedImpl;
import by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import sun.security.x509.AlgorithmId;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.IPAddressName;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CRLEntryImpl;
import sun.security.x509.X509CRLImpl;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * A bign CA and the identities it issues, made at run time on the software token with the project's provider
 * (AvUniversal: Bign keys, BelTWithBign signatures), and AvTLS contexts over them: a key manager with one identity
 * and a trust manager that accepts the chains this CA signed; its CRLs and the stand-in certificate store and device
 * folders. For the AvTLS and e-VAT tests and examples.
 */
public final class BignTlsPki {

    /** A private key and its certificate chain, the end entity first. */
    public static final class Identity {
        public final PrivateKey key;
        public final X509Certificate[] chain;

        Identity(PrivateKey key, X509Certificate... chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    /**
     * Shared by every CA in the JVM and advanced before each use, so no two certificates made here
     * share a serial, even within one millisecond or across threads. CRL entries match
     * certificates by this serial.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DAY = 86400000L;

    private final Identity ca;
    private final X500Name name;

    /** Installs the providers and makes a new CA. */
    public BignTlsPki() throws Exception {
        this("AvTLS Test CA");
    }

    /** Installs the providers and makes a new CA with that common name. */
    public BignTlsPki(String caName) throws Exception {
        installProviders();
        KeyPair pair = generateKeyPair();
        // This is the CA's subject and the issuer of everything it signs. The CA certificate is
        // self-signed, with this name on both sides and its own key.
        name = new X500Name("CN=" + caName);
        long now = System.currentTimeMillis();
        // Validity starts a minute back so that a certificate checked straight after issue passes
        // despite small clock differences; it ends a day ahead.
        ca = new Identity(pair.getPrivate(),
                certificate(name, pair.getPublic(), name, pair.getPrivate(), true, now - 60000L, now + DAY));
    }

    /** The crypto provider over the software token and the AvTLS provider, as callers install them. */
    public static void installProviders() {
        // Checked by name so that calling this again, as each constructor does, adds nothing more.
        if (Security.getProvider(AvUniversalProvider.NAME) == null) {
            Security.addProvider(new AvUniversalProvider());
        }
        if (Security.getProvider("AvTLSProvider") == null) {
            Security.addProvider(new AvTLSProvider());
        }
    }

    public X509Certificate getCaCertificate() {
        return ca.chain[0];
    }

    /** A new key pair and a certificate for it from this CA, valid for 127.0.0.1 from a minute ago for a day. */
    public Identity issue(String commonName) throws Exception {
        long now = System.currentTimeMillis();
        return issue(commonName, now - 60000L, now + DAY);
    }

    /** A new key pair and a certificate for it from this CA, valid for 127.0.0.1 between the times given (ms). */
    public Identity issue(String commonName, long notBefore, long notAfter) throws Exception {
        KeyPair pair = generateKeyPair();
        // The chain is the new certificate followed by the CA certificate, so a peer using
        // trustManager() can verify the last link against the CA key.
        return new Identity(pair.getPrivate(), certificate(new X500Name("CN=" + commonName), pair.getPublic(), name,
                ca.key, false, notBefore, notAfter), ca.chain[0]);
    }

    /** This CA's CRL, issued a minute ago for a day, listing the certificates given as revoked. */
    public X509CRL crl(X509Certificate... revoked) throws Exception {
        Date now = new Date();
        X509CRLEntry[] entries = new X509CRLEntry[revoked.length];
        for (int i = 0; i < revoked.length; i++) {
            // Entries carry only the serial and a revocation date a minute back; with no
            // certificates given, the CRL lists none.
            entries[i] = new X509CRLEntryImpl(revoked[i].getSerialNumber(), new Date(now.getTime() - 60000L));
        }
        X509CRLImpl crl = new X509CRLImpl(name, new Date(now.getTime() - 60000L), new Date(now.getTime() + DAY), entries);
        crl.sign(ca.key, "BelTWithBign");
        return crl;
    }

    /**
     * Writes this CA and a personal identity into the folders of the stand-in system certificate stores and AvToken
     * devices under {@code folder}, and points their settings at them: {@code stores/ROOT/root} this CA,
     * {@code stores/CA/root.crl} its CRL listing {@code revoked}, {@code stores/MY/0/personal} the identity's chain,
     * whose key is the AvToken container {@code devices/0001/personal} under {@code pin}.
     */
    public void writeStores(Path folder, Identity personal, String pin, X509Certificate... revoked) throws Exception {
        Path stores = folder.resolve("stores");
        write(stores.resolve("ROOT/root"), getCaCertificate().getEncoded());
        write(stores.resolve("CA/root.crl"), crl(revoked).getEncoded());
        // The chain file is the DER certificates back to back, end entity first, with nothing
        // between them.
        ByteArrayOutputStream chain = new ByteArrayOutputStream();
        for (X509Certificate certificate : personal.chain) {
            chain.write(certificate.getEncoded());
        }
        write(stores.resolve("MY/0/personal"), chain.toByteArray());
        // The key is stored encrypted under the given pin.
        write(folder.resolve("devices/0001/personal"), new EncryptedPrivateKeyInfo(personal.key).encrypt(pin));
        // These properties are JVM-wide and a later call replaces them; they are set only after
        // every file is written.
        System.setProperty("by.peltelin.universal.stores", stores.toString());
        System.setProperty(TokenLibrary.DEVICES, folder.resolve("devices").toString());
    }

    private static void write(Path file, byte[] data) throws IOException {
        // Creates any missing parent folders; Files.write replaces a file already there.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /** An "AvTLS" context that authenticates with {@code identity} (none if null) and trusts this CA. */
    public javax.net.ssl.SSLContext context(Identity identity) throws GeneralSecurityException {
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("AvTLS");
        // With no identity the key managers are null, so this side offers no certificate; null
        // randomness leaves the default source.
        context.init(identity == null ? null : new KeyManager[] {keyManager(identity)},
                new TrustManager[] {trustManager()}, null);
        return context;
    }

    /** Answers every key type and issuer with the one identity. */
    public static X509KeyManager keyManager(Identity identity) {
        // Every alias question gets "identity" whatever key type or issuers are asked for, and the
        // alias passed back is ignored.
        return new X509KeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return new String[] {"identity"};
            }

            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                return "identity";
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return new String[] {"identity"};
            }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return "identity";
            }

            public X509Certificate[] getCertificateChain(String alias) {
                // Cloned so that a caller editing the array leaves the identity's chain as it was;
                // the certificates themselves are shared.
                return identity.chain.clone();
            }

            public PrivateKey getPrivateKey(String alias) {
                return identity.key;
            }
        };
    }

    /** Accepts a chain whose certificates are each valid and signed by the next one, the last by this CA. */
    public X509TrustManager trustManager() {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check(chain);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {ca.chain[0]};
            }
        };
    }

    private void check(X509Certificate[] chain) throws CertificateException {
        for (int i = 0; i < chain.length; i++) {
            // An expired or not-yet-valid certificate throws its CertificateException from here
            // unwrapped; only signature failures get the message below.
            chain[i].checkValidity();
            try {
                // Each certificate is verified with the key of the one after it, and the last with
                // this CA's key. For [server, CA], the server certificate checks against the CA
                // certificate's key and the CA certificate against its own key, which passes
                // because it is self-signed. A chain of the server certificate alone passes too.
                chain[i].verify(i + 1 < chain.length ? chain[i + 1].getPublicKey() : ca.chain[0].getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertificateException("not issued by the test CA: " + chain[i].getSubjectX500Principal(), e);
            }
        }
    }

    private static KeyPair generateKeyPair() throws Exception {
        // Needs the AvUniversal provider installed first; callers of the static certificate path
        // must call installProviders themselves.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Bign");
        // Every key, for the CA or an end entity, uses the same named bign parameters.
        generator.initialize(new KeyPairGenParameterBignNamedImpl(AvPKIExtensions.BelOidBignParams1,
                new X500Name("CN=AvTLS test key")));
        return generator.generateKeyPair();
    }

    /** A certificate signed with BelTWithBign: a CA's, or an end entity's for 127.0.0.1. */
    public static X509Certificate certificate(X500Name subject, PublicKey key, X500Name issuer, PrivateKey issuerKey,
            boolean ca, long notBefore, long notAfter) throws Exception {
        X509CertInfo info = new X509CertInfo();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.valueOf(SERIAL.incrementAndGet())));
        info.set(X509CertInfo.ALGORITHM_ID,
                new CertificateAlgorithmId(new AlgorithmId(AvPKIExtensions.BelOidBignSignHBelt)));
        info.set(X509CertInfo.SUBJECT, subject);
        info.set(X509CertInfo.ISSUER, issuer);
        info.set(X509CertInfo.KEY, new CertificateX509Key(key));
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(notBefore), new Date(notAfter)));
        CertificateExtensions extensions = new CertificateExtensions();
        if (ca) {
            // cA is true, and -1 means no limit on path length.
            extensions.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, -1));
        } else {
            GeneralNames names = new GeneralNames().add(new GeneralName(new IPAddressName("127.0.0.1")));
            extensions.set(SubjectAlternativeNameExtension.NAME, new SubjectAlternativeNameExtension(names));
        }
        info.set(X509CertInfo.EXTENSIONS, extensions);
        X509CertImpl certificate = new X509CertImpl(info);
        certificate.sign(issuerKey, "BelTWithBign");
        return certificate;
    }
}
