/*
 * Registers the AvUniversal provider and runs each bign-family service once on a short message,
 * printing the results: a BelT digest, a Bign key pair with BelTWithBign signatures, BelT in CTR
 * mode, BignWrap key transport, HmacBelT and BelPRD output. The Bign key pair serves both the
 * signatures and the key transport. The 48-byte Generic key created for wrapping is reused as the
 * HMAC key. The steps run in this order and share only those two keys.
 */
package by.peltelin.examples;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.avcryptj.BelPRDParam;
import by.peltelin.crypto.avcryptj.BelPRDSecureRandom;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.bign.KeyPairGenParameterBignNamedImpl;
import by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider;
import by.peltelin.crypto.provider.SecretKeyGenericSpec;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

import sun.security.x509.X500Name;

/**
 * The AvUniversal provider (bign family) as a caller uses it: a BelT digest, a Bign key pair and BelTWithBign
 * signature, BelT/CTR encryption, Bign key transport, an HMAC-BelT and BelPRD bytes.
 */
public class AvUniversalExample {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new AvUniversalProvider());
        byte[] text = "Hello, bign".getBytes(StandardCharsets.UTF_8);

        System.out.println("BelT: " + ByteArrayUtil.toHexString(MessageDigest.getInstance("BelT").digest(text)));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("Bign");
        generator.initialize(new KeyPairGenParameterBignNamedImpl(AvPKIExtensions.BelOidBignParams1,
                new X500Name("CN=Example")));
        KeyPair pair = generator.generateKeyPair();
        System.out.println("Bign public key: " + pair.getPublic().getEncoded().length + " bytes encoded");
        Signature signer = Signature.getInstance("BelTWithBign");
        signer.initSign(pair.getPrivate());
        signer.update(text);
        byte[] signature = signer.sign();
        System.out.println("BelTWithBign signature (" + signature.length + " bytes) verified: "
                + verify(pair.getPublic(), text, signature));
        byte[] tampered = signature.clone();
        // Flipping the lowest bit of the first byte gives a signature that differs in one bit,
        // which is then checked against the unchanged message.
        tampered[0] ^= 1;
        System.out.println("tampered signature verified: " + verify(pair.getPublic(), text, tampered));

        KeyGenerator beltKeys = KeyGenerator.getInstance("BelT");
        // The cast picks the AlgorithmParameterSpec overload; a bare null would be ambiguous with
        // init(SecureRandom) and would not compile.
        beltKeys.init((AlgorithmParameterSpec) null);
        SecretKey belt = beltKeys.generateKey();
        Cipher cipher = Cipher.getInstance("BelT/CTR/NoPadding");
        // No IV is passed, so the cipher makes its own; decryption must use that same IV, which is
        // taken from getIV before the cipher is initialized again.
        cipher.init(Cipher.ENCRYPT_MODE, belt);
        byte[] encrypted = cipher.doFinal(text);
        cipher.init(Cipher.DECRYPT_MODE, belt, new IvParameterSpec(cipher.getIV()));
        System.out.println("BelT/CTR: " + ByteArrayUtil.toHexString(encrypted) + " decrypts to \""
                + new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8) + "\"");

        byte[] secret = new byte[48];
        new SecureRandom().nextBytes(secret);
        // 48 random bytes become a Generic secret key through its key spec, with the spec's second
        // argument left null.
        SecretKey generic = SecretKeyFactory.getInstance("Generic").generateSecret(new SecretKeyGenericSpec(secret, null));
        Cipher wrapper = Cipher.getInstance("BignWrap");
        wrapper.init(Cipher.WRAP_MODE, pair.getPublic());
        byte[] wrapped = wrapper.wrap(generic);
        // Unwrapping needs the private key of the pair whose public key wrapped the secret.
        wrapper.init(Cipher.UNWRAP_MODE, pair.getPrivate());
        SecretKey unwrapped = (SecretKey) wrapper.unwrap(wrapped, "Generic", Cipher.SECRET_KEY);
        // Reading the raw value back through the factory lets the result be compared byte for byte
        // with the original 48 bytes.
        SecretKeyGenericSpec spec = (SecretKeyGenericSpec) SecretKeyFactory.getInstance("Generic")
                .getKeySpec(unwrapped, SecretKeyGenericSpec.class);
        System.out.println("BignWrap: " + wrapped.length + " bytes, unwrapped key equal: "
                + Arrays.equals(secret, spec.getValue()));

        Mac mac = Mac.getInstance("HmacBelT");
        mac.init(generic);
        System.out.println("HmacBelT: " + ByteArrayUtil.toHexString(mac.doFinal(text)));

        BelPRDSecureRandom random = new BelPRDSecureRandom();
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        // The generator is keyed with 32 random bytes and a second 32-byte argument of zeros
        // before it yields output.
        random.setParam(new BelPRDParam(k, new byte[32]));
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        System.out.println("BelPRD: " + ByteArrayUtil.toHexString(bytes));
    }

    /**
     * Uses a new Signature on each call, so the two checks above are independent of each other.
     */
    private static boolean verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("BelTWithBign");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
