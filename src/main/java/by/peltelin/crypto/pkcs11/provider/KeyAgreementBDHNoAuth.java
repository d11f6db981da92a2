/*
 * Derives a shared session key between two parties without authentication, using a token-held
 * ephemeral private key and the other party's public value. engineInit stores the private key, its
 * virtual slot and optional template parameters; engineDoPhase passes the other party's value as
 * the mechanism parameter to C_DeriveKey; engineGenerateSecret turns the resulting key reference
 * into a SecretKey. The state field enforces the call order init, then doPhase, then
 * generateSecret. After a successful generateSecret the ephemeral key is destroyed and every field
 * is cleared, so a new init is needed for the next agreement.
 */
package by.peltelin.crypto.pkcs11.provider;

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

/**
 * Класс предназначен для генерации общей сессионной ключевой информации
 * между двумя сторонами без аутентификации.
 */
public abstract class KeyAgreementBDHNoAuth extends KeyAgreementAbstr {

	private static final int STATE_NOOPERATION_PERFORMED = 0;
	private static final int STATE_INIT_PERFORMED = 1;
	private static final int STATE_DOPHASE_PERFORMED = 2;

	
	private PrivateKeyBdhEphemer privateKey;
	private int mechanismType;
	private TemplateBuilder paramTemplate;
	/**
	 * Moves 0 to 1 in engineInit, 1 to 2 in engineDoPhase, and back to 0 in reset; any init call
	 * restarts from 1 whatever the current state.
	 */
	private int state = STATE_NOOPERATION_PERFORMED;
	/**
	 * Raw VA or VB bytes of the other party, passed unchanged as the derive mechanism parameter.
	 */
	private byte[] otherPartyPublicValue;
	/**
	 * Stays null until doPhase succeeds; it refers to the derived key by slot and CKA_ID rather
	 * than holding key bytes.
	 */
	private Pkcs11KeySpec secretKeySpec;

	
	protected Key engineDoPhase(Key key, boolean lastPhase)
	    throws InvalidKeyException, IllegalStateException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineDoPhase(" + Util.getClassName(key) + ", " + lastPhase + ")");
		// Only state 1 is accepted, so a second doPhase after a successful one fails until init is
		// called again; if derivation throws, the state stays at 1.
		if (state != STATE_INIT_PERFORMED)
			throw new IllegalStateException("KeyAgreement algorithm not initialized.");
		initPublicKey(key);
		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
			public void doAction() throws PKCS11Exception {
				doPhaseInner();
			}
		});
		state = STATE_DOPHASE_PERFORMED;
		
		// No intermediate key is returned; the derived key reference is kept in secretKeySpec for
		// engineGenerateSecret.
		return null;
	}

	
	private void doPhaseInner() throws PKCS11Exception {
		Pkcs11KeySpec result = null;
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = mechanismType;
		mechanism.pParameter = otherPartyPublicValue;
		result = deriveInner(mechanism, privateKey.getHandle());
		secretKeySpec = result;
	}

	
	private Pkcs11KeySpec deriveInner(CK_MECHANISM mechanism, long keyHandle) throws PKCS11Exception {
		Pkcs11KeySpec result = null;
		try {
			long secrteKeyHandle = getCryptoki().C_DeriveKey(getSession().getSessionId(), mechanism, 
					keyHandle, getSecretKeyTpl().toCkAttributeArray());
			// The lock makes generating the key ID and writing it to the key one step with respect
			// to other holders of the same lock.
			synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
				byte[] keyId = Pkcs11Tool.generateSecretKeyId(getCryptoki(), getSession(), secrteKeyHandle);
				// 258 = CKA_ID
				Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secrteKeyHandle, 258L, keyId);
				// The spec pairs the virtual slot set in initPrivateKey with the new ID, so a
				// SecretKeyFactory can locate the key later.
				result = new Pkcs11KeySpec(getVirtualSlotId(), keyId);
			}
		} finally {
			// Runs whether or not derivation or attribute setting throws.
			release();
		}
		return result;
	}

	
	private TemplateBuilder getSecretKeyTpl() {
		TemplateBuilder tb = KeyGeneratorAbstr.buildCkTemplate(-1912602624);
		// Attributes from the init parameter spec are appended after the base template built from
		// the fixed value.
		return tb.append(paramTemplate);
	}

	
	private void initPublicKey(Key key) throws InvalidKeyException {
		if (key == null)
			throw new InvalidKeyException("Other side public key value is null.");
		// Either public value type is accepted; both supply the other party's value the same way.
		if (key instanceof PublicVA) {
			byte[] otherPublicKeyValue = ((PublicVA)key).getVAValue();
			setOtherPartyPublicValue(otherPublicKeyValue);
		} else if (key instanceof PublicVB) {
			byte[] otherPublicKeyValue = ((PublicVB)key).getVBValue();
			setOtherPartyPublicValue(otherPublicKeyValue);
		} else
			throw new InvalidKeyException("Other side public key must be either PublicVA or PublicVB instance.");
	}

	
	private void setOtherPartyPublicValue(byte[] publicValue) {
		this.otherPartyPublicValue = publicValue;
	}

	
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGenerateSecret()");
		throw new UnsupportedOperationException();
	}

	
	protected SecretKey engineGenerateSecret(String algorithm)
	    throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGenerateSecret(" + algorithm + ")");
		SecretKey result = null;
		if (state != STATE_DOPHASE_PERFORMED)
			throw new IllegalStateException("KeyAgreement doPhase not performed.");
		try {
			// Guards against a doPhase that completed without producing a key reference.
			if (secretKeySpec == null)
				throw new ProviderException("Failed to generate secret key.");
			SecretKeyFactory kf = SecretKeyFactory.getInstance(algorithm);
			result = kf.generateSecret(secretKeySpec);
		} catch (InvalidKeySpecException e) {
			// If the factory throws, cleanup below is skipped and the state stays at 2, so the
			// call can be repeated with another algorithm.
			throw new InvalidKeyException();
		}

		// The ephemeral private key is destroyed only after a SecretKey has been built.
		deleteEphemerKey();
		release();

		// Clears the private key reference too, since its token object was just destroyed.
		reset();

		return result;
	}

	
	private void deleteEphemerKey() {
		privateKey.destroy();
	}

	
	private void reset() {
		mechanismType = 0;
		otherPartyPublicValue = null;
		privateKey = null;
		paramTemplate = null;
		secretKeySpec = null;
		state = STATE_NOOPERATION_PERFORMED;
	}

	
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
	    throws IllegalStateException, ShortBufferException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGenerateSecret(sharedSecret, " + offset + ")");
		return 0;
	}

	
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + "," + Util.getClassName(random) + ")");
		// Release runs before the new key is stored.
		release();
		initPrivateKey(key);		
		initRandom(random);
		state = STATE_INIT_PERFORMED;
	}

	
	private void initRandom(SecureRandom random) {
		
	}

	
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) 
	    throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + "," + params + "," + Util.getClassName(random) + ")");
		release();
		initPrivateKey(key);
		initParameter(params);
		initRandom(random);
		state = STATE_INIT_PERFORMED;
	}

	
	private void initParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		paramTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(params);
	}

	
	private void initPrivateKey(Key key) throws InvalidKeyException {
		if (key instanceof PrivateKeyBdhEphemer) {
			PrivateKeyBdhEphemer privateKey = (PrivateKeyBdhEphemer) key;
			// The slot of the private key decides where the derived key's spec will point.
			setVirtualSlotId(privateKey.getVirtualSlotId());
			this.privateKey = privateKey;
			mechanismType = -1912602603;
		} else
			throw new InvalidKeyException("Invalid private key type.");
	}


}
