package by.peltelin.net.tls;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.bign.KeyPairGenParameterBignNamedImpl;
import by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider;

import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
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
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * A bign CA and the identities it issues, made at run time on the software token with the project's provider
 * (AvUniversal: Bign keys, BelTWithBign signatures), and AvTLS contexts over them: a key manager with one identity
 * and a trust manager that accepts the chains this CA signed. For the AvTLS tests, the example and https tests.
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

    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private final Identity ca;

    /** Installs the providers and makes a new CA. */
    public BignTlsPki() throws Exception {
        installProviders();
        KeyPair pair = generateKeyPair();
        X500Name name = new X500Name("CN=AvTLS Test CA");
        ca = new Identity(pair.getPrivate(), certificate(name, pair.getPublic(), name, pair.getPrivate(), true));
    }

    /** The crypto provider over the software token and the AvTLS provider, as callers install them. */
    public static void installProviders() {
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

    /** A new key pair and a certificate for it from this CA, valid for 127.0.0.1. */
    public Identity issue(String commonName) throws Exception {
        KeyPair pair = generateKeyPair();
        return new Identity(pair.getPrivate(),
                certificate(new X500Name("CN=" + commonName), pair.getPublic(), new X500Name("CN=AvTLS Test CA"),
                        ca.key, false), ca.chain[0]);
    }

    /** An "AvTLS" context that authenticates with {@code identity} (none if null) and trusts this CA. */
    public javax.net.ssl.SSLContext context(Identity identity) throws GeneralSecurityException {
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("AvTLS");
        context.init(identity == null ? null : new KeyManager[] {keyManager(identity)},
                new TrustManager[] {trustManager()}, null);
        return context;
    }

    /** Answers every key type and issuer with the one identity. */
    public static X509KeyManager keyManager(Identity identity) {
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
            chain[i].checkValidity();
            try {
                chain[i].verify(i + 1 < chain.length ? chain[i + 1].getPublicKey() : ca.chain[0].getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertificateException("not issued by the test CA: " + chain[i].getSubjectX500Principal(), e);
            }
        }
    }

    private static KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Bign");
        generator.initialize(new KeyPairGenParameterBignNamedImpl(AvPKIExtensions.BelOidBignParams1,
                new X500Name("CN=AvTLS test key")));
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(X500Name subject, PublicKey key, X500Name issuer, PrivateKey issuerKey,
            boolean ca) throws Exception {
        X509CertInfo info = new X509CertInfo();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.valueOf(SERIAL.incrementAndGet())));
        info.set(X509CertInfo.ALGORITHM_ID,
                new CertificateAlgorithmId(new AlgorithmId(AvPKIExtensions.BelOidBignSignHBelt)));
        info.set(X509CertInfo.SUBJECT, subject);
        info.set(X509CertInfo.ISSUER, issuer);
        info.set(X509CertInfo.KEY, new CertificateX509Key(key));
        long now = System.currentTimeMillis();
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(now - 60000L), new Date(now + 86400000L)));
        CertificateExtensions extensions = new CertificateExtensions();
        if (ca) {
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
