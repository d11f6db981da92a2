package by.peltelin.crypto.pkcs11.provider;

import java.security.ProviderException;
import java.text.MessageFormat;

public class SignatureBhfWithBdsPro extends SignatureAbstr {
	
	private static final String ALGORITHM_NAME = "BhfWithBdsPro";
	
	/**
	 * Creates signature with BDS algorithm.
	 */
	public SignatureBhfWithBdsPro() {
		super(ALGORITHM_NAME);
	}

	/**
	 * Maps vendor-defined key types to vendor-defined signature mechanisms.
	 * 
	 * @see by.peltelin.crypto.pkcs11.provider.SignatureAbstr#getMechanism(long)
	 */
	@Override
	public int getMechanism(long keyType) {
		if (keyType == -1912602615L) {
			return -1912602610;
		} else if (keyType == -1912602614L) {
			return -1912602600;
		} else {
			// Any other key type, zero included, throws ProviderException. MessageFormat formats
			// the boxed Long with digit grouping, so a key type of 1234 appears as "1,234" in the
			// message.
			throw new ProviderException(MessageFormat.format("Failed to find signature mechanism for key type {0}.", Long.valueOf(keyType)));
		}
	}
}
