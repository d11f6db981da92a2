/*
 * Generates compound Bds key pairs on a PKCS#11 token, on top of AbstractBignKeyPairGenerator. One
 * default parameter set serves getDefaultParamSetOid and the size-based initialize, which wraps it
 * with the placeholder subject CN=temp in a generic KeyPairGenParameterImpl. The public key
 * template joins the factory's GENERATE attributes, a vendor-defined parameters attribute and the
 * subject. After generation, the handle-based factory methods delegate to the value-based ones.
 * For the public key, the value is first read from the token through a vendor-defined attribute.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.KeyPairHandle;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.TemplateFactory;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorCompoundBds extends AbstractBignKeyPairGenerator {
	private static final ObjectIdentifier PARAM_BDS_BDH_2_3_3 = AvPKIExtensions.BelOidParamsBdsBdh3;
	private static final String ALGORITHM_NAME = "CompoundBds";
	private static final int KEY_TYPE = -1911554039;
	private static final int MECHANISM = -1911554007;

	public KeyPairGeneratorCompoundBds() {
		super(ALGORITHM_NAME);
	}

	@Override
	protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException {
		return PARAM_BDS_BDH_2_3_3;
	}

	/**
	 * Any exception from building or applying the default spec is rethrown as
	 * InvalidParameterException carrying only its message.
	 */
	@Override
	public void initialize(int keysize, SecureRandom random) {
		try {
			initialize(new KeyPairGenParameterImpl(PARAM_BDS_BDH_2_3_3, new X500Name("CN=temp")));
		} catch (Exception e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	/**
	 * The handle is not needed for the private key object, so this simply delegates to the
	 * identifier-based overload.
	 */
	@Override
	protected PrivateKeyAbstr createPrivateKey(KeyPairHandle kpHandle, ObjectIdentifier paramSetOid,
			byte[] keyIdentifier) {
		return createPrivateKey(paramSetOid, keyIdentifier);
	}

	@Override
	public PublicKeyAbstr createPublicKey(KeyPairHandle kpHandle, ObjectIdentifier paramSetOid, byte[] keyIdentifier)
			throws PKCS11Exception {
		// vendor-defined attribute holding the public key value
		byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(), kpHandle.getPublicKey(),
				-1911554044L);
		// The raw value read from the token becomes the public key's value together with the given
		// OID and identifier.
		return createPublicKey(keyValue, paramSetOid, keyIdentifier);
	}

	@Override
	protected TemplateBuilder buildPublicKeyTemplate(int keyType, ObjectIdentifier paramsOid, byte[] subject) {
		TemplateBuilder tb = new TemplateBuilder();

		((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE,
				PKCS11Constants.CKO_PUBLIC_KEY, keyType, tb);

		// vendor-defined attribute holding the key parameters
		tb.append(-1911554046L, BignUtils.wrapParametersOid(paramsOid, 2));
		// The subject is appended last, after the factory attributes and the wrapped parameter set
		// OID.
		tb.append(PKCS11Constants.CKA_SUBJECT, subject);

		return tb;
	}

	@Override
	protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		return new PrivateKeyCompoundBds(getVirtualSlotId(), keyIdentifier);
	}

	@Override
	protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
		// Unlike the Bign generator, the public key here keeps the parameter set OID itself
		// instead of a parameter object.
		PublicKeyCompoundBds result = new PublicKeyCompoundBds(getVirtualSlotId(), keyIdentifier, paramSetOid,
				keyValue);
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
