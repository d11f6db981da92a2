/*
 * Runs a two-party key agreement on a PKCS#11 token where only one side holds a private key.
 * engineInit with no key makes the instance side A; with a PrivateKeyAbstr it becomes side B and
 * locates that key on the token. engineDoPhase takes the peer's key: side A gets side B's public
 * key, creates it as a token object, derives, and returns a PublicVA carrying the derive
 * parameter; side B gets that PublicVA and derives with its private key. The derived key stays on
 * the token under a generated CKA_ID, which engineGenerateSecret turns into a SecretKey through a
 * SecretKeyFactory. Calls must run init, doPhase, then generateSecret, as the int state field
 * enforces.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Pkcs11KeySpec;
import by.peltelin.crypto.provider.PublicVA;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;

/** 
 * Класс предназначен для генерации общей сессионной ключевой информации
 * с односторонней аутентификацией.
 */
public abstract class KeyAgreementBDHOneWay extends KeyAgreementAbstr {
	
	/**
	 * The states form a cycle: engineInit moves to 1 from any state, engineDoPhase requires 1 and
	 * moves to 2, and engineGenerateSecret(String) requires 2 and returns to 1. One init therefore
	 * allows repeated doPhase/generateSecret rounds.
	 */
	private static final int STATE_NOOPERATION_PERFORMED = 0;
	private static final int STATE_INIT_PERFORMED = 1;
	private static final int STATE_DOPHASE_PERFORMED = 2;
	
	/**
	 * True when engineInit got a null key (side A); false when it got a private key (side B).
	 * Decides which kind of peer key engineDoPhase expects.
	 */
	private boolean sideA;
	private boolean isSideA() {
		return sideA;
	}
	private boolean isSideB() {
		return !sideA;
	}
	private void setSideA() {
		sideA = true;
	}
	private void setSideB() {
		sideA = false;
	}
	
	/**
	 * Set only on side A from the key passed to engineDoPhase; its BDH value fixes the length of
	 * the va buffer and its algorithm name picks the mechanism.
	 */
	private PublicKeyAbstr publicKeySideB;
	private PublicKeyAbstr getPublicKeySideB() {
		return publicKeySideB;
	}
	private void setPublicKeySideB(PublicKeyAbstr otherPublicKey) {
		this.publicKeySideB = otherPublicKey;
	}
	
	/**
	 * Handle of side B's public key as created on the token; side A derives against this handle.
	 */
	private Pkcs11SessionObject sessionPublicKeySideB;
	private Pkcs11SessionObject getSessionPublicKeySideB() {
		return sessionPublicKeySideB;
	}
	private void setSessionPublicKeySideB(Pkcs11SessionObject sessionOtherPublicKey) {
		this.sessionPublicKeySideB = sessionOtherPublicKey;
	}
	
	/**
	 * Passed as the mechanism parameter to C_DeriveKey. Side A allocates a fresh array and wraps
	 * that same array in the returned PublicVA after deriving; side B takes it from the PublicVA
	 * it receives.
	 */
	private byte[] va;
	private byte[] getVA() {
		return va;
	}
	private void setVA(byte[] va) {
		this.va = va;
	}
	
	/**
	 * Built by side A after deriving and returned from engineDoPhase; side B's doPhase also
	 * returns this field, which the side-B path never sets.
	 */
	private PublicVA publicKeySideA;
	private void setPublicKeySideA(PublicVA publicKey) {
		this.publicKeySideA = publicKey;
	}
	private PublicVA getPublicKeySideA() {
		return publicKeySideA;
	}
	
	private PrivateKeyAbstr privateKeySideB;
	private PrivateKeyAbstr getPrivateKeySideB() {
		return privateKeySideB;
	}
	private void setPrivateKeySideB(PrivateKeyAbstr key) {
		this.privateKeySideB = key;
	}
	
	private Pkcs11SessionObject sessionPrivateKeySideB;
	private Pkcs11SessionObject getSessionPrivateKeySideB() {
		return sessionPrivateKeySideB;
	}
	private void setSessionPrivateKeySideB(Pkcs11SessionObject key) {
		this.sessionPrivateKeySideB = key;
	}
	
	/**
	 * Picks the derive path in doPhaseInner: a private key means side B. initPrivateKey clears it
	 * for side A, so an earlier side-B init does not carry over.
	 */
	private boolean isPrivateKeyInitialized() {
		if (getPrivateKeySideB() == null)
			return false;
		return true;
	}
	
	private int state = STATE_NOOPERATION_PERFORMED;
	
	
	/**
	 * Mechanism code for C_DeriveKey, chosen on side B from the private key's token key type and
	 * on side A from the public key's algorithm name.
	 */
	private int mechanismType;
	private void setMechanismType(int mechanismType) {
		this.mechanismType = mechanismType;
	}
	private int getMechanismType() {
		return mechanismType;
	}
	
	
	/**
	 * Attributes built from the AlgorithmParameterSpec in engineInit and appended to every
	 * derived-key template.
	 */
	private TemplateBuilder parameterTemplate;
	/**
	 * Result of the last derive, naming the token key by slot and CKA_ID; engineGenerateSecret
	 * consumes it and sets it to null, so each derive yields at most one SecretKey.
	 */
	private Pkcs11KeySpec secretKeySpec;
	
	
	/**
	 * A new template is built for each derive: the constant base first, then the parameter
	 * attributes.
	 */
	private TemplateBuilder getSecretKeyTpl() {
		TemplateBuilder tb = KeyGeneratorAbstr.buildCkTemplate(-1912602624);
		return tb.append(parameterTemplate);
	}
	
	
	protected void engineInit(Key key, SecureRandom random)
	    throws InvalidKeyException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + "," + Util.getClassName(random) + ")");
		throw new UnsupportedOperationException();
	}

	
	/**
	 * Calls release() first, turns params into the derived-key template, then binds the instance
	 * to side A or B. The key lookup runs in a LoginController action whose doAction declares only
	 * PKCS11Exception, so an InvalidKeyException is stored in the action and rethrown after it
	 * returns. State becomes INIT only if nothing was thrown.
	 */
	protected void engineInit(final Key key, AlgorithmParameterSpec params, SecureRandom random)
	    throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + "," + params + "," + Util.getClassName(random) + ")");
		release();
		initParameter(params);
		initRandom(random);
		
		LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {
			public void doAction() throws PKCS11Exception {
				try {
					initPrivateKey(key);
				} catch (InvalidKeyException e) {
					setException(e);
				}
			}
		};
		LoginController.doUnreleasableAction(pkcs11Common, action);
		if (action.getException() != null)
			throw (InvalidKeyException)action.getException();
		
		state = STATE_INIT_PERFORMED;
	}

	
	private void initParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		parameterTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(params);
	}

	
	/**
	 * Needs state INIT, so a second doPhase without an intervening engineGenerateSecret fails.
	 * Reading the peer key, deriving and fetching the PublicVA all happen in one login action,
	 * with the same store-and-rethrow handling of InvalidKeyException as engineInit.
	 */
	protected Key engineDoPhase(final Key key, boolean lastPhase)
	    throws InvalidKeyException, IllegalStateException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineDoPhase(" + Util.getClassName(key) + ", " + lastPhase + ")");
		Key result = null;
		if (state != STATE_INIT_PERFORMED)
			throw new IllegalStateException("KeyAgreement algorithm not initialized.");
		
		LoginController.LoginExceptionAction action = new LoginController.LoginExceptionAction() {
			public Object doAction() throws PKCS11Exception {
				try {
					initPublicKey(key);
					doPhaseInner();
					return getPublicKeySideA();
				} catch (InvalidKeyException e) {
					setException(e);
					return null;
				}
			}
		};
		result = (Key)LoginController.doUnreleasableAction(pkcs11Common, action);
		if (action.getException() != null)
			throw (InvalidKeyException)action.getException();
		
		state = STATE_DOPHASE_PERFORMED;
		
		return result;
	}

	
	/**
	 * The two tests are complements, so exactly one branch runs: side A reads side B's public key,
	 * side B reads side A's PublicVA.
	 */
	private void initPublicKey(Key key) throws InvalidKeyException, PKCS11Exception {
		if (isSideA())
			initPublicKeySideB(key);
		else if (isSideB())
			initPublicKeySideA(key);
	}
	
	
	/**
	 * The key is resolved before the virtual slot is set up, and the slot before the token object
	 * is created. Example: a Bdh key with a 64-byte value yields a 64-byte zero-filled va.
	 */
	private void initPublicKeySideB(Key keySideB) throws InvalidKeyException, PKCS11Exception {
		if (keySideB == null)
			throw new InvalidKeyException("Side B public key is null.");
		PublicKeyAbstr pkSideB = getPublicKeySideB(keySideB);
		setPublicKeySideB(pkSideB);
		initVirtualSlot();
		byte[] bdhValue = getPublicKeyBDHValue(getPublicKeySideB());
		byte[] va = new byte[bdhValue.length];
		setVA(va);
		setSessionPublicKeySideB(getSessionKey(getPublicKeySideB()));
		setMechanismType(getMechanism(getPublicKeySideB()));
	}
	
	
	/**
	 * Side B needs only the va bytes from side A; any key that is not a PublicVA is rejected.
	 */
	private void initPublicKeySideA(Key keySideA) throws InvalidKeyException {
		if (keySideA == null)
			throw new InvalidKeyException("Side A public key is null.");
		if (keySideA instanceof PublicVA) {
			byte[] vaValue = ((PublicVA)keySideA).getVAValue();
			setVA(vaValue);
		} else
			throw new InvalidKeyException("Side A public key must be a PublicVA instance.");
	}
	
	
	/**
	 * Exact, case-sensitive match on three names; any other name, such as "bdh", is rejected.
	 */
	private int getMechanism(PublicKeyAbstr pkSideB) throws InvalidKeyException {
		int result = 0;
		String keyAlg = pkSideB.getAlgorithm();
		if (keyAlg == null)
			throw new InvalidKeyException("Side B public key algorithm is null.");
		if (keyAlg.equals("Bdh"))
			result = -1912602601;
		else if (keyAlg.equals("BdsBdh"))
			result = -1912602591;
		else if (keyAlg.equals("BdsProBdh"))
			result = -1912602582;
		else
			throw new InvalidKeyException("Invalid side B public key type.");
		return result;
	}
	
	
	/**
	 * Composite keys carry a nested Bdh key whose value is used; a missing nested key or value
	 * ends in InvalidKeyException.
	 */
	private byte[] getPublicKeyBDHValue(PublicKeyAbstr pkSideB) throws InvalidKeyException {
		byte[] result = null;
		if (pkSideB instanceof PublicKeyBdh) {
			result = ((PublicKeyBdh)pkSideB).getKeyValue();
		} else if (pkSideB instanceof PublicKeyBdsBdh) {
			PublicKeyBdh tmp = ((PublicKeyBdsBdh)pkSideB).getBdh();
			if (tmp == null)
				throw new InvalidKeyException("Side B BDH public key is null.");
			result = tmp.getKeyValue();
		} else if (pkSideB instanceof PublicKeyBdsProBdh) {
			PublicKeyBdh tmp = ((PublicKeyBdsProBdh)pkSideB).getBdh();
			if (tmp == null)
				throw new InvalidKeyException("Side B BDH public key is null.");
			result = tmp.getKeyValue();
		} else
			throw new InvalidKeyException("Invalid side B public key type.");
		if (result == null)
			throw new InvalidKeyException("Side B BDH public key is null.");
		return result;
	}
	
	
	/**
	 * A key of one of the three provider classes is used directly; any other is rebuilt from its
	 * encoding on this instance's virtual slot and tested again. IO and algorithm errors become
	 * InvalidKeyException keeping only the message.
	 */
	private PublicKeyAbstr getPublicKeySideB(Key key) throws InvalidKeyException {
		PublicKeyAbstr result = null;
		result = determinePublicKeySideB(key);
		if (result == null) {
			try {
				PublicKey publicKeyTmp = PublicKeyAbstr.generate(((PublicKey) key).getEncoded(), getVirtualSlotId());
				result = determinePublicKeySideB(publicKeyTmp);
			} catch (IOException e) {
				throw new InvalidKeyException(e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				throw new InvalidKeyException(e.getMessage());
			}
		}
		if (result == null)
			throw new InvalidKeyException("Invalid side B public key type.");
		return result;
	}
	
	
	/**
	 * Returns null instead of throwing so that getPublicKeySideB can try the re-encoding fallback.
	 */
	private PublicKeyAbstr determinePublicKeySideB(Key key) throws InvalidKeyException {
		PublicKeyAbstr result = null;
		if (key instanceof PublicKeyBdh) {
			result = (PublicKeyBdh)key;
		} else if (key instanceof PublicKeyBdsBdh) {
			result = ((PublicKeyBdsBdh)key);
		} else if (key instanceof PublicKeyBdsProBdh) {
			result = ((PublicKeyBdsProBdh)key);
		}
		return result;
	}
	
	
	/**
	 * Creates a new token object from the key's attribute template, whereas the private-key
	 * overload looks up an existing one.
	 */
	private Pkcs11SessionObject getSessionKey(PublicKeyAbstr publicKey) throws PKCS11Exception {
		Pkcs11SessionObject result = null;
		long publicKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(), publicKey.getCkTemplate().toCkAttributeArray());
		result = new Pkcs11SessionObject(getVirtualSlotId(), publicKeyHandle);
		return result;
	}
	
	
	/**
	 * Side B derives from its private key handle; side A derives from side B's public key handle
	 * and then wraps va in the PublicVA handed back for side B.
	 */
	private void doPhaseInner() throws PKCS11Exception {
		Pkcs11KeySpec result = null;
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = getMechanismType();
		mechanism.pParameter = getVA();
		if (isPrivateKeyInitialized()) {
			result = deriveInner(mechanism, getSessionPrivateKeySideB().getHandle());
		} else {
			result = deriveInner(mechanism, getSessionPublicKeySideB().getHandle());
			PublicVA publicKey = new PublicVA(getVA());
			setPublicKeySideA(publicKey);
		}
		secretKeySpec = result;
	}

	
	/**
	 * The key ID is generated and written under a shared lock, so code holding the same lock
	 * cannot interleave between generating and assigning an ID. release() runs in finally, both on
	 * success and on PKCS11Exception.
	 */
	private Pkcs11KeySpec deriveInner(CK_MECHANISM mechanism, long keyHandle) throws PKCS11Exception {
		Pkcs11KeySpec result = null;
		try {
			long secrteKeyHandle = getCryptoki().C_DeriveKey(getSession().getSessionId(), mechanism, 
					keyHandle, getSecretKeyTpl().toCkAttributeArray());
			synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
				byte[] keyId = Pkcs11Tool.generateSecretKeyId(getCryptoki(), getSession(), secrteKeyHandle);
				// 258 = CKA_ID
				Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secrteKeyHandle, 258L, keyId);
				result = new Pkcs11KeySpec(getVirtualSlotId(), keyId);
			}
		} finally {
			release();
		}
		return result;
	}
	
	
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGenerateSecret()");
		throw new UnsupportedOperationException();
	}

	
	/**
	 * An unknown algorithm name throws from getInstance and leaves state and spec unchanged, so a
	 * retry with another name still works. Success clears the spec and returns to INIT.
	 */
	protected SecretKey engineGenerateSecret(String algorithm)
	    throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGenerateSecret(" + algorithm + ")");
		SecretKey result = null;
		if (state != STATE_DOPHASE_PERFORMED)
			throw new IllegalStateException("KeyAgreement doPhase not performed.");
		try {
			// Surfaces as ProviderException, which the catch below does not handle.
			if (secretKeySpec == null)
				throw new ProviderException("Failed to generate secret key.");
			SecretKeyFactory kf = SecretKeyFactory.getInstance(algorithm);
			result = kf.generateSecret(secretKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException();
		}
		secretKeySpec = null;
		state = STATE_INIT_PERFORMED;
		return result;
	}

	
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
	    throws IllegalStateException, ShortBufferException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGenerateSecret(sharedSecret, " + offset + ")");
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * A null key selects side A and clears any private key left by an earlier init.
	 */
	private void initPrivateKey(Key key) throws InvalidKeyException, PKCS11Exception {
		if (key == null) {
			setSideA();
			setPrivateKeySideB(null);
			setSessionPrivateKeySideB(null);
		} else {
			setSideB();
			initPrivateKeySideB(key);
		}
	}
	
	
	/**
	 * The virtual slot is taken from the private key first, so the lookup and the key-type query
	 * run on that key's slot.
	 */
	private void initPrivateKeySideB(Key key) throws InvalidKeyException, PKCS11Exception {
		PrivateKeyAbstr pkSideB = null;
		if (key instanceof PrivateKeyAbstr) {
			pkSideB = (PrivateKeyAbstr)key;
			setVirtualSlotId(pkSideB.getVirtualSlotId());
			setPrivateKeySideB(pkSideB);
			setSessionPrivateKeySideB(getSessionKey(pkSideB));
			setMechanismType(getMechanism(getSessionPrivateKeySideB()));
		} else
			throw new InvalidKeyException("Invalid side B private key type.");
	}
	
	
	/**
	 * Maps the three accepted key types to the same three mechanism codes, in the same order, as
	 * the name-based overload; the long is narrowed to int before comparing.
	 */
	private int getMechanism(Pkcs11SessionObject pkSideB) throws PKCS11Exception, InvalidKeyException {
		int result = 0;
		long keyHandle = pkSideB.getHandle();
		// 256 = CKA_KEY_TYPE
		long keyTypeLong = Pkcs11Tool.getAttributeValueLong(getCryptoki(), getSession(), keyHandle, 256L);
		int keyType = new Long(keyTypeLong).intValue();
		if (keyType == -1912602620)
			result = -1912602601;
		else if (keyType == -1912602618)
			result = -1912602591;
		else if (keyType == -1912602614)
			result = -1912602582;
		else
			throw new InvalidKeyException("Invalid side B private key type.");
		return result;
	}
	
	
	private Pkcs11SessionObject getSessionKey(PrivateKeyAbstr privateKey) throws PKCS11Exception {
		Pkcs11SessionObject result = null;
		long privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(), privateKey.getCkTemplate().toCkAttributeArray());
		result = new Pkcs11SessionObject(getVirtualSlotId(), privateKeyHandle);
		return result;
	}
	
	
	private void initRandom(SecureRandom random) {
		
	}

	
	
}
