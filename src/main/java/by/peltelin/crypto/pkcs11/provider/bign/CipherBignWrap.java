/*
 * Abstract base for Bign key-wrapping ciphers on top of CipherWrap. It supplies the mechanism
 * code, accepts only Bign public and private keys, and turns a KeyHeaderWrapParameterSpec into
 * KeyHeaderWrapParameters stored in the inherited wrapParameter field. The spec is also kept so
 * that engineGetParameters can return it as "BignWrap" AlgorithmParameters. The
 * AlgorithmParameters form of engineInit extracts that spec and delegates to the spec form.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.KeyHeaderWrapParameterSpec;

import iaik.pkcs.pkcs11.parameters.KeyHeaderWrapParameters;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * <p>PKCS#11 Bign key wrap cipher implementation.
 *
 */
public abstract class CipherBignWrap extends CipherWrap implements BignExtensions, ProviderDependent
{
	/**
	 * Wrap parameters specification.
	 */
	private KeyHeaderWrapParameterSpec wrapParameterSpec;

	@Override
	protected int getMechanism()
	{
		return -1911554026;
	}

	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		// A null spec is replaced by a default KeyHeaderWrapParameterSpec, so after this method
		// succeeds wrapParameterSpec is non-null.
		if (params == null)
		{
			params = new KeyHeaderWrapParameterSpec();
		}
		if (params instanceof KeyHeaderWrapParameterSpec)
		{
			wrapParameterSpec = (KeyHeaderWrapParameterSpec) params;

			// A fresh KeyHeaderWrapParameters is built on each init, carrying only the key header
			// from the spec.
			wrapParameter = new KeyHeaderWrapParameters();
			((KeyHeaderWrapParameters) wrapParameter).setKeyHeader(wrapParameterSpec.getKeyHeader());
		}
		else
		{
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		}
	}

	@Override
	protected boolean isPublicKeyAcceptable(PublicKeyAbstr key)
	{
		return key instanceof PublicKeyBign;
	}


	@Override
	protected boolean isPrivateKeyAcceptable(PrivateKeyAbstr key)
	{
		return key instanceof PrivateKeyBign;
	}


	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() +
					".engineGetParameters()");
		}

		try
		{
			// Before any parameter initialization there are no parameters to report.
			if (wrapParameterSpec == null)
			{
				return null;
			}

			AlgorithmParameters params = AlgorithmParameters.getInstance("BignWrap");
			params.init(wrapParameterSpec);
			return params;
		}
		catch (Exception e)
		{
			// Any failure, such as no "BignWrap" AlgorithmParameters being available, is rethrown
			// unchecked with its cause.
			throw new ProviderException(e.getMessage(), e);
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws
			InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() +
					".engineInit(" + opmode + ", " + Util.getClassName(key) + ", " + params + ", " +
					Util.getClassName(random) + ")");
		}

		try
		{
			AlgorithmParameterSpec spec = null;
			if (params != null)
			{
				// Parameters that cannot yield a KeyHeaderWrapParameterSpec throw
				// InvalidParameterSpecException, which is reported as
				// InvalidAlgorithmParameterException.
				spec = params.getParameterSpec(KeyHeaderWrapParameterSpec.class);
			}
			// Null params are passed on as a null spec.
			engineInit(opmode, key, spec, random);
		}
		catch (InvalidParameterSpecException e)
		{
			throw new InvalidAlgorithmParameterException(e.getMessage(), e);
		}
	}

}
