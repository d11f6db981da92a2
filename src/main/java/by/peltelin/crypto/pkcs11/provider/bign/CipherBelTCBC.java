/*
 * Supplies the CBC variant of the BelT cipher by reporting its mechanism code and turning an init
 * parameter spec into BelTParameters with an IV, which are passed to setCipherParameter. When no
 * IV is given, encryption gets a fresh random IV of IV_SIZE bytes from a "BelPrd" SecureRandom,
 * while decryption is refused.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import iaik.pkcs.pkcs11.parameters.BelTParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

public class CipherBelTCBC extends CipherBelT {
	@Override
	protected int getMechanism() {
		// Vendor-defined BelT CBC mechanism.
		return -1911554045;
	}

	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException {
		// 1. Fill in result from paramSpec value.
		BelTParameters result = null;

		// A null spec yields parameters with a null IV, so step 2 decides where the IV comes from.
		if (paramSpec == null) {
			result = new BelTParameters(null);
		} else if (paramSpec instanceof IvParameterSpec) {
			result = new BelTParameters(((IvParameterSpec) paramSpec).getIV());		
		} else {
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		}

		// 2. Check whether is necessary to generate IV.
		if (result.getIV() == null) {
			// Only encryption may create an IV, because decryption needs the sender's IV; in any
			// other mode the IV stays null.
			if (isEncryptMode()) {
				result.setIV(generateIV());
			} else if (isDecryptMode()) {
				throw new InvalidAlgorithmParameterException(
						"Initialization vector (IV) must be specified.");
			}
		}

		// 3. Specify parameter
		setCipherParameter(result);
	}

	private byte[] generateIV() {
		try {
			// If no provider offers "BelPrd", the checked exception becomes an unchecked
			// ProviderException.
			SecureRandom random = SecureRandom.getInstance("BelPrd");
			byte[] result = new byte[IV_SIZE];
			
			random.nextBytes(result);

			return result;
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException(
					"Failed to generate initializing vector (IV).");
		}
	}
}
