/*
 * Implements a key store backed by AvToken/AvPass devices. load loads the native libraries,
 * registers a PKCS#11 virtual token and initialises the token library. getKey later exports a
 * private key from a device and imports it into that virtual token. The virtual token created in
 * load is shared state that getKey needs for its slot id, so load must run before getKey. Each
 * export is protected by a fresh random password, which is passed both to the device export and to
 * the unwrap that follows it.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.avtkncsp.InvalidContainerPasswordException;
import by.peltelin.crypto.avtkncsp.Token;
import by.peltelin.crypto.avtkncsp.TokenException;
import by.peltelin.crypto.avtkncsp.TokenLibrary;
import by.peltelin.crypto.pkcs11.provider.AvMemoryTokenKeyStoreConfig;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyHandleWrapper;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.pkcs11.provider.bign.BignPublicKeyFactory;
import by.peltelin.crypto.pkcs11.provider.bign.EncryptedPrivateKeyInfo;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

class AvTokenKeyStoreImpl extends AbstractTokenKeyStore {

    /**
     * Near the end of load, each entry is passed to loadResource with a params/ prefix, so this
     * list decides which parameter resources get loaded.
     */
    private static final String[] PARAMS = new String[]{
            "1.2.112.0.2.0.1176.2.3.10", "1.2.112.0.2.0.1176.2.3.10.1", "1.2.112.0.2.0.1176.2.3.10.2", "1.2.112.0.2.0.1176.2.3.3",
            "1.2.112.0.2.0.1176.2.3.3.1", "1.2.112.0.2.0.1176.2.3.3.2", "1.2.112.0.2.0.1176.2.3.6", "1.2.112.0.2.0.1176.2.3.6.1",
            "1.2.112.0.2.0.1176.2.3.6.2", "1.2.112.0.2.0.34.101.45.3.1", "1.2.112.0.2.1.28147.3.1", "1.2.112.1.3.1.1.1.3",
            "1.2.112.1.3.1.1.2.3", "1.2.112.1.3.1.3.1", "1.3.6.1.4.1.12656.105.10", "1.3.6.1.4.1.12656.105.10.1",
            "1.3.6.1.4.1.12656.105.10.2", "1.3.6.1.4.1.12656.4.30", "1.3.6.1.4.1.12656.4.30.1",
            "1.3.6.1.4.1.12656.4.30.2", "1.3.6.1.4.1.12656.7.2", "1.3.6.1.4.1.12656.7.2.1", "1.3.6.1.4.1.12656.7.2.2",
            "1.3.6.1.4.1.12656.7.3", "1.3.6.1.4.1.12656.7.3.1", "1.3.6.1.4.1.12656.7.5.1", "1.3.6.1.4.1.12656.7.5.2"};

    /**
     * Only load assigns this field. getKey reads its virtual slot id after a successful export, so
     * until load has run it is null and getKey cannot finish.
     */
    private Pkcs11VirtualToken virtualToken;

    public AvTokenKeyStoreImpl() throws PKCS11Exception, IOException {
        super();
    }

    @Override
    public void load() throws IOException, PKCS11Exception {
        // This first loader loads avc before the PKCS#11 module, and the virtual token is
        // registered with the module path that it returns. The device libraries below go through a
        // second loader keyed by this loader's generated name.
        NativeLibraryLoader libraryLoader = NativeLibraryLoader.getInstance("avjceprov");
        libraryLoader.loadLibrary("avc");

        String pkcs11Lib = libraryLoader.loadLibrary("avcryptokibignmt");

        AvMemoryTokenKeyStoreConfig config = AvMemoryTokenKeyStoreConfig.getDefault();
        // Registers the PKCS#11 module as a virtual token with the default in-memory
        // configuration. Public keys on that token are then built by a Bign factory tied to the
        // same slot id.
        virtualToken = Pkcs11Factory.getInstance().registerVirtualToken(pkcs11Lib, 2L, config.toInitParameter(), true);
        virtualToken.setPublicKeyFactory(new BignPublicKeyFactory(virtualToken.getVirtualSlotId()));
        virtualToken.setDefaultPassword("12345678");

        NativeLibraryLoader nll = NativeLibraryLoader.getInstance(libraryLoader.getGeneratedName());
        // avhid is loaded only outside Windows, and ahead of the other device libraries.
        if (!nll.isWin()) {
            nll.loadLibrary("avhid");
        }
        nll.loadLibrary("AvToken");
        nll.loadLibrary("AvPass");
        nll.loadLibrary("AvTknCSP");
        nll.loadLibrary("AvTknCSPWrapper");
        for (String param : PARAMS) {
            nll.loadResource("params/" + param);
        }

        // TokenLibrary.init comes last, after every library and parameter resource is loaded. Its
        // checked TokenException is rethrown as an unchecked ProviderException with the original
        // as cause, so load still declares only IOException and PKCS11Exception.
        try {
            TokenLibrary.init();
        } catch (TokenException e) {
            ProviderException pe = new ProviderException(e.getMessage());
            pe.initCause(e);
            throw pe;
        }
    }

    @Override
    public PrivateKey getKey(String alias, char[] password) throws UnrecoverableKeyException {
        byte[] keyBytes;
        try {
            if (Util.isDebug()) {
                Util.log(getClass().getName() + ".getKey(): enumerating tokens");
            }
            Token[] tokens = TokenLibrary.enumerate();
            if (Util.isDebug()) {
                Util.log(getClass().getName() + ".getKey(): found tokens: " + tokens);
            }
            if (tokens.length == 0) {
                throw new UnrecoverableKeyException("No AvToken/AvPass devices found");
            }
            // The alias is looked up across the connected devices, and a null result is reported
            // as a missing entry rather than an error.
            Token token = TokenLibrary.findToken(alias);
            if (token == null) {
                if (Util.isDebug()) {
                    Util.log(getClass().getName() + ".getKey(): token with specified alias not found");
                }
                return null;
            } else {
                if (Util.isDebug()) {
                    Util.log(getClass().getName() + ".getKey(): token with specified alias found, serial number: " + token.getSerialNumber());
                }
            }
            SecureRandom sr;
            // Prefers the BelPrd generator and falls back to the platform default when no
            // installed provider offers it, so key export still works without AvUniversalProvider
            // registered.
            try {
                sr = SecureRandom.getInstance("BelPrd");
            } catch (NoSuchAlgorithmException e) {
                sr = new SecureRandom();
            }
            // one-time random password protecting the exported key
            final byte[] passwordBytes = new byte[20];
            sr.nextBytes(passwordBytes);

            if (Util.isDebug()) {
                Util.log(getClass().getName() + ".getKey(): exporting private key");
            }
            // The container password is converted to a String, so a null password fails here with
            // a NullPointerException. The same 20 random bytes are used for this export and for
            // the unwrap below, so they must not change between the two calls.
            keyBytes = token.exportKey(alias, new String(password), passwordBytes);
            EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(keyBytes);
            // Binding to the virtual slot from load makes the decrypted key a handle on that
            // virtual token.
            epki.setVirtualSlotId(virtualToken.getVirtualSlotId());
            if (Util.isDebug()) {
                Util.log(getClass().getName() + ".getKey(): decrypting private key");
            }
            PrivateKeyHandleWrapper pkhw = epki.decryptWrapped(passwordBytes, alias);
            return pkhw.getPrivateKey();
        } catch (InvalidContainerPasswordException e) {
            UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
            uke.initCause(e);
            throw uke;
        } catch (TokenException e) {
            UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
            uke.initCause(e);
            throw uke;
        } catch (InvalidKeyException e) {
            UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
            uke.initCause(e);
            throw uke;
        }
    }
}
