// Stand-in for the AvToken/AvPass CSP wrapper (AvTknCSPWrapper): the library and the attached devices, as folders.
package by.peltelin.crypto.avtkncsp;

import by.peltelin.crypto.pkcs11.provider.AvMemoryTokenKeyStoreConfig;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Factory;
import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The AvToken/AvPass library. The devices attached are the sub-folders of the folder named by the system property
 * {@value #DEVICES} (none while it is unset), each named by the device's serial number; each file in a device's
 * folder is a key container named by its alias (see {@link Token}). The devices' own cryptography runs on slot 2
 * of the bign memory token.
 */
public final class TokenLibrary {

    /** The setting: the folder of the attached devices. */
    public static final String DEVICES = "by.peltelin.avtoken.dir";

    private static final long ENGINE_SLOT = 2L;

    private static long engine;

    private TokenLibrary() {
    }

    /** Starts the library: connects the devices' cryptographic engine. */
    public static synchronized void init() throws TokenException {
        try {
            String module = NativeLibraryLoader.getInstance("avjceprov").loadLibrary("avcryptokibignmt");
            engine = Pkcs11Factory.getInstance().registerVirtualToken(module, ENGINE_SLOT,
                    AvMemoryTokenKeyStoreConfig.getDefault().toInitParameter(), true).getVirtualSlotId();
        } catch (IOException | PKCS11Exception e) {
            throw failure("the AvToken library cannot start: " + e.getMessage(), e);
        }
    }

    /** The devices attached now, by serial number. */
    public static synchronized Token[] enumerate() throws TokenException {
        if (engine == 0) {
            throw new TokenException("the AvToken library is not initialised");
        }
        String devices = System.getProperty(DEVICES);
        File[] folders = devices == null ? null : new File(devices).listFiles(File::isDirectory);
        if (folders == null) {
            return new Token[0];
        }
        Arrays.sort(folders);
        Token[] tokens = new Token[folders.length];
        for (int i = 0; i < folders.length; i++) {
            tokens[i] = new Token(folders[i], engine);
        }
        return tokens;
    }

    /** The device holding the key container of that alias, or null if none does. */
    public static Token findToken(String alias) throws TokenException {
        for (Token token : enumerate()) {
            if (token.holds(alias)) {
                return token;
            }
        }
        return null;
    }

    static TokenException failure(String message, Exception cause) {
        TokenException e = new TokenException(message);
        e.initCause(cause);
        return e;
    }
}
