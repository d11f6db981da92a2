/*
 * Generates secret keys as PKCS#11 session objects for a JCA KeyGeneratorSpi; subclasses supply
 * the mechanism, the key type and the resulting SecretKey class. Only engineInit with an
 * AlgorithmParameterSpec is supported: it picks the virtual slot and turns the spec into
 * parameterTemplate, so it must run before engineGenerateKey. Generation appends that template to
 * a fixed secret-key template and calls C_GenerateKey. It then assigns a generated CKA_ID under a
 * shared lock and wraps the ID in the subclass's key object.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public abstract class KeyGeneratorAbstr extends KeyGeneratorSpi implements ProviderDependent,
		PKCS11Constants, PeltelinExtensions {

	private Pkcs11Common pkcs11Common = new Pkcs11Common(true);

	/**
	 * Set by initParameter and appended to every generation template; stays unset until engineInit
	 * with parameters has run.
	 */
	protected TemplateBuilder parameterTemplate;

	protected KeyGeneratorAbstr() {
	}

	protected PKCS11 getCryptoki() {
		return pkcs11Common.getCryptoki();
	}

	protected Pkcs11Session getSession() {
		return pkcs11Common.getSession();
	}

	long getVirtualSlotCount() {
		return pkcs11Common.getVirtualSlotCount();
	}

	protected long getVirtualSlotId() {
		return pkcs11Common.getVirtualSlotId();
	}

	long getTheVirtualSlotId() {
		return pkcs11Common.getTheVirtualSlotId();
	}

	protected Pkcs11VirtualToken getVirtualToken() {
		return pkcs11Common.getVirtualToken();
	}

	void release() {
		pkcs11Common.release();
	}

	void setVirtualSlotId(long virtualSlotId) {
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}

	@Override
	protected void engineInit(SecureRandom random) {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(random) + ")");
		// Initialisation with only a random source or a key size is not supported; the parameter
		// form must be used.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineInit(" + params + ", " + Util.getClassName(random) + ")");

		// Chooses the slot first, then builds the parameter template.
		initVirtualSlot();
		initParameter(params);
		initSecureRandom(random);
	}

	/**
	 * @see Pkcs11ParametersFactory#createKeyGenParameterCkTemplate(AlgorithmParameterSpec)
	 */
	protected void initParameter(AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException {
		parameterTemplate = Pkcs11ParametersFactory
				.createKeyGenParameterCkTemplate(params);
	}

	private void initSecureRandom(SecureRandom random) {
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random) {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineInit(" + keysize + ", "
				+ Util.getClassName(random) + ")");
		throw new UnsupportedOperationException();
	}

	/**
	 * Hooks for subclasses: the mechanism passed to C_GenerateKey, the value written as
	 * CKA_KEY_TYPE, and the factory that wraps a slot ID and key identifier into a SecretKey.
	 */
	protected abstract int getMechanism();
	protected abstract int getKeyType();
	protected abstract SecretKey createSecretKey(long virtualSlotId, byte[] keyIdentifier);

	@Override
	protected SecretKey engineGenerateKey() {
		if (Util.isDebug()) Util.log(getClass().getName() + ".engineGenerateKey()");

		// engineGenerateKey does not choose a slot itself, so the slot and parameters come from
		// the earlier engineInit.
		return (SecretKey) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
			public Object doAction() throws PKCS11Exception {
				return generateSecretKey();
			}
		});
	}

	private SecretKey generateSecretKey() throws PKCS11Exception {
		TemplateBuilder secretKeyTpl = generateSecretKeyTemplate();
		CK_MECHANISM secretKeyMech = new CK_MECHANISM();
		secretKeyMech.mechanism = getMechanism();
		long secretKeyHandle = getCryptoki().C_GenerateKey(
				getSession().getSessionId(), secretKeyMech,
				secretKeyTpl.toCkAttributeArray());

		SecretKey key;
		// The shared static lock makes generating an ID and writing it as CKA_ID one step with
		// respect to any other code holding the same lock.
		synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
			key = createSecretKey(secretKeyHandle);
		}
		return key;
	}

	/**
	 * Derives an ID from the new object's handle, stores it as CKA_ID on that object, then lets
	 * the subclass wrap slot and ID; the returned key names the object by this ID rather than by
	 * handle.
	 */
	protected SecretKey createSecretKey(long secretKeyHandle)
			throws PKCS11Exception {
		byte[] id = Pkcs11Tool.generateSecretKeyId(getCryptoki(), getSession(),
				secretKeyHandle);
		Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secretKeyHandle, CKA_ID, id);
		return createSecretKey(getVirtualSlotId(), id);
	}

	/**
	 * The fixed attributes come first, and the parameter template's entries are appended after
	 * them.
	 */
	protected TemplateBuilder generateSecretKeyTemplate() {
		TemplateBuilder tb = buildCkTemplate(getKeyType());
		return tb.append(parameterTemplate);
	}

	/**
	 * Builds a session, non-sensitive, extractable key usable for encrypt, decrypt, wrap, unwrap,
	 * sign and verify; it is public and static so other code can build the same base template for
	 * a given key type.
	 */
	public static TemplateBuilder buildCkTemplate(int keyType) {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, CKO_SECRET_KEY);
		tb.append(CKA_KEY_TYPE, keyType);
		tb.append(CKA_TOKEN, false);
		tb.append(CKA_DECRYPT, true);
		tb.append(CKA_ENCRYPT, true);
		tb.append(CKA_WRAP, true);
		tb.append(CKA_UNWRAP, true);
		tb.append(CKA_EXTRACTABLE, true);
		tb.append(CKA_SENSITIVE, false);
		tb.append(CKA_SIGN, true);
		tb.append(CKA_VERIFY, true);
		return tb;
	}

	public abstract PeltelinProvider getProvider();

	/**
	 * Acts only when no slot is set yet. It uses the provider's soft token if the provider reports
	 * using one and has no virtual token, and otherwise takes the virtual token's slot.
	 */
	public void initVirtualSlot() {
		if (getTheVirtualSlotId() == 0) {
			PeltelinProvider provider = getProvider();
			if (provider.isUsingSoftToken() && provider.getVirtualToken() == null) {
				pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
			} else {
				pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
			}
		}
	}

}
