/*
 * Supplies the CFB mechanism code to CipherBelT and turns an optional IvParameterSpec into the
 * BelTParameters handed to setCipherParameter. When no IV is given, encryption gets 16 fresh
 * random bytes from a "BelPrd" SecureRandom, while decryption is refused because it cannot proceed
 * without the sender's IV.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import iaik.pkcs.pkcs11.parameters.BelTParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * PKCS#11 Belt CFB cipher mode.
 *
 */
public class CipherBelTCFB extends CipherBelT
{
	@Override
	protected int getMechanism()
	{
		return -1911554044;
	}

	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		BelTParameters result;

		if (params == null)
		{
			result = new BelTParameters(null);
		}
		else
		{
			// Any spec other than IvParameterSpec is rejected; a null spec falls through with a
			// null IV.
			if (params instanceof IvParameterSpec)
			{
				result = new BelTParameters(((IvParameterSpec) params).getIV());
			}
			else
			{
				throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
			}
		}

		// In a mode that is neither encrypt nor decrypt, a missing IV stays null.
		if (result.getIV() == null)
		{
			if (isEncryptMode())
			{
				result.setIV(generateIV());
			}
			else if (isDecryptMode())
			{
				throw new InvalidAlgorithmParameterException("Initialization vector (IV) must be specified.");
			}
		}

		setCipherParameter(result);
	}

	private byte[] generateIV()
	{
		try
		{
			SecureRandom sr = SecureRandom.getInstance("BelPrd");
			byte[] result = new byte[16];
			sr.nextBytes(result);
			return result;
		}
		catch (NoSuchAlgorithmException e)
		{
			// A missing "BelPrd" SecureRandom becomes an unchecked ProviderException, so init
			// fails at runtime.
			ProviderException pe = new ProviderException("Failed to generate initializing vector (IV).");
			throw pe;
		}
	}
}
