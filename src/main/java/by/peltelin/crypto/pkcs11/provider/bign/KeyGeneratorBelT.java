/*
 * Generates BelT secret keys on a PKCS#11 token through the shared Bign key generator base, which
 * is given the mechanism and key type and wraps each result either by key identifier or by object
 * handle. engineInit(int) turns a bit size into a byte length and then runs the parameter-based
 * init with a null spec. generateSecretKeyTemplate adds that length as CKA_VALUE_LEN when it is
 * nonzero.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public abstract class KeyGeneratorBelT extends AbstractBignKeyGenerator
{
	/**
	 * Requested key length in bytes; 0 means no CKA_VALUE_LEN attribute is added to the template.
	 */
	private int valueLength = 0;

	// vendor-defined BelT key generation mechanism
	@Override
	protected int getMechanism()
	{
		return -1911554047;
	}

	@Override
	protected int getKeyType()
	{
		return -1911554047;
	}

	@Override
	protected SecretKey createSecretKey(long virtualSlotId, byte[] keyIdentifier)
	{
		return new SecretKeyBelT(getVirtualSlotId(), keyIdentifier);
	}

	@Override
	protected SecretKey createSecretKey(long virtualSlotId,
		long secretKeyHandle, byte[] id)
	{
		return new SecretKeyBelTMemory(getVirtualSlotId(), secretKeyHandle, id);
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random)
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".engineInit(" + keysize + ", " +
				Util.getClassName(random) + ")");
		}
		
		// Integer division: 256 bits gives 32 bytes, and any size below 8 gives 0, which leaves
		// the length attribute out.
		this.valueLength = keysize / 8;
		try
		{
			// The null spec goes to the base class's parameter init; its checked exception is
			// rethrown as an unchecked ProviderException because this override cannot declare it.
			engineInit((AlgorithmParameterSpec) null, random);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			ProviderException pe = new ProviderException("invalid parameters");
			pe.initCause(e);
			throw pe;
		}
	}

	@Override
	protected TemplateBuilder generateSecretKeyTemplate()
	{
		TemplateBuilder tb = super.generateSecretKeyTemplate();
				
		if (valueLength != 0)
		{
			tb.append(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_VALUE_LEN, 
				valueLength);
		}
		
		return tb;
	}
}
