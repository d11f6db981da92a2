/*
 * Generates Bign key pairs on a PKCS#11 token, building on the provider's abstract key pair
 * generator. Either initialize path leaves a Bign spec in parameterBign: a Bign spec is stored as
 * is, and a generic KeyPairGenParameterImpl is copied into a named Bign spec. That field then
 * supplies the CKA_EC_PARAMS value of the public key template through getParams, and it supplies
 * the subject encoding. After the token creates the pair, constructKeyPair derives a key
 * identifier from the public key. It writes that identifier as CKA_ID to both token objects and
 * copies identifier, subject and label onto the Java keys.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.KeyPairGeneratorAbstr;
import by.peltelin.crypto.pkcs11.provider.KeyPairHandle;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorBign extends KeyPairGeneratorAbstr implements BignExtensions {
	private static final String ALGORITHM_NAME = "Bign";
	/**
	 * Key type and mechanism codes returned by getKeyType and getMechanism; the key type also
	 * selects the template factory's attributes.
	 */
	private static final int KEY_TYPE = -1911554045;
	private static final int MECHANISM = -1911554029;
	private static final ObjectIdentifier PARAM_BIGN_CURVES_256 = AvPKIExtensions.BelOidBignParams1;
	/**
	 * Set only by the first two branches of initialize and null until then; getParams throws for a
	 * null value.
	 */
	private KeyPairGenParameterBignSpec parameterBign;

	public KeyPairGeneratorBign() {
		super(ALGORITHM_NAME);
	}

	@Override
	protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException {
		return PARAM_BIGN_CURVES_256;
	}

	/**
	 * Builds a named Bign spec from the default parameter set and the placeholder subject CN=temp,
	 * then routes it through the spec-based initialize. Any exception is rethrown as
	 * InvalidParameterException carrying only its message.
	 */
	@Override
	public void initialize(int keysize, SecureRandom random) {
		try {
			initialize(new KeyPairGenParameterBignNamedImpl(PARAM_BIGN_CURVES_256, new X500Name("CN=temp")));
		} catch (Exception e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public void initialize(AlgorithmParameterSpec parameter) throws InvalidAlgorithmParameterException {
		if (parameter instanceof KeyPairGenParameterBignSpec) {
			// This branch does not call super.initialize, so the virtual slot id is set here from
			// the provider's virtual token.
			setVirtualSlotId(((PeltelinProvider)getProvider()).getVirtualToken().getVirtualSlotId());
			parameterBign = (KeyPairGenParameterBignSpec)parameter;
		} else if (parameter instanceof KeyPairGenParameterImpl) {
			// super.initialize runs first, and its values are then read back through
			// getParameter(). Param set OID, subject and entropy are copied into a named Bign
			// spec, so the later template code only needs to read parameterBign.
			super.initialize(parameter);
			parameterBign = new KeyPairGenParameterBignNamedImpl(getParameter().getParamSetOid(),
					getParameter().getKeySubjectName());
			parameterBign.setEntropy(getParameter().getEntropy());
		} else {
			// Other spec types go only to the base class, and parameterBign keeps whatever it held
			// before.
			super.initialize(parameter);
		}
	}

	@Override
	protected KeyPair constructKeyPair(KeyPairHandle kpHandle) throws PKCS11Exception {
		// The param set OID and key identifier are passed as null because the identifier is
		// derived from this very public key on the next line.
		PublicKeyAbstr publicKey = createPublicKey(kpHandle, null, (byte[])null);
		byte[] keyIdentifier = generateKeyIdentifier(publicKey);

		// Storing the identifier as CKA_ID on the token object keeps the token and the Java key
		// under the same id.
		Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), kpHandle.getPublicKey(), PKCS11Constants.CKA_ID,
				keyIdentifier);

		publicKey.setId(keyIdentifier);
		publicKey.setSubject(parameterBign.getKeySubjectName());
		publicKey.setLabel(parameterBign.getLabel());

		PrivateKeyAbstr privateKey = createPrivateKey(kpHandle, null, keyIdentifier);

		// The private key object gets the same CKA_ID as the public key, so the two token objects
		// share one identifier.
		Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), kpHandle.getPrivateKey(), PKCS11Constants.CKA_ID,
				keyIdentifier);

		privateKey.setId(keyIdentifier);
		privateKey.setSubject(parameterBign.getKeySubjectName());
		privateKey.setLabel(parameterBign.getLabel());

		return new KeyPair(publicKey, privateKey);
	}

	@Override
	protected TemplateBuilder buildPrivateKeyTemplate(int keyType, byte[] subject) {
		TemplateBuilder tb = new TemplateBuilder();
		((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE,
				PKCS11Constants.CKO_PRIVATE_KEY, keyType, tb);
		tb.append(PKCS11Constants.CKA_SUBJECT, subject);

		return tb;
	}

	@Override
	protected TemplateBuilder createPublicKeyAttr() {
		return buildPublicKeyTemplate(getKeyType(), getSubjectEnc());
	}

	/**
	 * Combines the factory's GENERATE attributes for a public key with the CKA_EC_PARAMS template
	 * that getParams derives from parameterBign. Unlike the private template, it adds no
	 * CKA_SUBJECT here.
	 */
	protected TemplateBuilder buildPublicKeyTemplate(int keyType, byte[] subject) {
		TemplateBuilder tb = new TemplateBuilder();

		((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE,
				PKCS11Constants.CKO_PUBLIC_KEY, keyType, tb);

		tb.append(getParams().getCkTemplate());

		return tb;
	}

	/**
	 * Maps the stored spec class to its parameter encoding: a named spec becomes its OID, an
	 * implicit spec becomes NULL, and a specified ECV1 spec becomes
	 * KeyParametersBignSpecifiedECV1. Any other value, null included, throws ProviderException.
	 */
	private KeyParametersBign getParams() {
		if (parameterBign instanceof KeyPairGenParameterBignNamedImpl) {
			ObjectIdentifier paramSetOid = ((KeyPairGenParameterBignNamedImpl)parameterBign).getParamSetOid();
			return new KeyParametersBignNamed(paramSetOid);
		} else if (parameterBign instanceof KeyPairGenParameterBignImplicitImpl) {
			return new KeyParametersBignImplicit();
		} else if (parameterBign instanceof KeyPairGenParameterBignSpecifiedECV1Impl) {
			KeyPairGenParameterBignSpecifiedECV1Impl params = (KeyPairGenParameterBignSpecifiedECV1Impl)parameterBign;
			return new KeyParametersBignSpecifiedECV1();
		}
		throw new ProviderException("unknown key generation parameters");
	}

	@Override
	protected byte[] getSubjectEnc() {
		if (parameterBign != null) {
			X500Name subject = parameterBign.getKeySubjectName();
			if (subject != null)
				try {
					return subject.getEncoded();
				} catch (IOException e) {
					ProviderException e1 = new ProviderException(e.getMessage());
					e1.initCause(e);
					throw e1;
				}
		} else {
			return super.getSubjectEnc();
		}
		// Reached only when parameterBign is set but its subject is null.
		return null;
	}

	@Override
	protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		return new PrivateKeyBign(getVirtualSlotId(), keyIdentifier);
	}

	@Override
	protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		// getParams is evaluated again here, so the public key's parameters follow the current
		// parameterBign.
		PublicKeyBign result = new PublicKeyBign(getVirtualSlotId(), keyIdentifier, getParams(), keyValue);
		result.setRoundedBitsize(true);
		return result;
	}

	@Override
	public int getKeyType() {
		return KEY_TYPE;
	}

	@Override
	public int getMechanism() {
		return MECHANISM;
	}
}
