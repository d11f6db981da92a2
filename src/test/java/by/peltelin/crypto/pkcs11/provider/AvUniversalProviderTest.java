/*
 * Exercises the provider's digest, signature, key-pair, cipher, MAC, key-wrapping, key-agreement,
 * secret-key, TLS key derivation, random-generation and private-key export services through
 * standard JCA lookups by algorithm name. A one-time setup installs the test providers and applies
 * moveToEnd to the memory-token provider's name before any test runs. Keys are made through JCA
 * generators and factories, either directly or through the memory-token test's keyPair, sign,
 * verify and noAuth helpers. Secret keys are compared by reading their bytes back through
 * SecretKeyFactory key specs, so equality here means equal key values, not the same key object.
 * Tests share only the constant plaintext, and each builds its own keys.
 */
package by.peltelin.crypto.pkcs11.provider;

import static by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProviderTest.assertDigestsStream;
import static by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProviderTest.keyPair;
import static by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProviderTest.moveToEnd;
import static by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProviderTest.noAuth;
import static by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProviderTest.sign;
import static by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProviderTest.verify;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.certstore.TestPki;
import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.avcryptj.BelPRDBelT;
import by.peltelin.crypto.avcryptj.BelPRDParam;
import by.peltelin.crypto.avcryptj.BelPRDSecureRandom;
import by.peltelin.crypto.pkcs11.provider.bign.EncryptedPrivateKeyInfo;
import by.peltelin.crypto.pkcs11.provider.bign.KeyPairGenParameterBignNamedImpl;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyMac;
import by.peltelin.crypto.pkcs11.provider.bign.PublicKeyMac;
import by.peltelin.crypto.pkcs11.provider.bign.SecretKeyAvTLSKeyMaterial;
import by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider;
import by.peltelin.crypto.provider.AvTLSKeyMaterial;
import by.peltelin.crypto.provider.AvTLSKeyMaterialParameterSpec;
import by.peltelin.crypto.provider.AvTLSMasterSecretParameterSpec;
import by.peltelin.crypto.provider.BDHWrapParameterSpec;
import by.peltelin.crypto.provider.CipherParameterTLSMacSpec;
import by.peltelin.crypto.provider.KeyBdhSpec;
import by.peltelin.crypto.provider.KeyHeaderWrapParameterSpec;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.MessageDigestParameterBhf;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.crypto.provider.PublicVB;
import by.peltelin.crypto.provider.SecretKeyBelTSpec;
import by.peltelin.crypto.provider.SecretKeyGenericSpec;
import by.peltelin.crypto.provider.SecretKeyGostSpec;
import by.peltelin.net.tls.BignTlsPki;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
 * The AvUniversal provider's bign-family services through JCA, as callers look them up by name, on the bign memory
 * token.
 */
class AvUniversalProviderTest {

    /**
     * Shared plaintext of 15 UTF-8 bytes, which is not a whole number of cipher blocks, so padded
     * modes must pad it and stream-like modes must handle a partial block.
     */
    private static final byte[] TEXT = "text to protect".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void install() {
        // Called only for its side effect of installing the test providers; the returned value is
        // discarded.
        TestPki.provider();
        // Runs once before every test in the class, so every name lookup below sees the provider
        // order it leaves behind.
        moveToEnd(AvMemoryTokenProvider.NAME);
    }

    @Test
    void digestsRunOnTheToken() throws Exception {
        // Checks the five names, including the dotted string form of the BelT hash OID, through
        // the shared stream helper.
        assertDigestsStream("Bhf", "BelT", "AvBhf", "AvBelT", AvPKIExtensions.BelOidBeltHash256.toString());
        // The plain digest is taken first so that the effect of the parameter set on the next line
        // can be measured against it.
        MessageDigest bhf = MessageDigest.getInstance("Bhf");
        byte[] plain = bhf.digest(TEXT);
        ((Pkcs11MessageDigestIntf) bhf).setParameter(new MessageDigestParameterBhf(256, new byte[32]));
        // A different result proves the parameter is actually applied by later digest calls on the
        // same object.
        assertFalse(Arrays.equals(plain, bhf.digest(TEXT)));
        MessageDigest belt = MessageDigest.getInstance("BelT");
        // BelT refuses the Bhf parameter type outright instead of ignoring it.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> ((Pkcs11MessageDigestIntf) belt).setParameter(new MessageDigestParameterBhf(256, new byte[32])));
    }

    @Test
    void everySignatureFamilySignsAndAChangedMessageOrKeyFails() throws Exception {
        // Each row is a key-pair algorithm, the signature algorithm that signs, and an optional
        // second name that must accept the same signature; for example {"Bds", "BhfWithBds",
        // "AvBhfWithAvBds"} signs with BhfWithBds and verifies with AvBhfWithAvBds.
        String[][] cases = {{"Bign", "BelTWithBign", "BelTWithBignHash"}, {"Bign", "AvBhfWithBign", null},
            {"Bds", "BhfWithBds", "AvBhfWithAvBds"}, {"CompoundBds", "AvBhfWithAvBds", null},
            {"BdsHash", "BelTWithBdsHash", "AvBelTWithAvBdsHash"}, {"AvBdsHash", "AvBhfWithAvBdsHash", null},
            {"CompoundBdsHash", "AvBhfWithAvBdsHash", "BhfWithBds"}, {"AvCompoundBdsHash", "BelTWithBdsHash", null}};
        for (String[] c : cases) {
            KeyPair pair = keyPair(c[0]);
            byte[] signature = sign(c[1], pair.getPrivate(), TEXT);
            assertTrue(verify(c[1], pair.getPublic(), TEXT, signature), c[0] + " " + c[1]);
            // The same signature over different bytes must fail, showing the message is bound into
            // it.
            assertFalse(verify(c[1], pair.getPublic(), "changed".getBytes(), signature));
            // A freshly generated pair of the same family has a different public key, which must
            // also reject the signature.
            assertFalse(verify(c[1], keyPair(c[0]).getPublic(), TEXT, signature));
            if (c[2] != null) {
                // Cross-checks that two algorithm names reach a compatible scheme, since a
                // signature from one is accepted by the other.
                assertTrue(verify(c[2], pair.getPublic(), TEXT, signature), c[1] + " checked by " + c[2]);
            }
        }
        // Key-family mismatch is caught at initVerify, before any data is supplied.
        assertThrows(InvalidKeyException.class, () -> Signature.getInstance("BelTWithBign").initVerify(keyPair("Bds")
                .getPublic()));
    }

    @Test
    void keyPairsOfAllGeneratorsComeWithTheirIdsAndEncodings() throws Exception {
        // The last entry looks the generator up by the dotted Bign OID string rather than by a
        // name.
        for (String algorithm : new String[] {"Bign", "Bds", "BdsHash", "CompoundBds", "CompoundBdsHash", "AvBds",
            "AvBdsHash", "AvCompoundBds", "AvCompoundBdsHash", "AvBdh", AvPKIExtensions.BelOidBign.toString()}) {
            KeyPair pair = keyPair(algorithm);
            // Rebuilds a public key from its encoding in the installed provider's virtual slot, so
            // the encoding must hold everything needed to restore the key.
            PublicKey decoded = PublicKeyAbstr.generate(pair.getPublic().getEncoded(), slot());
            // The re-encoded bytes must equal the original ones exactly, so decoding loses
            // nothing.
            assertArrayEquals(pair.getPublic().getEncoded(), decoded.getEncoded(), algorithm);
            // Both halves of a generated pair carry the same id; the casts require both keys to be
            // the provider's own key classes.
            assertArrayEquals(((PublicKeyAbstr) pair.getPublic()).getId(), ((PrivateKeyAbstr) pair.getPrivate()).getId());
        }
        KeyPairGenerator bign = KeyPairGenerator.getInstance("Bign");
        // Initializes with a named parameter set and a subject name instead of the defaults used
        // by keyPair.
        bign.initialize(new KeyPairGenParameterBignNamedImpl(AvPKIExtensions.BelOidBignParams3, new X500Name("CN=384")));
        KeyPair pair = bign.generateKeyPair();
        // A sign-then-verify round trip proves the pair from the named parameters is usable.
        assertTrue(verify("BelTWithBign", pair.getPublic(), TEXT, sign("BelTWithBign", pair.getPrivate(), TEXT)));
    }

    @Test
    void beltAndGostCiphersRoundTrip() throws Exception {
        SecretKey belt = secretKey("BelT");
        SecretKey gost = secretKey("GOST_28147_89");
        String[] transformations = {"BelT/ECB/PKCS5Padding", "BelT/CBC/PKCS5Padding", "BelT/CFB/NoPadding",
            "BelT/CTR/NoPadding", "GOST_28147_89/ECB/PKCS5Padding", "GOST_28147_89/CFB/NoPadding",
            "GOST_28147_89/CTR/NoPadding"};
        for (String transformation : transformations) {
            // The BelT key serves every BelT transformation and the GOST key every GOST one,
            // chosen by the name prefix.
            SecretKey key = transformation.startsWith("BelT") ? belt : gost;
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(TEXT);
            // Padded ECB and CBC output is longer than the 15-byte input, so only an equal-length
            // prefix is compared with the plaintext.
            assertFalse(Arrays.equals(TEXT, Arrays.copyOf(encrypted, TEXT.length)), transformation);
            Cipher decipher = Cipher.getInstance(transformation);
            // ECB yields no IV, so null is passed; other modes hand the IV made at encryption init
            // to the decrypting cipher.
            decipher.init(Cipher.DECRYPT_MODE, key, cipher.getIV() == null ? null : new IvParameterSpec(cipher.getIV()));
            assertArrayEquals(TEXT, decipher.doFinal(encrypted), transformation);
        }
        Cipher ctr = Cipher.getInstance("BelT/CTR/NoPadding");
        // CTR decryption with no IV is refused at init rather than run with some default counter.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> ctr.init(Cipher.DECRYPT_MODE, belt, (AlgorithmParameterSpec) null));
    }

    @Test
    void tlsRecordCipherAppendsAMacAndRefusesAChangedRecord() throws Exception {
        SecretKey key = secretKey("BelT");
        SecretKey macKey = secretKey("BelT");
        byte[] header = "seq-type-v-len".getBytes(StandardCharsets.US_ASCII);
        // The spec carries the record header, a 16-byte array and the MAC key, and is reused
        // unchanged for both directions.
        CipherParameterTLSMacSpec spec = new CipherParameterTLSMacSpec(header, new byte[16], macKey);
        Cipher cipher = Cipher.getInstance("TLSBelTMac/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, spec);
        byte[] record = cipher.doFinal(TEXT);
        // The record is 15 + 8 = 23 bytes, so the cipher appends an 8-byte MAC to the encrypted
        // text.
        assertEquals(TEXT.length + 8, record.length);
        // Reinitializing with the same spec restores the state the MAC check needs before
        // decrypting.
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        assertArrayEquals(TEXT, cipher.doFinal(record));

        // Flips the lowest bit of the first record byte so that the MAC no longer matches.
        record[0] ^= 1;
        cipher.init(Cipher.DECRYPT_MODE, key, spec);
        ProviderException refused = assertThrows(ProviderException.class, () -> cipher.doFinal(record));
        // The failure surfaces as a ProviderException whose cause is a PKCS11Exception, and the
        // test pins its exact error code.
        assertEquals(0xC0, ((PKCS11Exception) refused.getCause()).getErrorCode());
        // Only checks that this transformation name resolves to a cipher; the cipher is not used.
        assertNotNull(Cipher.getInstance("SignatureDual/XXX/NoPadding"));
    }

    @Test
    void macsDependOnKeyAndData() throws Exception {
        // Each row is the MAC name, two different keys, and the expected tag length: 8 for BelT, 4
        // for GOST and 32 for HmacBelT.
        Object[][] cases = {{"BelT", secretKey("BelT"), secretKey("BelT"), 8},
            {"GOST_28147_89", secretKey("GOST_28147_89"), secretKey("GOST_28147_89"), 4},
            {"HmacBelT", genericKey(), genericKey(), 32}};
        for (Object[] c : cases) {
            Mac mac = Mac.getInstance((String) c[0]);
            mac.init((SecretKey) c[1]);
            byte[] tag = mac.doFinal(TEXT);
            assertEquals(c[3], tag.length, (String) c[0]);
            // Feeding the text as 3 then 12 bytes after the earlier doFinal must give the same
            // tag, so doFinal resets the MAC and chunking does not matter.
            mac.update(TEXT, 0, 3);
            mac.update(TEXT, 3, TEXT.length - 3);
            assertArrayEquals(tag, mac.doFinal());
            // A MAC over an empty array equals a MAC over no input at all.
            assertArrayEquals(mac.doFinal(new byte[0]), mac.doFinal(), (String) c[0]);
            assertFalse(Arrays.equals(tag, mac.doFinal("other".getBytes())));
            mac.init((SecretKey) c[2]);
            // Reinitializing with the second key changes the tag for the same text.
            assertFalse(Arrays.equals(tag, mac.doFinal(TEXT)));
        }
        for (String algorithm : new String[] {"BelT", "GOST_28147_89"}) {
            SecretKey key = secretKey(algorithm);
            // Wrapping a secret key as a private and a public key object lets the Signature API
            // compute and check a MAC.
            byte[] tag = sign(algorithm, new PrivateKeyMac(key), TEXT);
            assertTrue(verify(algorithm, new PublicKeyMac(key), TEXT, tag), algorithm);
            // A tag checked against different data must be rejected.
            assertFalse(verify(algorithm, new PublicKeyMac(key), "other".getBytes(), tag));
        }
    }

    @Test
    void keysTravelWrappedAndUnwrapped() throws Exception {
        SecretKey generic = genericKey();
        KeyPair bign = keyPair("Bign");
        Cipher wrapper = Cipher.getInstance("BignWrap");
        wrapper.init(Cipher.WRAP_MODE, bign.getPublic());
        // BignWrap wraps under the public key and unwraps under the private key.
        byte[] wrapped = wrapper.wrap(generic);
        wrapper.init(Cipher.UNWRAP_MODE, bign.getPrivate());
        // The unwrapped key's bytes must equal the original generic key's bytes.
        assertArrayEquals(value(generic), value(wrapper.unwrap(wrapped, "Generic", Cipher.SECRET_KEY)));
        // Unwrapping with a 16-byte key-header spec the wrap was not given makes the unwrap fail.
        wrapper.init(Cipher.UNWRAP_MODE, bign.getPrivate(), new KeyHeaderWrapParameterSpec(new byte[16]));
        assertThrows(ProviderException.class, () -> wrapper.unwrap(wrapped, "Generic", Cipher.SECRET_KEY));

        SecretKey gost = secretKey("GOST_28147_89");
        for (String algorithm : new String[] {"BDHWrap", "AvBDHWrap"}) {
            // A new CompoundBds pair is generated for each of the two wrap algorithms.
            KeyPair compound = keyPair("CompoundBds");
            // The spec starts empty; after wrapping, getDerParam returns the parameters the wrap
            // produced, which the unwrap on the next init needs.
            BDHWrapParameterSpec spec = new BDHWrapParameterSpec();
            Cipher bdh = Cipher.getInstance(algorithm);
            bdh.init(Cipher.WRAP_MODE, compound.getPublic(), spec);
            byte[] blob = bdh.wrap(gost);
            // A fresh spec built from those DER parameters is what lets the private key recover
            // the wrapped GOST key.
            bdh.init(Cipher.UNWRAP_MODE, compound.getPrivate(), new BDHWrapParameterSpec(spec.getDerParam()));
            assertArrayEquals(value(gost), value(bdh.unwrap(blob, "GOST_28147_89", Cipher.SECRET_KEY)), algorithm);
        }

        SecretKey belt = secretKey("BelT");
        Cipher ecb = Cipher.getInstance("BelT/ECB/NoPadding");
        ecb.init(Cipher.WRAP_MODE, belt);
        // A second BelT key is wrapped under the first with plain ECB and no padding.
        byte[] blob = ecb.wrap(secretKey("BelT"));
        ecb.init(Cipher.UNWRAP_MODE, belt);
        // Unwrapping with the same key gives a 32-byte BelT key back.
        assertEquals(32, value(ecb.unwrap(blob, "BelT", Cipher.SECRET_KEY)).length);
    }

    @Test
    void bothSidesOfABdhAgreementGetTheSameKey() throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("Bdh");
        KeyPair a = keyPair("BdhEphemer");
        KeyPair b = keyPair("BdhEphemer");
        // Side A's public value is read through the key factory so it can be handed to side B.
        KeyBdhSpec specA = keyFactory.getKeySpec(a.getPublic(), KeyBdhSpec.class);
        // Side B's private key spec is kept so the key can be re-imported further down.
        KeyBdhSpec privateB = keyFactory.getKeySpec(b.getPrivate(), KeyBdhSpec.class);
        // Each side wraps the peer's value as the opposite role: A receives B's value as PublicVB,
        // and B receives A's value as PublicVA.
        SecretKey keyA = noAuth(a.getPrivate(), new PublicVB(keyFactory.getKeySpec(b.getPublic(), KeyBdhSpec.class)
                .getValue()));
        SecretKey keyB = noAuth(b.getPrivate(), new PublicVA(specA.getValue()));
        // Both derived keys must have the same bytes for the agreement to be correct.
        assertArrayEquals(value(keyA), value(keyB));

        PrivateKey imported = keyFactory.generatePrivate(privateB);
        // The private key rebuilt from its spec must derive the same secret as the original one.
        assertArrayEquals(value(noAuth(imported, new PublicVA(specA.getValue()))), value(keyA));
        PublicKey loaded = keyFactory.generatePublic(specA);
        // The public value survives a spec round trip through the factory unchanged.
        assertArrayEquals(specA.getValue(), keyFactory.getKeySpec(loaded, KeyBdhSpec.class).getValue());
        KeySpec named = keyFactory.getKeySpec(keyPair("AvBdh").getPublic(), KeyBdhSpec.class);
        // A key from the AvBdh generator reports 2048 as its L value in its spec.
        assertEquals(2048, ((KeyBdhSpec) named).getL());

        KeyAgreement unused = KeyAgreement.getInstance("Bdh/NoAuth");
        unused.init(keyPair("BdhEphemer").getPrivate());
        // Asking for a secret after init but without a peer phase is an illegal state.
        assertThrows(IllegalStateException.class, () -> unused.generateSecret("GOST_28147_89"));
        // A Bds private key is refused at init for Bdh/NoAuth.
        assertThrows(InvalidKeyException.class, () -> unused.init(keyPair("Bds").getPrivate()));
    }

    @Test
    void secretKeysComeFromGeneratorsAndValues() throws Exception {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // The same random 32 bytes go into all three spec types; the second constructor argument
        // is null in each.
        KeySpec[] specs = {new SecretKeyGostSpec(bytes, null), new SecretKeyBelTSpec(bytes, null),
            new SecretKeyGenericSpec(bytes, null)};
        String[] algorithms = {"GOST_28147_89", "BelT", "Generic"};
        for (int i = 0; i < specs.length; i++) {
            SecretKey key = SecretKeyFactory.getInstance(algorithms[i]).generateSecret(specs[i]);
            // Each factory returns the provider's own secret-key class, whose value reads back
            // unchanged.
            assertInstanceOf(SecretKeyAbstr.class, key);
            assertArrayEquals(bytes, value(key), algorithms[i]);
        }
        assertThrows(InvalidKeySpecException.class,
                () -> SecretKeyFactory.getInstance("BelT").generateSecret(new SecretKeyBelTSpec(new byte[31], null)));
        // Two generated BelT keys differ; equal byte arrays would give equal BigIntegers, so this
        // compares their values.
        assertNotEquals(new BigInteger(value(secretKey("BelT"))), new BigInteger(value(secretKey("BelT"))));
        // GOST keys made with default parameters are 32 bytes long.
        assertEquals(32, value(secretKey("GOST_28147_89")).length);
    }

    @Test
    void tlsMasterSecretAndKeyMaterialAgreeOnBothSides() throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("BDH");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("BDHEphemer");
        // The group parameters L, R, P and G are read from a throwaway ephemeral key so that
        // server and client are generated in the same group.
        KeyBdhSpec group = keyFactory.getKeySpec(keyPair("BdhEphemer").getPublic(), KeyBdhSpec.class);
        generator.initialize(new KeyPairGenParameterBdhImpl(group.getL(), group.getR(), group.getP(), group.getG(), null));
        KeyPair server = generator.generateKeyPair();
        KeyPair client = generator.generateKeyPair();
        // va is the server's public value and vb the client's; each side is given the other's
        // value.
        byte[] va = keyFactory.getKeySpec(server.getPublic(), KeyBdhSpec.class).getValue();
        byte[] vb = keyFactory.getKeySpec(client.getPublic(), KeyBdhSpec.class).getValue();
        // The roles mirror the agreement test: the server sees the client's value as PublicVB, and
        // the client sees the server's value as PublicVA.
        SecretKey serverMaster = masterSecret(new PublicVB(vb), server.getPrivate());
        SecretKey clientMaster = masterSecret(new PublicVA(va), client.getPrivate());

        // Both sides derive key material from the same random 32-byte seed.
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        SecretKeyAvTLSKeyMaterial serverSide = keyMaterial(serverMaster, seed);
        SecretKeyAvTLSKeyMaterial clientSide = keyMaterial(clientMaster, seed);
        // Each row pairs the same direction as derived by server and by client, so matching
        // material proves both sides agree.
        for (AvTLSKeyMaterial[] pair : new AvTLSKeyMaterial[][] {
            {serverSide.getClientKeyMaterial(), clientSide.getClientKeyMaterial()},
            {serverSide.getServerKeyMaterial(), clientSide.getServerKeyMaterial()}}) {
            assertArrayEquals(value(pair[0].getCipherKey()), value(pair[1].getCipherKey()));
            assertArrayEquals(value(pair[0].getMacKey()), value(pair[1].getMacKey()));
            assertArrayEquals(pair[0].getIvSpec().getIV(), pair[1].getIvSpec().getIV());
            // Each IV is 8 bytes long.
            assertEquals(8, pair[0].getIvSpec().getIV().length);
        }
        // Client-write and server-write cipher keys must differ, or both directions would share a
        // key.
        assertFalse(Arrays.equals(value(serverSide.getClientKeyMaterial().getCipherKey()),
                value(serverSide.getServerKeyMaterial().getCipherKey())));
        // Changing the seed changes the derived keys.
        assertFalse(Arrays.equals(value(serverSide.getClientKeyMaterial().getCipherKey()),
                value(keyMaterial(serverMaster, new byte[32]).getClientKeyMaterial().getCipherKey())));
        KeyGenerator keyMaterial = KeyGenerator.getInstance("AvTLSKeyMaterial");
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> keyMaterial.init(new AvTLSKeyMaterialParameterSpec(genericKey(), seed, (byte[]) null)));
    }

    @Test
    void randomBytesComeFromTheTokenAndFromBelPrd() throws Exception {
        SecureRandom random = SecureRandom.getInstance("BelPrd");
        // The BelPrd random is served by the universal provider, not by the memory-token provider.
        assertEquals(AvUniversalProvider.NAME, random.getProvider().getName());
        assertFalse(Arrays.equals(random.generateSeed(32), random.generateSeed(32)));

        byte[] k = new byte[32];
        // Runs 0 and 1 use this 32-byte key; run 2 uses a different key.
        k[0] = 1;
        byte[][] outputs = new byte[3][];
        for (int i = 0; i < outputs.length; i++) {
            BelPRDSecureRandom prd = new BelPRDSecureRandom();
            // The key choice is the only thing that differs between runs, so runs 0 and 1 must
            // match and run 2 must not.
            prd.setParam(new BelPRDParam(i < 2 ? k : new byte[32], new byte[32]));
            byte[] head = new byte[20];
            byte[] tail = new byte[50];
            prd.nextBytes(head);
            prd.nextBytes(tail);
            // Draws 20 bytes then 50 bytes and joins them into one 70-byte output, so the
            // comparison also covers state carried between calls.
            outputs[i] = Arrays.copyOf(head, 70);
            System.arraycopy(tail, 0, outputs[i], 20, 50);
        }
        assertArrayEquals(outputs[0], outputs[1]);
        assertFalse(Arrays.equals(outputs[0], outputs[2]));
        // Bytes 0 to 31 differ from bytes 32 to 63, so the stream does not repeat with a 32-byte
        // period.
        assertFalse(Arrays.equals(Arrays.copyOf(outputs[0], 32), Arrays.copyOfRange(outputs[0], 32, 64)));

        SecretKey secret = genericKey();
        // next(100) returns exactly 100 bytes for the given key, label and seed.
        byte[] expansion = new BelPRDBelT(secret, "key expansion", TEXT).next(100);
        assertEquals(100, expansion.length);
        // Same key, label and seed give the same bytes, so the expansion is deterministic.
        assertArrayEquals(expansion, new BelPRDBelT(secret, "key expansion", TEXT).next(100));
        // Changing only the label changes the output.
        assertFalse(Arrays.equals(expansion, new BelPRDBelT(secret, "master secret", TEXT).next(100)));
    }

    @Test
    void aBignCertificateSignedThroughTheJdkVerifiesAndItsKeyWraps() throws Exception {
        KeyPair pair = keyPair("Bign");
        // The helper issues a self-signed certificate and parses it back through the JDK X.509
        // factory.
        X509Certificate certificate = certificate(pair);
        Signature verifier = Signature.getInstance("BelTWithBign");
        // initVerify with the certificate uses the public key it carries.
        verifier.initVerify(certificate);
        // Only the to-be-signed bytes are covered by the certificate signature.
        verifier.update(certificate.getTBSCertificate());
        assertTrue(verifier.verify(certificate.getSignature()));
        byte[] tampered = certificate.getSignature();
        // Flips one bit in byte 5 of the signature.
        tampered[5] ^= 1;
        // initVerify resets the verifier before it is fed the same to-be-signed bytes again.
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(certificate.getTBSCertificate());
        assertFalse(verifier.verify(tampered));

        Cipher wrapper = Cipher.getInstance("BignWrap");
        // The public key from the parsed certificate must still work for BignWrap, unwrapped by
        // the original private key.
        wrapper.init(Cipher.WRAP_MODE, certificate.getPublicKey());
        SecretKey generic = genericKey();
        byte[] wrapped = wrapper.wrap(generic);
        wrapper.init(Cipher.UNWRAP_MODE, pair.getPrivate());
        assertArrayEquals(value(generic), value(wrapper.unwrap(wrapped, "Generic", Cipher.SECRET_KEY)));
    }

    @Test
    void privateKeyTravelsUnderAPassword() throws Exception {
        for (String algorithm : new String[] {"Bign", "BdsHash", "CompoundBds"}) {
            KeyPair pair = keyPair(algorithm);
            // Exports the private key encrypted under a password, then parses the exported bytes
            // into a new object.
            byte[] exported = new EncryptedPrivateKeyInfo(pair.getPrivate()).encrypt("secret");
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(exported);
            // The installed provider's virtual slot id is set before decrypting; the imported key
            // is labelled on the next line.
            info.setVirtualSlotId(slot());
            PrivateKey imported = info.decrypt("secret", "imported " + algorithm);
            // Picks a signature algorithm that matches each key family.
            String signature = algorithm.equals("Bign") ? "BelTWithBign" : algorithm.equals("BdsHash") ? "BelTWithBdsHash"
                    : "BhfWithBds";
            // A signature made by the imported key verifies under the original public key, so the
            // import restored the same key.
            assertTrue(verify(signature, pair.getPublic(), TEXT, sign(signature, imported, TEXT)), algorithm);
            // A wrong password is refused with a ProviderException.
            assertThrows(ProviderException.class, () -> info.decrypt("wrong", "imported again"));
        }
    }

    private static X509Certificate certificate(KeyPair pair) throws Exception {
        X500Name name = new X500Name("CN=Bign");
        long now = System.currentTimeMillis();
        // Subject and issuer are the same name and the pair's private key signs, so the
        // certificate is self-signed, valid from now for 86400000 ms, which is 24 hours.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                BignTlsPki.certificate(name, pair.getPublic(), name, pair.getPrivate(), true, now, now + 86400000L)
                        .getEncoded()));
    }

    private static long slot() {
        // Security.getProvider returns null when nothing is registered under the name, which would
        // make this line throw; the cast requires the universal provider class.
        return ((AvUniversalProvider) Security.getProvider(AvUniversalProvider.NAME)).getVirtualToken().getVirtualSlotId();
    }

    private static SecretKey masterSecret(PublicKey other, PrivateKey own) throws Exception {
        // The other party's public value, typed as PublicVA or PublicVB, and our own private key
        // together set which side of the exchange is derived.
        KeyGenerator generator = KeyGenerator.getInstance("AvTLSMasterSecret");
        generator.init(new AvTLSMasterSecretParameterSpec(other, own));
        return generator.generateKey();
    }

    private static SecretKeyAvTLSKeyMaterial keyMaterial(SecretKey master, byte[] seed) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AvTLSKeyMaterial");
        // Derives key material from the master secret, the seed and the given OID.
        generator.init(new AvTLSKeyMaterialParameterSpec(master, seed, AvPKIExtensions.AvCSPOidGostSubstMailgov));
        return (SecretKeyAvTLSKeyMaterial) generator.generateKey();
    }

    private static SecretKey secretKey(String algorithm) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm);
        // A null spec leaves key size and parameters to the generator's defaults.
        generator.init((AlgorithmParameterSpec) null);
        return generator.generateKey();
    }

    private static SecretKey genericKey() throws Exception {
        // Generic keys here are 48 random bytes.
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        return SecretKeyFactory.getInstance("Generic").generateSecret(new SecretKeyGenericSpec(bytes, null));
    }

    /** A secret key's value, through the secret key factory of its algorithm. */
    private static byte[] value(Key key) throws Exception {
        String algorithm = key.getAlgorithm();
        // BelT and GOST have their own spec classes; any other algorithm falls back to the generic
        // spec.
        Class<? extends KeySpec> spec = algorithm.equals("BelT") ? SecretKeyBelTSpec.class
                : algorithm.equals("GOST_28147_89") ? SecretKeyGostSpec.class : SecretKeyGenericSpec.class;
        // The cast makes a non-secret key fail here with a ClassCastException.
        KeySpec keySpec = SecretKeyFactory.getInstance(algorithm).getKeySpec((SecretKey) key, spec);
        // The spec returned is matched by its runtime type, and its getValue gives the raw key
        // bytes.
        return keySpec instanceof SecretKeyBelTSpec ? ((SecretKeyBelTSpec) keySpec).getValue()
                : keySpec instanceof SecretKeyGostSpec ? ((SecretKeyGostSpec) keySpec).getValue()
                : ((SecretKeyGenericSpec) keySpec).getValue();
    }
}
