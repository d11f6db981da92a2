package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.KeyAgreementAbstr;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.Pkcs11KeySpec;
import by.peltelin.crypto.provider.PublicVA;
import by.peltelin.crypto.provider.PublicVB;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;

public abstract class KeyAgreementBDHNoAuth extends KeyAgreementAbstr implements BignExtensions {

	/** Algorithm state flag. */
	private static final int STATE_NOOPERATION_PERFORMED = 0;

	/** Algorithm state flag. */
	private static final int STATE_INIT_PERFORMED = 1;

	/** Algorithm state flag. */
	private static final int STATE_DOPHASE_PERFORMED = 2;

	/** Ephemeral private key. */
	private PrivateKeyBdhEphemer privateKey;

	/** Underlying mechanism type. */
	private int mechanismType;

	private TemplateBuilder paramTemplate;

	/** State of currently performed operation. */
	private int state = STATE_NOOPERATION_PERFORMED;

	/** Other party public value. */
	private byte[] otherPartyPublicValue;

	private Pkcs11KeySpec secretKeySpec;

	/** {@inheritDoc}. */
	@Override
	protected Key engineDoPhase(final Key key, final boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineDoPhase(" + Util.getClassName(key) + ", " + lastPhase + ")");
		}
		if (state != STATE_INIT_PERFORMED) {
			throw new IllegalStateException("KeyAgreement algorithm not initialized.");
		}
		initPublicKey(key);		
		LoginController.doUnreleasableAction(pkcs11Common, 
				new LoginController.VoidAction() {			
					@Override
					public void doAction() throws PKCS11Exception {
						doPhaseInner();
					}
				});

		state = STATE_DOPHASE_PERFORMED;
		return null;
	}

	private void doPhaseInner() throws PKCS11Exception {
		Pkcs11KeySpec result = null;
		final CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = mechanismType;
		mechanism.pParameter = otherPartyPublicValue;
		result = deriveInner(mechanism, privateKey.getHandle());
		secretKeySpec = result;
	}

	/**
	 * Make derive key operation with supplied mechanism and key handle.
	 * 
	 * @param mechanism
	 *            PKCS#11 mechanism.
	 * @param keyHandle
	 *            PKCS#11 key handle.
	 * 
	 * @return <code>Pkcs11KeySpec</code> instance.
	 * 
	 * @throws PKCS11Exception
	 *             in case of underlying PKCS#11 wrapper throws and
	 *             PKCS11Exception.
	 */
	private Pkcs11KeySpec deriveInner(final CK_MECHANISM mechanism, final long keyHandle) throws PKCS11Exception {
		Pkcs11KeySpec result = null;
		try {
			final long secrteKeyHandle = getCryptoki().C_DeriveKey(getSession().getSessionId(), mechanism, keyHandle,
					getSecretKeyTpl().toCkAttributeArray());
			synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
				final byte[] keyId = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), secrteKeyHandle);
				// 258 = CKA_ID
				Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secrteKeyHandle, 258L, keyId);
				result = new Pkcs11KeySpec(getVirtualSlotId(), keyId);
			}
		} finally {
			release();
		}
		return result;
	}

	private TemplateBuilder getSecretKeyTpl() {
		// vendor-defined BDH derived key type
		final TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(-1911554046L);
		return tb.append(paramTemplate);
	}

	/**
	 * Converts <code>Key</code> instance into {@link PublicVA} or {@link PublicVB}
	 * and sets other party public value.
	 * 
	 * @param key
	 *            Key to be converted to {@link PublicVA} or {@link PublicVB}
	 *            instance.
	 * 
	 * @throws InvalidKeyException
	 *             in case of <code>key</code> cannot be converted into
	 *             {@link PublicVA} of {@link PublicVB} instance.
	 */
	private void initPublicKey(final Key key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("Other side public key value is null.");
		}
		byte[] otherPublicKeyValue;
		if (key instanceof PublicVA) {
			otherPublicKeyValue = ((PublicVA) key).getVAValue();
			setOtherPartyPublicValue(ByteArrayUtil.reverseRet(otherPublicKeyValue));
		} else if (key instanceof PublicVB) {
			otherPublicKeyValue = ((PublicVB) key).getVBValue();
			setOtherPartyPublicValue(ByteArrayUtil.reverseRet(otherPublicKeyValue));
		} else {
			throw new InvalidKeyException("Other side public key must be either PublicVA or PublicVB instance.");
		}
	}

	/**
	 * Stores other party public value in it's own field.
	 * 
	 * @param publicValue
	 *            other party public value.
	 */
	private void setOtherPartyPublicValue(final byte[] publicValue) {
		otherPartyPublicValue = publicValue;
	}

	/** Not supported. */
	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateSecret()");
		}
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc}. */
	@Override
	protected SecretKey engineGenerateSecret(final String algorithm) throws IllegalStateException,
			NoSuchAlgorithmException, InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateSecret(" + algorithm + ")");
		}
		
		SecretKey result = null;
		if (state != STATE_DOPHASE_PERFORMED) {
			throw new IllegalStateException("KeyAgreement doPhase not performed.");
		}
		try {
			if (secretKeySpec == null) {
				throw new ProviderException("Failed to generate secret key.");	
			}
			final SecretKeyFactory kf = SecretKeyFactory.getInstance(algorithm);
			result = kf.generateSecret(secretKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e.getMessage(), e);
		}
		deleteEphemerKey();
		release();
		reset();
		
		return result;
	}
	
	private void deleteEphemerKey() {
		privateKey.destroy();
	}

	/**
	 * Clears out all fields.
	 */
	private void reset() {
		mechanismType = 0;
		otherPartyPublicValue = null;
		privateKey = null;
		paramTemplate = null;
		secretKeySpec = null;
		state = STATE_NOOPERATION_PERFORMED;
	}

	/** Not supported; always returns 0. */
	@Override
	protected int engineGenerateSecret(final byte[] sharedSecret, final int offset) throws IllegalStateException,
			ShortBufferException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGenerateSecret(sharedSecret, " + offset + ")");
		}
		return 0;
	}

	/** {@inheritDoc}. */
	@Override
	protected void engineInit(final Key key, final SecureRandom random) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + "," + Util.getClassName(random)+ ")");
		}
		release();
		initPrivateKey(key);
		initRandom(random);
		state = STATE_INIT_PERFORMED;
	}

	/** {@inheritDoc}. */
	@Override
	protected void engineInit(final Key key, final AlgorithmParameterSpec spec, final SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + "," + spec+ "," + Util.getClassName(random) + ")");
		}
		release();
		initPrivateKey(key);
		initParameter(spec);
		initRandom(random);
		state = STATE_INIT_PERFORMED;
	}

	/**
	 * Not supported.
	 * 
	 * @param random
	 */
	private void initRandom(final SecureRandom random) {
	}

	/**
	 * Initializes parameters
	 * 
	 * @param spec
	 * @throws InvalidAlgorithmParameterException
	 */
	private void initParameter(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		paramTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(spec);
	}

	/**
	 * Stores a reference for private key.
	 * 
	 * @param key
	 *            private key.
	 * 
	 * @throws InvalidKeyException
	 *             in case of when supplied key is not of type
	 *             {@link PrivateKeyBdhEphemer}.
	 */
	private void initPrivateKey(final Key key) throws InvalidKeyException {
		if (key instanceof PrivateKeyBdhEphemer) {
			final PrivateKeyBdhEphemer privateKey = ((PrivateKeyBdhEphemer) key);
			setVirtualSlotId(privateKey.getVirtualSlotId());
			this.privateKey = privateKey;
			// vendor-defined BDH key derivation mechanism
			mechanismType = -1911554019;
		} else {
			throw new InvalidKeyException("Invalid private key type.");
		}
	}

}
