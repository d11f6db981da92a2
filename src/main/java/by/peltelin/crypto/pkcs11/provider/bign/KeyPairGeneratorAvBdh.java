/*
 * Builds PKCS#11 templates for AvBdh key pair generation and wraps the generated token objects as
 * provider keys. initialize picks between two modes. A KeyPairGenParameterBdhImpl spec supplies
 * explicit L, R, P and G values, written as vendor attributes on the public key. Any other spec
 * goes to the base class, and the public key then carries only a wrapped parameter-set OID. After
 * generation, createPublicKey reads CKA_VALUE and, when no OID is given, reads the four explicit
 * values back from the public key object.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.KeyPairHandle;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBdh;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorAvBdh 
	extends AbstractBignKeyPairGenerator
{
	/**
	 * Parameter set used by default and by initialize(int).
	 */
	private static final ObjectIdentifier PARAM_BDH_7_2_2 = 
		AvPKIExtensions.AvCAOidBaseParamsCsk;
		
	private static final String ALGORITHM_NAME = "AvBdh";
	private static final int KEY_TYPE = -1911554042;
	private static final int MECHANISM = -1911554020;

	// vendor-defined key attributes
	private static final long CKA_BIGN_PUBLIC_PARAMETERS = -1911554046L;
	private static final long CKA_AV_WBIT_L = -1912602605L;
	private static final long CKA_AV_WBIT_R = -1912602604L;
	private static final long CKA_AV_MSP_P = -1912602603L;
	private static final long CKA_AV_MSP_G = -1912602602L;
	
	/**
	 * Non-null only after initialize with a KeyPairGenParameterBdhImpl; it selects
	 * explicit-parameter mode for the templates and the subject encoding.
	 */
	private KeyPairGenParameterBdhImpl parameterBdh;

	public KeyPairGeneratorAvBdh()
	{
		super(ALGORITHM_NAME);
	}

	@Override
	protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException
	{
		return PARAM_BDH_7_2_2;
	}

	@Override
	public void initialize(int keysize, SecureRandom random)
	{
		try
		{
			// The key size and random source are not used; every call initializes with the default
			// parameter set and a fixed subject name.
			KeyPairGenParameterImpl parameter = new KeyPairGenParameterImpl(
				PARAM_BDH_7_2_2, new X500Name("CN=temp"));
					
			initialize(parameter);
		}
		catch(Exception e)
		{
			// Any failure becomes the unchecked InvalidParameterException, since this override
			// cannot throw the checked InvalidAlgorithmParameterException.
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public void initialize(AlgorithmParameterSpec parameter)
		throws InvalidAlgorithmParameterException
	{
		// An explicit-parameter spec is stored here and is not passed to the base class.
		if (parameter instanceof KeyPairGenParameterBdhImpl)
		{
			parameterBdh = (KeyPairGenParameterBdhImpl) parameter;
		}
		else
		{
			super.initialize(parameter);
			// Cleared only after the base class accepts the spec, so a rejected spec leaves the
			// earlier mode in place.
			parameterBdh = null;
		}
	}
	
	protected TemplateBuilder buildPublicKeyTemplate(int keyType)
	{
		// Starts from the template factory's GENERATE attributes for a public key of this type,
		// then adds the private and extractable flags.
		TemplateBuilder tb = new TemplateBuilder();
		
		((PeltelinProvider) getProvider()).getTemplateFactory().getAttributes(
			TemplateFactory.Operation.GENERATE, 
			iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY, keyType,
			tb); 
		
		tb.append(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE,			true);
		tb.append(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_EXTRACTABLE,			true);
		return tb;
	}

	@Override
	protected TemplateBuilder createPrivateKeyAttr()
	{
		// Private key template: factory attributes, signing enabled, not extractable, plus the
		// encoded subject.
		TemplateBuilder tb = buildPrivateKeyTemplate(getKeyType());
		return tb.append(getParamCkAttrs4PrivateKey());
	}

	protected TemplateBuilder buildPrivateKeyTemplate(int keyType)
	{
		TemplateBuilder tb = new TemplateBuilder();
		((PeltelinProvider) getProvider()).getTemplateFactory().getAttributes(
			TemplateFactory.Operation.GENERATE, 
			iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY, keyType,
			tb);
		tb.append(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_SIGN, 			true);
		tb.append(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_EXTRACTABLE, 			false);
		
		return tb;
	}
	
	private TemplateBuilder getParamCkAttrs4PublicKey()
	{
		// In OID mode the public key gets only the wrapped parameter-set OID and no subject
		// attribute.
		if (parameterBdh == null)
			return TemplateBuilder.build(
				CKA_BIGN_PUBLIC_PARAMETERS,
				BignUtils.wrapParametersOid(getParameter().getParamSetOid()));
		
		TemplateBuilder tb = new TemplateBuilder();
		
		// In explicit mode the four spec values go into vendor attributes, followed by the
		// subject.
		tb.append(CKA_AV_WBIT_L, parameterBdh.getParamL());
		tb.append(CKA_AV_WBIT_R, parameterBdh.getParamR());
		tb.append(CKA_AV_MSP_P, parameterBdh.getParamP());
		tb.append(CKA_AV_MSP_G, parameterBdh.getParamG());
		
		tb.append(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_SUBJECT, getSubjectEnc());
		
		return tb;
	}
	
	@Override
	protected TemplateBuilder createPublicKeyAttr()
	{
		TemplateBuilder tb = buildPublicKeyTemplate(getKeyType());
		return tb.append(getParamCkAttrs4PublicKey());
	}
	
	private TemplateBuilder getParamCkAttrs4PrivateKey()
	{
		return TemplateBuilder.build(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_SUBJECT, getSubjectEnc());
	}
	
	@Override
	public PublicKeyAbstr createPublicKey(KeyPairHandle kpHandle, 
		ObjectIdentifier paramSetOid, byte[] keyIdentifier)
		throws PKCS11Exception
	{
		// The key value is read first because both branches need it.
		byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), 
			getSession(), kpHandle.getPublicKey(), 
			iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_VALUE);
		
		// With no parameter-set OID, the domain parameters are rebuilt from the vendor attributes
		// of the generated public key.
		if (paramSetOid == null)
		{
			KeyParamsListBdh params = new KeyParamsListBdh();
			
			int paramL = Pkcs11Tool.getAttributeValueInt(getCryptoki(), 
				getSession(), kpHandle.getPublicKey(), CKA_AV_WBIT_L);
			
			int paramR = Pkcs11Tool.getAttributeValueInt(getCryptoki(), 
				getSession(), kpHandle.getPublicKey(), CKA_AV_WBIT_R);
			
			byte[] paramP = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), 
				getSession(), kpHandle.getPublicKey(), CKA_AV_MSP_P);
			
			byte[] paramG = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), 
				getSession(), kpHandle.getPublicKey(), CKA_AV_MSP_G);
			
			params = new KeyParamsListBdh();
			
			params.setPrmL(paramL);
			params.setPrmR(paramR);
			params.setPrmP(paramP);
			params.setPrmG(paramG);
					
			PublicKeyBdh result = 
				new PublicKeyBdh(getVirtualSlotId(), params, keyValue, keyIdentifier);
			// Only keys built from explicit parameters get the rounded-bitsize flag.
			result.setRoundedBitsize(true);
			return result;
		}
		else
		{
			return createPublicKey(keyValue, paramSetOid, keyIdentifier);
		}
	}
	
	@Override
	protected byte[] getSubjectEnc() 
	{
		// In explicit mode the subject comes only from the spec. A null name yields null rather
		// than the base class value, and an encoding IOException is rethrown as ProviderException
		// with its cause.
		if (parameterBdh != null)
		{
			X500Name subject = parameterBdh.getKeySubjectName();
			if (subject != null)
			{
				try 
				{
					return subject.getEncoded();
				} 
				catch (IOException e) 
				{
					ProviderException e1 = new ProviderException(e.getMessage());
					e1.initCause(e);
					throw e1;
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			// In OID mode the base class supplies the subject encoding.
			return super.getSubjectEnc();
		}
	}
	
	@Override
	protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid,
			byte[] keyIdentifier)
	{
		return new PublicKeyBdh(getVirtualSlotId(), paramSetOid, keyValue, keyIdentifier);
	}

	@Override
	protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier)
	{
		return new PrivateKeyBdh(getVirtualSlotId(), keyIdentifier);
	}

	@Override
	public int getKeyType()
	{
		return KEY_TYPE;
	}

	@Override
	public int getMechanism()
	{
		return MECHANISM;
	}

}
