/*
 * Sets up the CFB mode of a GOST 28147-89 cipher for a PKCS#11 provider by reporting its mechanism
 * code and turning the caller's parameter spec into an IV parameter handed to the parent through
 * setCipherParameter. In encrypt mode a missing IV is filled with fresh random bytes, while
 * decrypt mode rejects it.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.parameters.AvGostIVParameter;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class CipherGOST_28147_89_CFB extends CipherGOST_28147_89 {

	@Override
	protected int getMechanism() {
		return -1912602621;
	}

	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec parameter) throws InvalidAlgorithmParameterException {
        AvGostIVParameter result = null;

        result = Pkcs11ParametersFactory.createAvGostIVParameter(parameter);

        // A null from the factory becomes an empty parameter, so the IV check below still runs.
        if(result == null) {
            result = new AvGostIVParameter(null, null);
        }

        if(result.getIV() == null) {
            if(isEncryptMode()) {
                result.setIV(this.generateIV());
            }
            else if(isDecryptMode()) {
                throw new InvalidAlgorithmParameterException("Initialization vector (IV) must be specified.");
            }
        }

        this.setCipherParameter(result);
	}

    private byte[] generateIV() {
        byte[] result = null;

        try {
            SecureRandom random = SecureRandom.getInstance("BelPrd");
            // Eight bytes match the 64-bit GOST 28147-89 block.
            result = new byte[8];
            random.nextBytes(result);
            return result;
        }
        catch (NoSuchAlgorithmException e) {
            // The checked exception becomes an unchecked ProviderException, since this method
            // declares none.
            throw new ProviderException("Failed to generate initializing vector (IV).");
        }
    }

}
