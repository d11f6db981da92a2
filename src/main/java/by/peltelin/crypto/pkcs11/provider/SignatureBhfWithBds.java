/*
 * Gives SignatureAbstr the name "BhfWithBdsPro" and chooses a signature mechanism code from a key
 * type. Exactly two key type codes map to fixed mechanism codes, and every other key type throws.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.security.ProviderException;
import java.text.MessageFormat;

public class SignatureBhfWithBds extends SignatureAbstr {
	
	private static final String ALGORITHM_NAME = "BhfWithBds";
	
	/**
	 * Creates signature with BDS algorithm.
	 */
	public SignatureBhfWithBds() {
		super(ALGORITHM_NAME);
	}

	/**
	 * Maps vendor-defined key types to vendor-defined signature mechanisms.
	 * 
	 * @see by.peltelin.crypto.pkcs11.provider.SignatureAbstr#getMechanism(long)
	 */
	@Override
	public int getMechanism(long keyType) {
		if (keyType == -1912602623L) {
			return -1912602615;
		} else if (keyType == -1912602618L) {
			return -1912602595;
		} else {
			throw new ProviderException(MessageFormat.format("Failed to find signature mechanism for key type {0}.", Long.valueOf(keyType)));
		}
	}
}
