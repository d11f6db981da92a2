/*
 * Exercises the AvMemoryToken provider's digests, signatures, key pair generators, GOST ciphers
 * and MAC, secret-key and key factories, key agreements, random source, key store, PIN changes and
 * encrypted private-key transport through the JCA. install registers the provider once and moves
 * AvUniversal, which shares service names, to the end of the list. This works because the tests
 * ask for services by name alone. The helpers keyPair, sign, verify, noAuth,
 * assertOneWayAgreement, gostKey and value wrap the repeated JCA calls. Tests share token state:
 * one KeyStore instance writes entries that a freshly loaded instance must see, and the PIN test
 * changes the password and restores it in a finally block.
 */
package by.peltelin.crypto.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.certstore.TestPki;
import by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider;
import by.peltelin.crypto.provider.KeyBdhSpec;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.MessageDigestParameterBhf;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.Pkcs11TokenInfo;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.crypto.provider.PublicVB;
import by.peltelin.crypto.provider.SecretKeyGostSpec;
import by.peltelin.examples.AvMemoryTokenExample;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.security.x509.X500Name;

/**
 * The AvMemoryToken provider's services through JCA, on the software token.
 */
class AvMemoryTokenProviderTest {

    /**
     * Fixed 15-byte input for every digest, signature, cipher and MAC; because 15 is not a
     * multiple of the 8-byte block, the ECB with PKCS5 padding case has to pad.
     */
    private static final byte[] TEXT = "text to protect".getBytes(StandardCharsets.UTF_8);

    /**
     * Set once in install and used by the tests that need the provider object itself, e.g. for
     * slot ids, logout and PINs.
     */
    private static AvMemoryTokenProvider provider;

    @BeforeAll
    static void install() {
        // Reuses an instance that is already registered; otherwise a new one goes at the end of
        // the list. The cast expects whatever is registered under NAME to be this class.
        provider = (AvMemoryTokenProvider) Security.getProvider(AvMemoryTokenProvider.NAME);
        if (provider == null) {
            provider = new AvMemoryTokenProvider();
            Security.addProvider(provider);
        }
        moveToEnd(AvUniversalProvider.NAME);
    }

    /**
     * The classes look the services up by name, and the two families' providers (AvMemoryToken, AvUniversal) share
     * names: the other family's provider, if installed, goes after the one under test.
     */
    static void moveToEnd(String name) {
        // removeProvider then addProvider re-appends the same instance last; if nothing is
        // registered under the name, the list is left alone.
        Provider other = Security.getProvider(name);
        if (other != null) {
            Security.removeProvider(name);
            Security.addProvider(other);
        }
    }

    @Test
    void digestsAreStreamedOnTheToken() throws Exception {
        assertDigestsStream("Bhf", "BelT");
        MessageDigest bhf = MessageDigest.getInstance("Bhf");
        ((Pkcs11MessageDigestIntf) bhf).setParameter(new MessageDigestParameterBhf(160, new byte[32]));
        assertEquals(20, bhf.digest(TEXT).length);
        MessageDigest belt = MessageDigest.getInstance("BelT");
        // BelT has to reject the parameter object that Bhf accepts.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> ((Pkcs11MessageDigestIntf) belt).setParameter(new MessageDigestParameterBhf(160, new byte[32])));
    }

    @Test
    void everyKeyPairSignsAndAWrongMessageOrKeyFails() throws Exception {
        // Pairs of key pair algorithm and signature algorithm: both Bds pair types sign with Bhf,
        // and both BdsPro pair types sign with Bhf and with BelT.
        String[][] cases = {{"Bds", "BhfWithBds"}, {"BdsBdh", "BhfWithBds"}, {"BdsPro", "BhfWithBdsPro"},
            {"BdsPro", "BelTWithBdsPro"}, {"BdsProBdh", "BhfWithBdsPro"}, {"BdsProBdh", "BelTWithBdsPro"}};
        KeyPair other = keyPair("Bds");
        for (String[] c : cases) {
            KeyPair pair = keyPair(c[0]);
            byte[] signature = sign(c[1], pair.getPrivate(), TEXT);
            assertTrue(verify(c[1], pair.getPublic(), TEXT, signature), c[0] + " " + c[1]);
            assertFalse(verify(c[1], pair.getPublic(), "changed".getBytes(), signature));
        }
        // A signature from one Bds pair must not verify under the public key of a newly generated
        // Bds pair.
        byte[] signature = sign("BhfWithBds", other.getPrivate(), TEXT);
        assertFalse(verify("BhfWithBds", keyPair("Bds").getPublic(), TEXT, signature));
        // FakePrivateKey claims the "Bds" algorithm but does not belong to the token, so initSign
        // has to refuse it.
        assertThrows(InvalidKeyException.class, () -> Signature.getInstance("BhfWithBds").initSign(new FakePrivateKey()));
    }

    @Test
    void keyPairsOfAllGeneratorsComeWithTheirParameterSets() throws Exception {
        for (String algorithm : new String[] {"Bds", "Bdh", "BdsBdh", "BdsPro", "BdsProBdh"}) {
            KeyPair pair = keyPair(algorithm);
            // Decoding the public encoding again on the token's virtual slot must give back
            // identical bytes, and both halves of a pair must carry the same id.
            PublicKey decoded = PublicKeyAbstr.generate(pair.getPublic().getEncoded(), provider.getVirtualToken()
                    .getVirtualSlotId());
            assertArrayEquals(pair.getPublic().getEncoded(), decoded.getEncoded(), algorithm);
            assertArrayEquals(((PublicKeyAbstr) pair.getPublic()).getId(), ((PrivateKeyAbstr) pair.getPrivate()).getId());
        }
        KeyPairGenerator ephemeral = KeyPairGenerator.getInstance("BdhEphemer");
        ephemeral.initialize(0);
        // The ephemeral generator reports its private key's algorithm as "BDHEphemer", spelled
        // differently from the service name "BdhEphemer".
        assertEquals("BDHEphemer", ephemeral.generateKeyPair().getPrivate().getAlgorithm());
    }

    @Test
    void gostCiphersRoundTripAndWrapKeys() throws Exception {
        SecretKey key = gostKey();
        for (String transformation : new String[] {"GOST_28147_89/ECB/PKCS5Padding", "GOST_28147_89/OFB/NoPadding",
            "GOST_28147_89/CFB/NoPadding"}) {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(TEXT);
            byte[] iv = cipher.getIV();
            // Only the first 15 bytes are compared, because ECB with padding returns 16; the two
            // stream modes return 15.
            assertFalse(Arrays.equals(TEXT, Arrays.copyOf(encrypted, TEXT.length)));
            Cipher decipher = Cipher.getInstance(transformation);
            // ECB gives no IV, so decryption gets null; OFB and CFB need the IV that encryption
            // generated.
            decipher.init(Cipher.DECRYPT_MODE, key, iv == null ? null : new IvParameterSpec(iv));
            assertArrayEquals(TEXT, decipher.doFinal(encrypted), transformation);
        }
        Cipher ofb = Cipher.getInstance("GOST_28147_89/OFB/NoPadding");
        // OFB decryption without an IV must be refused instead of picking one.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> ofb.init(Cipher.DECRYPT_MODE, key, (AlgorithmParameterSpec) null));

        SecretKey wrapped = gostKey();
        // Wrapping uses ECB without padding: a 32-byte key fills four 8-byte blocks exactly.
        Cipher wrapper = Cipher.getInstance("GOST_28147_89/ECB/NoPadding");
        wrapper.init(Cipher.WRAP_MODE, key);
        byte[] blob = wrapper.wrap(wrapped);
        wrapper.init(Cipher.UNWRAP_MODE, key);
        Key unwrapped = wrapper.unwrap(blob, "GOST_28147_89", Cipher.SECRET_KEY);
        // The keys are compared through value's raw bytes, because the unwrapped key is a
        // different object.
        assertArrayEquals(value(wrapped), value((SecretKey) unwrapped));
    }

    @Test
    void gostMacDependsOnKeyAndData() throws Exception {
        SecretKey key = gostKey();
        Mac mac = Mac.getInstance("GOST_28147_89");
        mac.init(key);
        byte[] tag = mac.doFinal(TEXT);
        // The MAC tag is 4 bytes long.
        assertEquals(4, tag.length);
        mac.update(TEXT, 0, 3);
        mac.update(TEXT, 3, TEXT.length - 3);
        assertArrayEquals(tag, mac.doFinal());
        // doFinal resets the MAC, so an empty final block and a bare doFinal must both give the
        // tag of empty input.
        assertArrayEquals(mac.doFinal(new byte[0]), mac.doFinal());
        assertFalse(Arrays.equals(tag, mac.doFinal("other".getBytes())));
        // After re-initialising with a new key, the same data has to produce a different tag.
        mac.init(gostKey());
        assertFalse(Arrays.equals(tag, mac.doFinal(TEXT)));
    }

    @Test
    void secretKeysComeFromTheGeneratorOrAValue() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("GOST_28147_89");
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        SecretKey imported = factory.generateSecret(new SecretKeyGostSpec(value, null));
        assertArrayEquals(value, value(imported));
        assertEquals(32, value(gostKey()).length);
        // A 31-byte value is refused; the import above accepted a 32-byte one, and generated keys
        // are 32 bytes too.
        assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new SecretKeyGostSpec(new byte[31], null)));

        KeyPair pair = keyPair("Bdh");
        KeyFactory keyFactory = KeyFactory.getInstance("Bdh");
        // Public key round trip: to a KeyBdhSpec, back to a key, and to a spec again, which must
        // hold the same value.
        KeyBdhSpec spec = keyFactory.getKeySpec(pair.getPublic(), KeyBdhSpec.class);
        PublicKey loaded = keyFactory.generatePublic(spec);
        assertArrayEquals(spec.getValue(), keyFactory.getKeySpec(loaded, KeyBdhSpec.class).getValue());
    }

    @Test
    void bothSidesOfAnAgreementGetTheSameKey() throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("Bdh");
        KeyPair a = ephemeralPair();
        KeyPair b = ephemeralPair();
        // NoAuth agreement between two ephemeral pairs: A gets B's public value wrapped as
        // PublicVB, B gets A's as PublicVA, and both must derive the same key.
        SecretKey keyA = noAuth(a.getPrivate(), new PublicVB(keyFactory.getKeySpec(b.getPublic(), KeyBdhSpec.class).getValue()));
        SecretKey keyB = noAuth(b.getPrivate(), new PublicVA(keyFactory.getKeySpec(a.getPublic(), KeyBdhSpec.class).getValue()));
        assertArrayEquals(value(keyA), value(keyB));

        for (String algorithm : new String[] {"Bdh", "BdsBdh", "BdsProBdh"}) {
            assertOneWayAgreement(keyPair(algorithm), algorithm);
        }
        KeyAgreement unused = KeyAgreement.getInstance("Bdh/NoAuth");
        unused.init(a.getPrivate());
        // init alone, without doPhase, leaves the agreement unfinished, so generateSecret has to
        // throw.
        assertThrows(IllegalStateException.class, () -> unused.generateSecret("GOST_28147_89"));
    }

    @Test
    void bdhPairsOnExplicitParametersAreInTheirGroup() throws Exception {
        // The JDK's DSA generator is used only as a source of a 1024-bit group p, q, g for the
        // explicit Bdh parameters.
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
        dsa.initialize(1024);
        DSAParams group = ((DSAPublicKey) dsa.generateKeyPair().getPublic()).getParams();
        byte[] p = littleEndian(group.getP());
        byte[] g = littleEndian(group.getG());
        KeyPairGenerator fresh = KeyPairGenerator.getInstance("Bdh");
        KeyPairGenerator reused = KeyPairGenerator.getInstance("Bdh");
        // reused has already been initialised with 0, fresh has not; both must honour the explicit
        // parameters given next.
        reused.initialize(0);
        for (KeyPairGenerator generator : new KeyPairGenerator[] {fresh, reused}) {
            generator.initialize(new KeyPairGenParameterBdhImpl(1024, 160, p, g, new X500Name("CN=Bdh explicit")));
            KeyPair pair = generator.generateKeyPair();
            KeyParamsListBdh parameters = ((PublicKeyBdh) pair.getPublic()).getParameters();
            assertEquals(List.of(1024, 160), List.of(parameters.getPrmL(), parameters.getPrmR()));
            assertArrayEquals(p, parameters.getPrmP());
            assertArrayEquals(g, parameters.getPrmG());
            byte[] value = KeyFactory.getInstance("Bdh").getKeySpec(pair.getPublic(), KeyBdhSpec.class).getValue();
            // The public value arrives little-endian and is reversed before BigInteger reads it;
            // y^q mod p == 1 shows that y lies in the subgroup of order q.
            AttributeConverter.reverse(value);
            assertEquals(BigInteger.ONE, new BigInteger(1, value).modPow(group.getQ(), group.getP()));
            assertOneWayAgreement(pair, "explicit parameters");
        }
    }

    @Test
    void tokenRandomIsFresh() throws Exception {
        SecureRandom random = SecureRandom.getInstance("BelPrd");
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        random.nextBytes(first);
        random.nextBytes(second);
        assertFalse(Arrays.equals(first, second));
        // generateSeed returns exactly the number of bytes requested.
        assertEquals(16, random.generateSeed(16).length);
    }

    @Test
    void keyStoreKeepsKeyEntriesOnTheToken() throws Exception {
        KeyStore store = KeyStore.getInstance("AvMemoryToken");
        store.load(null, null);
        KeyPair pair = keyPair("Bds");
        Certificate certificate = AvMemoryTokenExample.selfSigned(pair);
        store.setKeyEntry("stored", pair.getPrivate(), null, new Certificate[] {certificate});

        // A second instance loaded on its own must list the entry, so the entry lives on the token
        // and not in the first KeyStore object.
        KeyStore reloaded = KeyStore.getInstance("AvMemoryToken");
        reloaded.load(null, null);
        assertTrue(Collections.list(reloaded.aliases()).contains("stored"));
        assertTrue(reloaded.isKeyEntry("stored"));
        assertEquals(certificate, reloaded.getCertificate("stored"));
        assertNotNull(reloaded.getCreationDate("stored"));
        PrivateKey stored = (PrivateKey) reloaded.getKey("stored", null);
        // The provider is logged out before the stored key signs, and the signature must still
        // verify.
        provider.logout();
        assertTrue(verify("BhfWithBds", pair.getPublic(), TEXT, sign("BhfWithBds", stored, TEXT)));

        // A key entry with a null chain is refused.
        assertThrows(IllegalArgumentException.class, () -> reloaded.setKeyEntry("no chain", stored, null, null));
        reloaded.deleteEntry("stored");
        assertFalse(reloaded.containsAlias("stored"));
    }

    @Test
    void keyStoreListsOnlyTheAliasesOfAStoredChain() throws Exception {
        KeyStore store = KeyStore.getInstance("AvMemoryToken");
        store.load(null, null);
        // The aliases are taken before the add, because the shared token may already hold entries
        // from other tests.
        List<String> aliases = new ArrayList<>(Collections.list(store.aliases()));
        KeyPair pair = keyPair("Bds");
        TestPki pki = TestPki.get();
        // A certificate for alice, issued by the test CA with the CA key's authority key
        // identifier, valid for 86400000 ms (one day); the chain is alice followed by the CA.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(pki.ca, BigInteger.TEN, pki.now,
                new Date(pki.now.getTime() + 86400000L), new X500Principal("CN=alice"), pair.getPublic());
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(pki.ca.getPublicKey()));
        Certificate[] chain = {new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pki.caKeys.getPrivate()))), pki.ca};
        store.setKeyEntry("alice", pair.getPrivate(), null, chain);
        aliases.add("alice");

        KeyStore reloaded = KeyStore.getInstance("AvMemoryToken");
        reloaded.load(null, null);
        // Both the alias set and the size must grow by exactly one, alice, even though the chain
        // stored two certificates.
        assertEquals(Set.copyOf(aliases), Set.copyOf(Collections.list(reloaded.aliases())));
        assertEquals(aliases.size(), reloaded.size());
        assertArrayEquals(chain, reloaded.getCertificateChain("alice"));
    }

    @Test
    void tokenAdministrationRefusesAWrongPin() throws Exception {
        KeyStore.getInstance("AvMemoryToken").load(null, null);
        long slot = provider.getVirtualToken().getVirtualSlotId();
        ProviderException refused = assertThrows(ProviderException.class,
                () -> provider.setPassword(slot, "wrong".toCharArray(), "new".toCharArray()));
        assertTrue(refused.getMessage().contains("CKR_PIN_INCORRECT"));
        // The token's PIN is "password"; the finally block restores it, because later tests load
        // the same token with it.
        provider.setPassword(slot, "password".toCharArray(), "changed".toCharArray());
        try {
            provider.logout();
            // After logout, loading with the old PIN must fail with IOException, and loading with
            // the new PIN must succeed.
            assertThrows(IOException.class, () -> KeyStore.getInstance("AvMemoryToken").load(null, "password".toCharArray()));
            KeyStore.getInstance("AvMemoryToken").load(null, "changed".toCharArray());
        } finally {
            provider.setPassword(slot, "changed".toCharArray(), "password".toCharArray());
        }
        // The slot id is a long but getPkcs11TokenInfo takes an int, hence the cast.
        Pkcs11TokenInfo info = provider.getPkcs11TokenInfo((int) slot);
        assertTrue(info.isInitialized() && info.isUserPinInitialized());
    }

    @Test
    void privateKeyTravelsUnderAPassword() throws Exception {
        KeyPair pair = keyPair("BdsPro");
        // Exports the private key encrypted under "secret", parses the bytes again and imports the
        // key into the token's slot under the label "imported".
        byte[] exported = new EncryptedPrivateKeyInfo(pair.getPrivate()).encrypt("secret");
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(exported);
        info.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
        PrivateKey imported = info.decrypt("secret", "imported");
        assertArrayEquals(((PrivateKeyAbstr) pair.getPrivate()).getId(), ((PrivateKeyAbstr) imported).getId());
        assertTrue(verify("BelTWithBdsPro", pair.getPublic(), TEXT, sign("BelTWithBdsPro", imported, TEXT)));
        // A wrong password on decrypt has to fail with a ProviderException.
        assertThrows(ProviderException.class, () -> info.decrypt("wrong", "imported again"));
    }

    /** Each digest is the same whole or in parts, 32 bytes, and another for other data. */
    static void assertDigestsStream(String... algorithms) throws Exception {
        for (String algorithm : algorithms) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest(TEXT);
            // digest resets, so feeding 5 bytes and then the other 10 must give the same result as
            // the whole 15 bytes.
            md.update(TEXT, 0, 5);
            md.update(TEXT, 5, TEXT.length - 5);
            assertArrayEquals(digest, md.digest(), algorithm);
            assertEquals(32, digest.length);
            assertFalse(Arrays.equals(digest, md.digest("other".getBytes())));
        }
    }

    /**
     * Every generator in this class is initialised with 0 before it generates.
     */
    static KeyPair keyPair(String algorithm) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(0);
        return generator.generateKeyPair();
    }

    private static KeyPair ephemeralPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("BdhEphemer");
        generator.initialize(0);
        return generator.generateKeyPair();
    }

    /**
     * Single-phase NoAuth agreement from the own private key and the peer's public value, with the
     * result requested as a GOST_28147_89 key.
     */
    static SecretKey noAuth(PrivateKey own, Key other) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("Bdh/NoAuth");
        agreement.init(own);
        agreement.doPhase(other, true);
        return agreement.generateSecret("GOST_28147_89");
    }

    /** Side A, with B's public key, and side B, with its private key, agree one-way on one secret. */
    private static void assertOneWayAgreement(KeyPair sideBKeys, String message) throws Exception {
        KeyAgreement sideA = KeyAgreement.getInstance("Bdh/Oneway");
        // Side A starts without a private key; its doPhase with B's public key returns va, which B
        // needs to reach the same secret.
        sideA.init(null, (AlgorithmParameterSpec) null);
        Key va = sideA.doPhase(sideBKeys.getPublic(), true);
        SecretKey secretA = sideA.generateSecret("GOST_28147_89");
        KeyAgreement sideB = KeyAgreement.getInstance("Bdh/Oneway");
        sideB.init(sideBKeys.getPrivate(), (AlgorithmParameterSpec) null);
        sideB.doPhase(va, true);
        assertArrayEquals(value(secretA), value(sideB.generateSecret("GOST_28147_89")), message);
        // Re-initialising side B without a key turns it into an A side, and its doPhase must then
        // return a value.
        sideB.init(null, (AlgorithmParameterSpec) null);
        assertNotNull(sideB.doPhase(sideBKeys.getPublic(), true), message);
    }

    /**
     * Keeps the last 128 bytes of the big-endian two's-complement form, which drops a leading zero
     * sign byte (129 bytes become 128), then reverses them to little-endian; the number must
     * encode to at least 128 bytes.
     */
    private static byte[] littleEndian(BigInteger number) {
        byte[] bytes = number.toByteArray();
        bytes = Arrays.copyOfRange(bytes, bytes.length - 128, bytes.length);
        AttributeConverter.reverse(bytes);
        return bytes;
    }

    private static SecretKey gostKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("GOST_28147_89");
        // Passing a null parameter spec leaves the generator's parameter choice to the provider.
        generator.init((AlgorithmParameterSpec) null);
        return generator.generateKey();
    }

    private static byte[] value(SecretKey key) throws Exception {
        // Reads a GOST key's raw bytes through the factory's SecretKeyGostSpec, so keys can be
        // compared by their content.
        return ((SecretKeyGostSpec) SecretKeyFactory.getInstance("GOST_28147_89").getKeySpec(key, SecretKeyGostSpec.class))
                .getValue();
    }

    static byte[] sign(String algorithm, PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /** A private key the token does not hold. */
    private static final class FakePrivateKey implements PrivateKey {
        public String getAlgorithm() {
            return "Bds";
        }

        public String getFormat() {
            return null;
        }

        /**
         * Like getFormat, this returns null because the key has no encoding.
         */
        public byte[] getEncoded() {
            return null;
        }
    }
}
