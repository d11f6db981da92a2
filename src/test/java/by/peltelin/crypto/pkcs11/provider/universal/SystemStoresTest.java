package by.peltelin.crypto.pkcs11.provider.universal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.avtkncsp.InvalidContainerPasswordException;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.ProviderFactory;
import by.peltelin.crypto.pkcs11.provider.bign.EncryptedPrivateKeyInfo;
import by.peltelin.crypto.pkcs11.provider.bign.PublicKeyBign;
import by.peltelin.crypto.util.NativeLibraryLoader;
import by.peltelin.net.tls.BignTlsPki;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.x509.X500Name;
import sun.security.x509.X509CRLEntryImpl;
import sun.security.x509.X509CRLImpl;

/**
 * The operating system's certificate stores of the AvUniversal provider (KeyStore AvRoot and AvPersonal, CertStore
 * AvCA) over folders of certificates and CRLs, and the personal keys on an AvToken container and an AvBign device.
 */
class SystemStoresTest {

    private static final String STORES = "by.peltelin.universal.stores";
    private static final String AVTOKEN_DEVICES = "by.peltelin.avtoken.dir";
    private static final String AVBIGN_SLOTS = "by.peltelin.p11soft.avbign.slots";
    private static final byte[] TEXT = "text to sign".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path folder;

    private static Path stores;
    private static KeyPair caKeys;
    private static X509Certificate root;
    private static X509Certificate ca;
    private static X509CRL crl;

    @BeforeAll
    static void storesWithARootAndACa() throws Exception {
        ProviderFactory.addAvUniversalProvider();
        KeyPair rootKeys = bignKeys();
        caKeys = bignKeys();
        root = certificate("CN=Root", rootKeys.getPublic(), "CN=Root", rootKeys.getPrivate());
        ca = certificate("CN=CA", caKeys.getPublic(), "CN=Root", rootKeys.getPrivate());
        Date now = new Date();
        X509CRLImpl list = new X509CRLImpl(new X500Name("CN=CA"), now, new Date(now.getTime() + 86400000L),
                new X509CRLEntry[] {new X509CRLEntryImpl(BigInteger.TEN, now)});
        list.sign(caKeys.getPrivate(), "BelTWithBign");
        crl = list;
        stores = folder.resolve("stores");
        write(stores.resolve("ROOT/root"), root.getEncoded());
        write(stores.resolve("ROOT/notes.txt"), "not a certificate".getBytes());
        write(stores.resolve("CA/ca"), ca.getEncoded());
        write(stores.resolve("CA/ca.crl"), crl.getEncoded());
        Files.createDirectories(stores.resolve("MY"));
        System.setProperty(STORES, stores.toString());
    }

    @AfterAll
    static void unset() {
        System.clearProperty(STORES);
        System.clearProperty(AVBIGN_SLOTS);
    }

    @Test
    void rootStoreListsTheRootCertificates() throws Exception {
        KeyStore store = KeyStore.getInstance("AvRoot");
        store.load(null, null);
        List<String> aliases = Collections.list(store.aliases());
        assertEquals(1, aliases.size());
        assertTrue(aliases.get(0).startsWith("root keyhash:"), aliases.get(0));
        assertEquals(root, store.getCertificate(aliases.get(0)));
        assertEquals(aliases.get(0), store.getCertificateAlias(root));
    }

    @Test
    void caStoreReturnsTheCaCertificatesAndCrls() throws Exception {
        CertStore store = CertStore.getInstance("AvCA", null);
        assertEquals(Set.of(ca), Set.copyOf(store.getCertificates(null)));
        assertEquals(Set.of(crl), Set.copyOf(store.getCRLs(null)));
        X509CertSelector other = new X509CertSelector();
        other.setSubject(new X500Principal("CN=Other"));
        assertTrue(store.getCertificates(other).isEmpty());
    }

    @Test
    void storesFailWithoutTheirFolder() throws Exception {
        try {
            System.clearProperty(STORES);
            assertThrows(ProviderException.class, () -> KeyStore.getInstance("AvRoot").load(null, null));
            assertThrows(CertStoreException.class, () -> CertStore.getInstance("AvCA", null).getCRLs(null));
            System.setProperty(STORES, folder.resolve("nothing").toString());
            assertThrows(ProviderException.class, () -> KeyStore.getInstance("AvPersonal").load(null, null));
        } finally {
            System.setProperty(STORES, stores.toString());
        }
    }

    @Test
    void avTokenContainerKeySigns() throws Exception {
        KeyPair keys = personal("MY/0/signer", "CN=Signer");
        byte[] container = new EncryptedPrivateKeyInfo(keys.getPrivate()).encrypt("container pin");
        write(folder.resolve("avtoken/0001/signer"), container);
        personal("MY/0/lost", "CN=Lost");
        KeyStore store = KeyStore.getInstance("AvPersonal");
        store.load(null, null);
        assertTrue(Collections.list(store.aliases()).containsAll(List.of("signer", "lost")));
        Certificate[] chain = store.getCertificateChain("signer");
        assertEquals(2, chain.length);
        assertEquals(ca, chain[1]);

        assertEquals("No AvToken/AvPass devices found", assertThrows(UnrecoverableKeyException.class,
                () -> store.getKey("signer", "container pin".toCharArray())).getMessage());
        System.setProperty(AVTOKEN_DEVICES, folder.resolve("avtoken").toString());
        try {
            PrivateKey key = (PrivateKey) store.getKey("signer", "container pin".toCharArray());
            assertTrue(verify(chain[0].getPublicKey(), sign(key)));
            UnrecoverableKeyException refused = assertThrows(UnrecoverableKeyException.class,
                    () -> store.getKey("signer", "wrong".toCharArray()));
            assertInstanceOf(InvalidContainerPasswordException.class, refused.getCause());
            assertNull(store.getKey("lost", "container pin".toCharArray()));
        } finally {
            System.clearProperty(AVTOKEN_DEVICES);
        }
    }

    @Test
    void avBignDeviceKeySigns() throws Exception {
        KeyPair keys = personal("MY/1/device", "CN=Device");
        KeyStore store = KeyStore.getInstance("AvPersonal");
        store.load(null, null);
        char[] pin = "device pin".toCharArray();
        assertEquals("No AvBign devices found",
                assertThrows(UnrecoverableKeyException.class, () -> store.getKey("device", pin)).getMessage());

        System.setProperty(AVBIGN_SLOTS, "1");
        String module = NativeLibraryLoader.getInstance("avjceprov").loadLibrary("avcryptokibign");
        Pkcs11VirtualToken device = Pkcs11Factory.getInstance().registerVirtualToken(module, 1L, null, false);
        device.initToken(1L, "AvBign", "so pin".toCharArray());
        device.loginAs("so pin".toCharArray(), PKCS11Constants.CKU_SO);
        device.initPin(pin);
        device.logout();
        device.login(pin);
        EncryptedPrivateKeyInfo transport = new EncryptedPrivateKeyInfo(new EncryptedPrivateKeyInfo(keys.getPrivate())
                .encrypt("transport"));
        transport.setVirtualSlotId(device.getVirtualSlotId());
        transport.decrypt("transport", "device");
        Pkcs11Common session = new Pkcs11Common(device);
        Pkcs11Tool.createObject(session.getCryptoki(), session.getSession(), ((PublicKeyBign) keys.getPublic())
                .getCkTemplate().append(PKCS11Constants.CKA_PRIVATE, false).append(PKCS11Constants.CKA_LABEL, "device")
                .toCkAttributeArray());
        session.release();
        device.logout();

        PrivateKey key = (PrivateKey) store.getKey("device", pin);
        assertTrue(verify(store.getCertificate("device").getPublicKey(), sign(key)));
        assertEquals("Invalid container password", assertThrows(UnrecoverableKeyException.class,
                () -> store.getKey("device", "wrong".toCharArray())).getMessage());
    }

    /** A bign key pair and its certificate from the CA, written (with the CA's) to a personal store's file. */
    private static KeyPair personal(String file, String subject) throws Exception {
        KeyPair keys = bignKeys();
        ByteArrayOutputStream chain = new ByteArrayOutputStream();
        chain.write(certificate(subject, keys.getPublic(), "CN=CA", caKeys.getPrivate()).getEncoded());
        chain.write(ca.getEncoded());
        write(stores.resolve(file), chain.toByteArray());
        return keys;
    }

    private static KeyPair bignKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Bign");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A certificate signed by BelTWithBign, valid for a day; those the root issues are CAs'. */
    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey)
            throws Exception {
        long now = System.currentTimeMillis();
        return BignTlsPki.certificate(new X500Name(subject), key, new X500Name(issuer), issuerKey,
                issuer.equals("CN=Root"), now, now + 86400000L);
    }

    private static byte[] sign(PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("BelTWithBign");
        signature.initSign(key);
        signature.update(TEXT);
        return signature.sign();
    }

    private static boolean verify(PublicKey key, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("BelTWithBign");
        verifier.initVerify(key);
        verifier.update(TEXT);
        return verifier.verify(signature);
    }

    private static void write(Path file, byte[] data) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
