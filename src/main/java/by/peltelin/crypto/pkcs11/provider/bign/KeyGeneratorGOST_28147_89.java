/*
 * Generates GOST 28147-89 secret keys on top of AbstractBignKeyGenerator. It supplies vendor
 * mechanism and key-type constants and turns an optional parameter spec into a one-attribute
 * S-block template. It also chooses the key object returned for either an identifier alone or a
 * handle with identifier. A parameter set given as an OID, an OID string or an explicit S-block
 * all end up in the same vendor attribute.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.provider.KeyGenParameterGostSBlock;
import by.peltelin.crypto.provider.KeyGenParameterOID;
import by.peltelin.crypto.provider.KeyGenParameterOIDStr;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

import sun.security.util.ObjectIdentifier;

public abstract class KeyGeneratorGOST_28147_89 extends AbstractBignKeyGenerator
{
	// vendor-defined S-block attribute
	private static final long CKA_AV_MSP_SBLOCK = -1911554045L;

	@Override
	protected void initParameter(AlgorithmParameterSpec algorithmparameterspec) 
		throws InvalidAlgorithmParameterException
	{
		try
		{
			// With a null spec, parameterTemplate is left as it was and no S-block attribute is
			// set here.
			if (algorithmparameterspec != null)
			{
				if (algorithmparameterspec instanceof KeyGenParameterOID) 
				{
					parameterTemplate = TemplateBuilder.build(
						CKA_AV_MSP_SBLOCK, BignUtils.wrapSBlockOid(
							((KeyGenParameterOID) algorithmparameterspec)
								.getParamSetOID()));
				}
				else if (algorithmparameterspec instanceof KeyGenParameterOIDStr) 
				{
					// A malformed OID string, or a failure while wrapping, shows up as an
					// IOException that is handled below.
					parameterTemplate = TemplateBuilder.build(
						CKA_AV_MSP_SBLOCK, BignUtils.wrapSBlockOid(
							ObjectIdentifier.of(
								((KeyGenParameterOIDStr) algorithmparameterspec)
									.getParamSetOID())));
				}
				else if (algorithmparameterspec instanceof KeyGenParameterGostSBlock) 
				{
					parameterTemplate = TemplateBuilder.build(
						CKA_AV_MSP_SBLOCK, BignUtils.wrapSBlock(
							((KeyGenParameterGostSBlock) algorithmparameterspec)
								.getSBlock()));
				}
				else
					throw new InvalidAlgorithmParameterException(
							"Invalid algorithm parameter specification.");
			}
		}
		catch(IOException ioe)
		{
			// initParameter may throw only InvalidAlgorithmParameterException, so I/O failures
			// become an unchecked ProviderException that keeps the original as its cause.
			ProviderException pe = new ProviderException(ioe.getMessage());
			pe.initCause(ioe);
			throw pe;
		}
	}

	// vendor-defined GOST 28147-89 key generation mechanism
	@Override
	protected int getMechanism()
	{
		return -1911554039;
	}

	// vendor-defined GOST 28147-89 key type
	@Override
	protected int getKeyType()
	{
		return -1911554046;
	}

	@Override
	protected SecretKey createSecretKey(long virtualSlotId, byte[] keyIdentifier)
	{
		return new SecretKeyGOST_28147_89(getVirtualSlotId(), keyIdentifier);
	}

	@Override
	protected SecretKey createSecretKey(long virtualSlotId,
		long secretKeyHandle, byte[] id)
	{
		// This variant keeps the session handle as well as the id, unlike the identifier-only
		// overload above.
		return new SecretKeyGOST_28147_89Memory(getVirtualSlotId(), 
			secretKeyHandle, id);
	}
}
