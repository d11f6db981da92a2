/*
 * Counter-mode variant that turns a JCA parameter spec into GOST 28147-89 PKCS#11 parameters.
 * initCipherParameterSpec accepts no spec, an IvParameterSpec or a CipherParameterOID. A
 * CipherParameterOID also writes an attribute onto the session key, so a session and a session key
 * must already exist. A missing IV is generated in encrypt mode and rejected in decrypt mode.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.provider.CipherParameterOID;

import iaik.pkcs.pkcs11.parameters.GOST_28147_89Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

public class CipherGOST_28147_89_CTR extends CipherGOST_28147_89 {

	@Override
	protected int getMechanism() { return -1911554036; }

	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec parameter)
			throws InvalidAlgorithmParameterException {
		GOST_28147_89Parameters result;

		// A null spec starts with no IV, which the check below either fills or rejects.
		if (parameter == null) result = new GOST_28147_89Parameters((byte[])null);
		else if (parameter instanceof IvParameterSpec) {
			result = new GOST_28147_89Parameters(((IvParameterSpec)parameter).getIV());
		} else if (parameter instanceof CipherParameterOID) {
			CipherParameterOID spec = (CipherParameterOID) parameter;
			result = new GOST_28147_89Parameters(spec.getIV());
    		// The parameter-set OID is wrapped by BignUtils and stored on the session key handle;
    		// a token failure is rethrown as the parameter exception that JCA callers expect.
    		try {
    			// S-block attribute of the session key
    			Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), getSessionSecretKey().getHandle(),
    					-1911554045L, BignUtils.wrapSBlockOid(spec.getParamSetOID()));
			} catch (PKCS11Exception e) {
				throw new InvalidAlgorithmParameterException(e.getMessage(), e);
			}
		} else throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");

		// Decryption needs the IV that was used to encrypt, so only encrypt mode may create one;
		// in any other mode the IV stays null.
		if (result.getIV() == null) {
			if (isEncryptMode()) result.setIV(generateIV());
			else if (isDecryptMode()) throw new InvalidAlgorithmParameterException(
			"Initialization vector (IV) must be specified.");
		}

		setCipherParameter(result);
	}

	/**
	 * Draws 8 random bytes, one 64-bit block, from the named SecureRandom algorithm; if that
	 * algorithm is unavailable, an unchecked ProviderException is thrown.
	 */
	private byte[] generateIV() {
		byte[] result;

		try {
			SecureRandom random = SecureRandom.getInstance("BelPrd");
			result = new byte[8];
			random.nextBytes(result);
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException("Failed to generate initializing vector (IV).");
		}

		return result;
	}
}
