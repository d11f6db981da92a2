package by.peltelin.crypto.pkcs11.provider.universal;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;

abstract class AbstractTokenKeyStore {

	private static final Map<Integer, AbstractTokenKeyStore> impls = new HashMap<Integer, AbstractTokenKeyStore>();

	public AbstractTokenKeyStore() throws PKCS11Exception, IOException {
		load();
	}

	public static synchronized AbstractTokenKeyStore getInstance(int provType) throws PKCS11Exception, IOException {
		if (!impls.containsKey(provType)) {
			switch (provType) {
				case 0:
					impls.put(0, new AvTokenKeyStoreImpl());
					break;
				case 1:
					impls.put(1, new AvBignKeyStoreImpl());
					break;
				default:
					throw new ProviderException("unsupported keystore impl for internal prov type: " + provType);
			}
		}
		return impls.get(provType);
	}

	/**
	 * Loading keystore content. Usually connection to device.
	 * @throws IOException
	 * @throws PKCS11Exception
	 */
	public abstract void load() throws IOException, PKCS11Exception;

	/**
	 * @param containerId
	 * @param password
	 * @return the private key, or null if none was found
	 * @throws UnrecoverableKeyException if the key cannot be recovered (e.g., the given password is wrong).
	 */
	public abstract PrivateKey getKey(String containerId, char[] password) throws UnrecoverableKeyException;

}
