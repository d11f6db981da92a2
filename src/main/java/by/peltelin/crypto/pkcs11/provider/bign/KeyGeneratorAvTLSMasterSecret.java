/*
 * Derives a TLS master secret on a PKCS#11 token from an ephemeral Bign private key and the other
 * side's public value. engineInit with an AvTLSMasterSecretParameterSpec stores the private key
 * and the converted peer value, and moves the shared pkcs11Common to the key's virtual slot.
 * engineGenerateKey then runs C_DeriveKey through LoginController, gives the new token object a
 * generated CKA_ID and returns a key object that names it by slot and id. The other init overloads
 * throw, and every generate clears the stored inputs, so each derivation needs its own engineInit
 * first.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.AvTLSMasterSecretParameterSpec;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.crypto.provider.PublicVB;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class KeyGeneratorAvTLSMasterSecret extends KeyGeneratorSpi 
	implements BignExtensions, PKCS11Constants
{
	/**
	 * Holds the cryptoki, the session and the virtual slot; the package-level delegates below only
	 * forward to it, so the slot set in initParameter is the one later used by getSession().
	 */
	private Pkcs11Common pkcs11Common = new Pkcs11Common(true);
	
	/**
	 * Set by initParameter and set back to null by reset() after every generate attempt.
	 */
	private PrivateKeyBdhEphemer privateKey;
	private byte[] otherPartyPublicValue;
	
	protected PKCS11 getCryptoki()
	{
		return pkcs11Common.getCryptoki();
	}

	protected Pkcs11Session getSession()
	{
		return pkcs11Common.getSession();
	}

	long getVirtualSlotCount()
	{
		return pkcs11Common.getVirtualSlotCount();
	}

	protected long getVirtualSlotId()
	{
		return pkcs11Common.getVirtualSlotId();
	}

	long getTheVirtualSlotId()
	{
		return pkcs11Common.getTheVirtualSlotId();
	}

	Pkcs11VirtualToken getVirtualToken()
	{
		return pkcs11Common.getVirtualToken();
	}

	void release()
	{
		pkcs11Common.release();
	}

	void setVirtualSlotId(long virtualSlotId)
	{
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}
	
	@Override
	protected void engineInit(SecureRandom random)
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".engineInit(" + 
				Util.getClassName(random) + ")");
		}
		
		// Derivation needs a private key and a peer value, which only the AlgorithmParameterSpec
		// overload can supply.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".engineInit(" + params + ", " +
				Util.getClassName(random) + ")");
		}
		
		initParameter(params);
		// The random source is not used, because the derivation happens inside the token.
		initSecureRandom(random);
	}
	
	private void initParameter(AlgorithmParameterSpec algorithmparameterspec) 
		throws InvalidAlgorithmParameterException
	{
		// A null spec also fails this instanceof check, so it is rejected with the same exception.
		if( !  (algorithmparameterspec
				instanceof AvTLSMasterSecretParameterSpec)) 
		{
			throw new InvalidAlgorithmParameterException(
					"Invalid algorithm parameter specification.");
		}

		AvTLSMasterSecretParameterSpec spec = 
				(AvTLSMasterSecretParameterSpec) algorithmparameterspec;
		
		if( !  (spec.getPrivateKey() instanceof PrivateKeyBdhEphemer))
		{
			throw new InvalidAlgorithmParameterException(
					"Invalid private key type");
		}
		
		this.privateKey = (PrivateKeyBdhEphemer) spec.getPrivateKey();
		
		PublicKey publicV = spec.getPublicV();
		
		// Either side's value is accepted, so the same generator serves both ends of the
		// handshake.
		if (publicV instanceof PublicVA)
		{
			otherPartyPublicValue = ByteArrayUtil
				.reverseRet( ((PublicVA)publicV).getVAValue());
		}
		else if (publicV instanceof PublicVB)
		{
			otherPartyPublicValue = ByteArrayUtil
				.reverseRet( ((PublicVB)publicV).getVBValue());
		}
		else
		{
			throw new InvalidAlgorithmParameterException(
					"Other side publicV must be either PublicVA or PublicVB " +
					"instance");
		}
		
		// Derivation must run on the slot that holds the private key's handle, since C_DeriveKey
		// takes that handle as its base key.
		setVirtualSlotId(privateKey.getVirtualSlotId());
	}
	
	private void initSecureRandom(SecureRandom random)
	{
		// ignore
	}
	
	@Override
	protected void engineInit(int keysize, SecureRandom random)
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".engineInit(" + keysize + ", " +
				Util.getClassName(random) + ")");
		}
		
		throw new UnsupportedOperationException();
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".engineGenerateKey()");
		}
		
		try
		{
			// generateSecretKey runs as a LoginController action bound to pkcs11Common.
			return (SecretKey) LoginController.doReleasableAction(pkcs11Common,
				new LoginController.Action() 
				{
					@Override
					public Object doAction() throws PKCS11Exception 
					{
						return generateSecretKey();
					}
				});
		}
		finally
		{
			// The inputs are cleared whether derivation succeeds or throws, so a stale private key
			// or peer value is never reused.
			reset();
		}
	}
	
	private SecretKey generateSecretKey() throws PKCS11Exception
	{
		CK_MECHANISM mechanism = new CK_MECHANISM();
		
		// vendor-defined TLS master secret derivation mechanism
		mechanism.mechanism = -1911554013L;
		// The peer value goes in as the raw mechanism parameter, and the private key handle serves
		// as the base key.
		mechanism.pParameter = otherPartyPublicValue;
		
		long secretKeyHandle = getCryptoki().C_DeriveKey(getSession()
			.getSessionId(), mechanism, privateKey.getHandle(), 
			getSecretKeyTpl().toCkAttributeArray());

		// Creating the id and writing it as CKA_ID happen under one lock shared through
		// Pkcs11Tool, so other code holding that lock cannot run between the two steps.
		synchronized(Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK)
		{
			byte[] keyId = BignUtils.generateSecretKeyId(getCryptoki(), 
				getSession(), secretKeyHandle);
			Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), 
				secretKeyHandle, iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_ID, keyId);
			
			// The returned object refers to the key by virtual slot and CKA_ID, not by its session
			// handle.
			return createSecretKey(secretKeyHandle, keyId);
		}
	}
	
	/**
	 * Gives an existing token key a generated CKA_ID and returns a key object that names it by
	 * virtual slot and that id.
	 */
	protected SecretKey createSecretKey(long secretKeyHandle) 
		throws PKCS11Exception
	{
		byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), 
			secretKeyHandle);
		Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), 
			secretKeyHandle, iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_ID, id);
		return createSecretKey(getVirtualSlotId(), id);
	}

	protected SecretKey createSecretKey(long virtualSlotId, byte[] keyIdentifier) 
	{
		return new SecretKeyAvTLSMasterSecret(getVirtualSlotId(), keyIdentifier);
	}

	/**
	 * Produces a persistent generic secret that is extractable and not sensitive, and that may
	 * wrap, unwrap, sign, verify and derive, but not encrypt or decrypt.
	 */
	private TemplateBuilder getSecretKeyTpl()
	{
		TemplateBuilder tb = new TemplateBuilder();
		
		tb.append(CKA_CLASS, CKO_SECRET_KEY);
		tb.append(CKA_KEY_TYPE, CKK_GENERIC_SECRET);
		// Because it is a token object, the key outlives the session, and the returned key object
		// can find it later by CKA_ID.
		tb.append(CKA_TOKEN, true); 
		tb.append(CKA_DECRYPT, false);
		tb.append(CKA_ENCRYPT, false);
		tb.append(CKA_WRAP, true);
		tb.append(CKA_UNWRAP, true);
		tb.append(CKA_EXTRACTABLE, true);
		tb.append(CKA_SENSITIVE, false);
		tb.append(CKA_SIGN, true);
		tb.append(CKA_VERIFY, true);
		tb.append(CKA_DERIVE, true);

		return tb;
	}
	
	private void reset()
	{
		privateKey = null;
		otherPartyPublicValue = null;
	}

}
