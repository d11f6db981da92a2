/*
 * Derives AvTLS key material on the token. engineInit captures the master secret, the seed and an
 * optional S-block attribute; engineGenerateKey then runs one CKM_BIGN_AVTLS_KEY_MAT_DERIVE on the
 * master secret's token object. The token returns four key handles and two IVs in an output
 * struct. Each handle gets a fresh CKA_ID and is wrapped as a GOST 28147-89 secret key, and the
 * client and server halves are bundled into one SecretKeyAvTLSKeyMaterial. Only the
 * AlgorithmParameterSpec init is supported.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.AvTLSKeyMaterial;
import by.peltelin.crypto.provider.AvTLSKeyMaterialParameterSpec;

import iaik.pkcs.pkcs11.wrapper.CK_AVTLS_KEY_MAT_OUT_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_AVTLS_KEY_MAT_PARAMS;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Key material of the AvTLS (legacy) cipher suite: from the master secret and the seed C0 the token derives the client
 * and server GOST 28147-89 cipher and MAC keys (with the suite's S-block) and the two initialisation vectors.
 */
public class KeyGeneratorAvTLSKeyMaterial extends KeyGeneratorSpi 
	implements BignExtensions, PKCS11Constants
{
	/**
	 * Provides the session for derivation; its slot is reset from the master secret on each init.
	 */
	private final Pkcs11Common pkcs11Common = new Pkcs11Common(true);
	
	/**
	 * Set by engineInit; while it is null, engineGenerateKey throws IllegalStateException.
	 */
	private SecretKeyAvTLSMasterSecret masterSecret;
	private byte[] seed;
	/**
	 * The encoded S-block attribute, or null when the spec gives neither an S-block nor its OID;
	 * in that case the key template omits it.
	 */
	private byte[] sBlockAttribute;

	@Override
	protected void engineInit(SecureRandom random)
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(random) + ")");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random)
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".engineInit(" + keysize + ", " + Util.getClassName(random) + ")");
		}
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".engineInit(" + params + ", " + Util.getClassName(random) + ")");
		}
		
		// The checks run in order (spec type, then master secret type, then seed), and the first
		// one that fails decides the message.
		if (!(params instanceof AvTLSKeyMaterialParameterSpec))
		{
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		}
		AvTLSKeyMaterialParameterSpec spec = (AvTLSKeyMaterialParameterSpec) params;
		if (!(spec.getMasterSecret() instanceof SecretKeyAvTLSMasterSecret))
		{
			throw new InvalidAlgorithmParameterException("Invalid master secret type");
		}
		if (spec.getSeed() == null)
		{
			throw new InvalidAlgorithmParameterException("Seed is null");
		}
		
		masterSecret = (SecretKeyAvTLSMasterSecret) spec.getMasterSecret();
		// Cloned so that later changes to the caller's array do not alter the seed used at
		// generation.
		seed = spec.getSeed().clone();
		try
		{
			// An explicit S-block takes precedence over an S-block OID.
			sBlockAttribute = spec.getsBlock() != null ? BignUtils.wrapSBlock(spec.getsBlock())
				: spec.getsBlockOid() != null ? BignUtils.wrapSBlockOid(spec.getsBlockOid()) : null;
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw new InvalidAlgorithmParameterException("Invalid S-block: " + e.getMessage(), e);
		}
		// Derivation has to run on the slot that holds the master secret.
		pkcs11Common.setVirtualSlotId(masterSecret.getVirtualSlotId());
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".engineGenerateKey()");
		}
		if (masterSecret == null)
		{
			throw new IllegalStateException("Key generator is not initialized.");
		}
		
		return (SecretKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() 
			{
				@Override
				public Object doAction() throws PKCS11Exception 
				{
					return generateKeyMaterial();
				}
			});
	}
	
	private SecretKey generateKeyMaterial() throws PKCS11Exception
	{
		// The master secret's object is looked up by its template on each generation.
		long masterHandle = Pkcs11Tool.findObject(pkcs11Common.getCryptoki(), pkcs11Common.getSession(),
			masterSecret.getCkTemplate().toCkAttributeArray());
		
		CK_AVTLS_KEY_MAT_PARAMS params = new CK_AVTLS_KEY_MAT_PARAMS();
		params.seed = seed.clone();
		// The output struct must be allocated before C_DeriveKey, which fills it with the four
		// handles and two IVs. The handle C_DeriveKey itself returns is not used.
		params.pReturnedKeyMaterial = new CK_AVTLS_KEY_MAT_OUT_PARAMS();
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = CKM_BIGN_AVTLS_KEY_MAT_DERIVE;
		mechanism.pParameter = params;
		
		pkcs11Common.getCryptoki().C_DeriveKey(pkcs11Common.getSession().getSessionId(), mechanism, masterHandle,
			getSecretKeyTpl().toCkAttributeArray());
		
		CK_AVTLS_KEY_MAT_OUT_PARAMS out = params.pReturnedKeyMaterial;
		AvTLSKeyMaterial client = new AvTLSKeyMaterial(createSecretKey(out.hClientKey),
			createSecretKey(out.hClientMacKey), new IvParameterSpec(out.IVClient));
		AvTLSKeyMaterial server = new AvTLSKeyMaterial(createSecretKey(out.hServerKey),
			createSecretKey(out.hServerMacKey), new IvParameterSpec(out.IVServer));
		return new SecretKeyAvTLSKeyMaterial(client, server);
	}
	
	private SecretKey createSecretKey(long handle) throws PKCS11Exception
	{
		// Holding this lock keeps the generation and assignment of an identifier together with
		// respect to any other code that takes the same lock.
		synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK)
		{
			byte[] id = BignUtils.generateSecretKeyId(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle);
			Pkcs11Tool.setAttributeValue(pkcs11Common.getCryptoki(), pkcs11Common.getSession(), handle, CKA_ID, id);
			// With caching on, the key keeps its handle; otherwise it carries only the slot and
			// the identifier.
			if (pkcs11Common.getVirtualToken().isCachingEnabled())
			{
				return new SecretKeyGOST_28147_89Memory(pkcs11Common.getVirtualSlotId(), handle, id);
			}
			return new SecretKeyGOST_28147_89(pkcs11Common.getVirtualSlotId(), id);
		}
	}

	/** The template of the four derived keys: GOST 28147-89 session keys with the suite's S-block. */
	private TemplateBuilder getSecretKeyTpl()
	{
		TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(CKK_BIGN_GOST_28147_89);
		tb.append(CKA_TOKEN, false);
		if (sBlockAttribute != null)
		{
			tb.append(CKA_AV_MSP_SBLOCK, sBlockAttribute);
		}
		return tb;
	}
}
