/*
 * Registers the AvMemoryToken provider and uses it through the standard JCA entry points: Bhf and
 * BelT digests of one message, a Bds key pair with BhfWithBds signing and verifying, then a key
 * store entry. The sign and verify helpers each take a fresh Signature, so no call shares state
 * with another. The key entry needs a certificate chain, which selfSigned builds from the same
 * pair. Reading the key back and checking a signature made with it against the original public key
 * shows whether the store returned the key that was put in.
 */
package by.peltelin.examples;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProvider;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/**
 * The AvMemoryToken provider as a caller uses it: digests, a Bds key pair, a signature, and a key entry in the
 * token's key store.
 */
public class AvMemoryTokenExample {

    public static void main(String[] args) throws Exception {
        // addProvider appends at the end of the preference list, so the name-only getInstance
        // calls below reach this provider only for algorithms that no earlier provider offers.
        Security.addProvider(new AvMemoryTokenProvider());
        byte[] text = "Hello, token".getBytes(StandardCharsets.UTF_8);

        System.out.println("Bhf:  " + ByteArrayUtil.toHexString(MessageDigest.getInstance("Bhf").digest(text)));
        System.out.println("BelT: " + ByteArrayUtil.toHexString(MessageDigest.getInstance("BelT").digest(text)));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("Bds");
        // The generator is initialized with a parameter OID and a subject name rather than a key
        // size.
        generator.initialize(new KeyPairGenParameterImpl(AvPKIExtensions.NBRBParamsBdsOid, new X500Name("CN=Example")));
        KeyPair pair = generator.generateKeyPair();
        byte[] signature = sign(pair.getPrivate(), text);
        System.out.println("signature (" + signature.length + " bytes) verified: " + verify(pair.getPublic(), text, signature));
        byte[] tampered = "Hello, token!".getBytes(StandardCharsets.UTF_8);
        // The same signature is checked against the message with one character appended, so the
        // second line shows whether the verifier notices the change.
        System.out.println("tampered message verified: " + verify(pair.getPublic(), tampered, signature));

        KeyStore store = KeyStore.getInstance("AvMemoryToken");
        // A KeyStore must be loaded before any other call on it; a null stream and a null password
        // start it empty.
        store.load(null, null);
        // The entry has no password, and the matching getKey call below passes null as well.
        store.setKeyEntry("example", pair.getPrivate(), null, new Certificate[] {selfSigned(pair)});
        System.out.println("key store aliases: " + Collections.list(store.aliases()));
        PrivateKey stored = (PrivateKey) store.getKey("example", null);
        Certificate certificate = store.getCertificate("example");
        System.out.println("stored key " + stored.getAlgorithm() + ", certificate of "
                + ((X509Certificate) certificate).getSubjectX500Principal().getName()
                + ", its signature verified: " + verify(pair.getPublic(), text, sign(stored, text)));
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("BhfWithBds");
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("BhfWithBds");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /** A self-signed certificate for the key pair, which the key store wants as the entry's chain. */
    public static Certificate selfSigned(KeyPair pair) throws Exception {
        X500Name name = new X500Name("CN=Example");
        X509CertInfo info = new X509CertInfo();
        info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
        info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(BigInteger.ONE));
        info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(new AlgorithmId(AvPKIExtensions.BelOidBdsBhf)));
        info.set(X509CertInfo.SUBJECT, name);
        info.set(X509CertInfo.ISSUER, name);
        info.set(X509CertInfo.KEY, new CertificateX509Key(pair.getPublic()));
        Date now = new Date();
        // The certificate is valid from now for 86400000 ms, which is one day.
        info.set(X509CertInfo.VALIDITY, new CertificateValidity(now, new Date(now.getTime() + 86400000L)));
        X509CertImpl certificate = new X509CertImpl(info);
        // The signing algorithm matches the BelOidBdsBhf id placed in ALGORITHM_ID, and subject
        // and issuer are the same name, which makes the certificate self-signed.
        certificate.sign(pair.getPrivate(), "BhfWithBds");
        return certificate;
    }
}
