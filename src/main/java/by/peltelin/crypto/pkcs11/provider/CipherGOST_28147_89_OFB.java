package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.parameters.AvGostIVParameter;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Represents OFB mode cipher for AvCRYPT GOST 28147-89 algorithm. 
 * 
 * <BR>Initialization vector <i>IV</i> (8 octets) is specified with AvGostIVParameter.
 * It must be given for decryption and is generated for encryption if missing.
 * 
 */
public class CipherGOST_28147_89_OFB extends CipherGOST_28147_89 {

	/**
	 * Constructor.
	 */
	public CipherGOST_28147_89_OFB() {
	}

	@Override
	protected int getMechanism() {
		return -1912602622;
	}

	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec cipherParamsSpec) throws InvalidAlgorithmParameterException {
		AvGostIVParameter result = null;
		result = Pkcs11ParametersFactory.createAvGostIVParameter(cipherParamsSpec);
		if (result == null)
			result = new AvGostIVParameter(null, null);
		if (result.getIV() == null) {
			if (isEncryptMode()) {
				result.setIV(generateIV());
			} else if (isDecryptMode()) {
				throw new InvalidAlgorithmParameterException(
						"Initialization vector (IV) must be specified.");
			}
		}
		setCipherParameter(result);
	}

	/**
	 * @return random 8-byte initialization vector
	 */
	private byte[] generateIV() {
		byte[] result = null;
		try {
			SecureRandom random = SecureRandom.getInstance("BelPrd");
			result = new byte[8];
			random.nextBytes(result);
		} catch (NoSuchAlgorithmException ex) {
			throw new ProviderException(
					"Failed to generate initializing vector (IV).");
		}
		return result;
	}
}
