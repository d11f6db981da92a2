/*
 * Implements a JCA Signature engine that hands signing and verification to a PKCS#11 token through
 * a shared Pkcs11Common, which holds the cryptoki handle, the session and the virtual slot id.
 * engineInitSign or engineInitVerify turns the key into a token object handle, starts C_SignInit
 * or C_VerifyInit and records the mode. engineUpdate then streams data with C_SignUpdate or
 * C_VerifyUpdate, and engineSign or engineVerify finishes with C_SignFinal or C_VerifyFinal. Both
 * finishing calls clear the initialized flag, so the next update ends any leftover token
 * operation, releases the session and re-runs init from the stored key. Subclasses supply only the
 * mechanism for a key type, and signature bytes are reversed between token and caller while
 * reverse is true.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import sun.security.util.Debug;

public abstract class SignatureAbstr extends Signature implements Pkcs11SlotIntf, PKCS11Constants, PeltelinExtensions {
	
	/**
	 * When this debug channel is enabled (non-null), input data and signatures are logged in hex.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");

	/**
	 * Owns the cryptoki handle, the current session and the virtual slot id; release, login and
	 * the LoginController actions all work through it.
	 */
	private Pkcs11Common pkcs11Common;
	
	/**
	 * Set to true by engineInitSign and to false by engineInitVerify. It selects which PKCS#11
	 * calls update, finalize and re-init use, and engineSign and engineVerify reject the other
	 * mode.
	 */
	protected boolean signOperation;
	
	/**
	 * False after construction and after each engineSign or engineVerify; ensureInitialized uses
	 * it to decide whether the token operation must be restarted before data is fed.
	 */
	private boolean operationInitialized;

	/**
	 * Whether the signature bytes are reversed after signing and before verifying.
	 */
	protected boolean reverse = true;

	/**
	 * Kept so reInitialize can import the key into a new session for a later verification.
	 */
	private PublicKeyAbstr publicKey;

    /**
     * Handle of a session object created from publicKey's template; it is destroyed after each
     * engineVerify.
     */
    private Pkcs11SessionObject sessionPublicKey;

	/**
	 * Kept so reInitialize can look up the key handle again after the session was released.
	 */
	private PrivateKeyAbstr privateKey;

	/**
	 * Handle of the existing token object that matches privateKey's attribute template.
	 */
	private Pkcs11SessionObject sessionPrivateKey;
	
	protected SignatureAbstr(String algorithm) {
		super(algorithm);
		if (Util.isDebug()) {
			Util.log("creating signature: " + algorithm);
		}
		
		pkcs11Common = new Pkcs11Common();
	}
	
	private Pkcs11SessionObject getSessionPublicKey() {
		return sessionPublicKey;
	}

	private void setSessionPublicKey(Pkcs11SessionObject sessionPublicKey) {
		this.sessionPublicKey = sessionPublicKey;
	}

	private PublicKeyAbstr getPublicKey() {
		return publicKey;
	}

	private void setPublicKey(PublicKeyAbstr publicKey) {
		this.publicKey = publicKey;
	}
	
	private PrivateKeyAbstr getPrivateKey() {
		return privateKey;
	}

	private void setPrivateKey(PrivateKeyAbstr key) {
		this.privateKey = key;
	}

	private synchronized Pkcs11SessionObject getSessionPrivateKey() {
		return sessionPrivateKey;
	}


	private synchronized void setSessionPrivateKey(Pkcs11SessionObject key) {
		this.sessionPrivateKey = key;
	}
	
	private boolean isOperationInitialized() {
		return operationInitialized;
	}
	
	private void setOperationInitialized(boolean b) {
		this.operationInitialized = b;
	}

	private void setSignOperation(boolean signOperation) {
		this.signOperation = signOperation;
	}

	private boolean isSignOperation() {
		return signOperation;
	}

	PKCS11 getCryptoki() {
		return pkcs11Common.getCryptoki();
	}

	Pkcs11Session getSession() {
		return pkcs11Common.getSession();
	}

	public long getVirtualSlotCount() {
		return pkcs11Common.getVirtualSlotCount();
	}

	public long getVirtualSlotId() {
		return pkcs11Common.getVirtualSlotId();
	}

	Pkcs11VirtualToken getVirtualToken() {
		return pkcs11Common.getVirtualToken();
	}

	void login(String password) {
		pkcs11Common.login(password);
	}

	void release() {
		pkcs11Common.release();
	}

	public void setVirtualSlotId(long virtualSlotId) {
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}

	/**
	 * Not supported.
	 * 
	 * @param param
	 * @see java.security.SignatureSpi#engineGetParameter(java.lang.String)
	 */
	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetParameter(" + param + ")");
		}
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Ends whatever token operation the current mode may have left pending, so the session can be
	 * reused. C_VerifyFinal with a null signature is called only to close a verify operation, and
	 * the PKCS11Exception raised when nothing is active is ignored.
	 */
	private void finalizeOperation() {
		try {
			if (isSignOperation()) {
				getCryptoki().C_SignFinal(getSession().getSessionId());
			} else {
				getCryptoki().C_VerifyFinal(getSession().getSessionId(), null);
			}
		} catch (PKCS11Exception e) {
			// fails if something failed before and operation wasn't initialized.
		}
	}
	
	/**
	 * Initializes the signature for signing with the given private key.
	 * 
	 * @param privateKey
	 * @see java.security.SignatureSpi#engineInitSign(java.security.PrivateKey)
	 */
	@Override
	protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInitSign(" + Util.getClassName(privateKey) + ")");
		}

		// Drops the session from any earlier operation before the key's slot is selected inside
		// the action.
		release();

		// doAction cannot throw InvalidKeyException, so it stores it with setException and the
		// exception is rethrown after the action returns.
		LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {
			public void doAction() throws PKCS11Exception {
				try {
					initPrivateKey(privateKey);

					initSignInternal();
				} catch (InvalidKeyException e) {
					setException(e);
				}
			}
		};
		LoginController.doUnreleasableAction(pkcs11Common, action);
		if (action.getException() != null) {
			throw (InvalidKeyException) action.getException();
		}

		// The mode and the flag change only after the token init succeeded; on InvalidKeyException
		// they keep their previous values.
		setSignOperation(true);
		setOperationInitialized(true);
	}
	
	/**
	 * Only this provider's key class is accepted. Its virtual slot id switches pkcs11Common to the
	 * key's slot before the handle lookup, so the lookup runs against that slot.
	 */
	private void initPrivateKey(PrivateKey privateKey) throws InvalidKeyException, PKCS11Exception {
		PrivateKeyAbstr result = null;
		if (privateKey instanceof PrivateKeyAbstr) {
			result = (PrivateKeyAbstr) privateKey;
			if (Util.isDebug()) {
				Util.log("initializing signature with virtual slot id: " + result.getVirtualSlotId());
			}
			setVirtualSlotId(result.getVirtualSlotId());
			
			setPrivateKey(result);
			setSessionPrivateKey(getSessionKey(result));
			
		} else {
			throw new InvalidKeyException("Invalid private key instance.");
		}
	}

	private Pkcs11SessionObject getSessionKey(PrivateKeyAbstr privateKey) throws PKCS11Exception {
		Pkcs11SessionObject result = null;
		// Searches the token for the object whose attributes match the key's CK template and pairs
		// the handle with the current virtual slot id.
		long privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(), privateKey.getCkTemplate().toCkAttributeArray());
		result = new Pkcs11SessionObject(getVirtualSlotId(), privateKeyHandle);
		return result;
	}

	private Pkcs11SessionObject getSessionKey(PublicKeyAbstr publicKey) throws PKCS11Exception {
		Pkcs11SessionObject result = null;
		// Unlike the private key overload, this creates a new object in the session from the key's
		// template, so each verify init yields a fresh handle.
		long publicKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(), publicKey.getCkTemplate().toCkAttributeArray());
		result = new Pkcs11SessionObject(getVirtualSlotId(), publicKeyHandle);
		return result;
	}
	
	/**
	 * Initializes the signature for signature verification
	 * with the given public key.
	 * 
	 * @param publicKey
	 * @see java.security.SignatureSpi#engineInitVerify(java.security.PublicKey)
	 */
	@Override
	protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInitVerify(" + Util.getClassName(publicKey) + ")");
		}
		
		LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {
			public void doAction() throws PKCS11Exception {
				try {
					// Here the session is released inside the login action, not before it as in
					// engineInitSign.
					SignatureAbstr.this.release();
					initPublicKey(publicKey);
					try {
						// A ProviderException from getMechanism for an unsupported key type is
						// reported to the caller as InvalidKeyException.
						initVerifyInternal();
					} catch (ProviderException e) {
						InvalidKeyException ike = new InvalidKeyException(e.getMessage());
						ike.initCause(e);
						throw ike;
					}
				} catch (InvalidKeyException e) {
					setException(e);
				}
			}
		};
		LoginController.doUnreleasableAction(pkcs11Common, action);
		if (action.getException() != null) {
			throw (InvalidKeyException) action.getException();
		}

		setSignOperation(false);
		setOperationInitialized(true);
	}
	
	private void initPublicKey(PublicKey publicKey) throws PKCS11Exception, InvalidKeyException {
		if (Util.isDebug()) {
			Util.log("initPublicKey(" + Util.getClassName(publicKey) + ")");
		}
		
		// The cast requires this Signature to come from PeltelinProvider; otherwise a
		// ClassCastException is thrown.
		PeltelinProvider provider = (PeltelinProvider) getProvider();

		// detect virtual slot id
		if (provider.isUsingSoftToken()) {
			pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
		} else {
			pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
		}
		
		PublicKeyAbstr result = null;
		if (publicKey instanceof PublicKeyAbstr) {
			if (Util.isDebug()) {
				Util.log("we got known key type");
			}
			result = (PublicKeyAbstr) publicKey;
		} else {
			if (Util.isDebug()) {
				Util.log("we got unknown key type, wrapping");
			}
			try {
				// A key from another provider is rebuilt from its encoded form for the chosen
				// slot; IOException and NoSuchAlgorithmException both become InvalidKeyException.
				result = PublicKeyAbstr.generate(publicKey.getEncoded(), getVirtualSlotId());

				if (Util.isDebug()) {
					Util.log("result public key: " + Util.getClassName(result));
				}
			} catch (IOException e) {
				InvalidKeyException ike = new InvalidKeyException(e.getMessage());
				ike.initCause(e);
				throw ike;
			} catch (NoSuchAlgorithmException e) {
				InvalidKeyException ike = new InvalidKeyException("Invalid public key instance.");
				ike.initCause(e);
				throw ike;
			}
		}
		
		setPublicKey(result);
		setSessionPublicKey(getSessionKey(result));
	}

	/**
	 * Not supported.
	 * 
	 * @param param
	 * @param value
	 * @see java.security.SignatureSpi#engineSetParameter(java.lang.String, java.lang.Object)
	 */
	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineSetParameter(" + param + ", " + value + ")");
		}
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns encoded signature.
	 * 
	 * @return byte[]
	 * @throws SignatureException if a verify operation was started
	 * @see java.security.SignatureSpi#engineSign()
	 */
	@Override
	protected byte[] engineSign() throws SignatureException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineSign()");
		}

		// signOperation is false until engineInitSign runs, so an engine that was never
		// initialized also fails here.
		if (!isSignOperation()) {
			throw new SignatureException("Verify operation started.");
		}
		
		try {
			// The finally clears operationInitialized even if C_SignFinal throws, so the next
			// update restarts C_SignInit from the stored private key.
			return (byte[]) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
				public Object doAction() throws PKCS11Exception {
				    return signInternal();
				}
			});
		} finally {
			setOperationInitialized(false);
		}
	}
	
	private byte[] signInternal() throws PKCS11Exception {
		byte[] signature = getCryptoki().C_SignFinal(getSession().getSessionId());
		
		if (reverse) {
			if (Util.isDebug()) {
				Util.log("reversing signature");
			}

			if (dataDebug != null) {
				Util.log(dataDebug, getClass().getName() + ".engineSign, signatureBeforeReverse=" + ByteArrayUtil.toHexString(signature));
			}
			
			// With reverse set, token output 01 02 03 is returned as 03 02 01; the array from
			// C_SignFinal is reversed and returned as is.
			AttributeConverter.reverse(signature);
		}
		
		if (dataDebug != null) {
			Util.log(dataDebug, getClass().getName() + ".engineSign, signature=" + ByteArrayUtil.toHexString(signature));
		}
		
		return signature;
	}

	/**
	 * Updates signature with one byte.
	 * 
	 * @param b
	 * @see java.security.SignatureSpi#engineUpdate(byte)
	 */
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(byte)");
		}

		// The byte is wrapped in a one-element array so that all data follows the same path as the
		// range overload.
		byte[] bArray = new byte[]{b};
		engineUpdate(bArray, 0, bArray.length);
	}
	
	/**
	 * Updates signature with given buffer part.
	 * 
	 * @param b
	 * @param offset
	 * @param length
	 * @exception SignatureException
	 * @see java.security.SignatureSpi#engineUpdate(byte[], int, int)
	 */
	@Override
	protected void engineUpdate(byte[] b, int offset, int length) throws SignatureException {		
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}
		
		final byte[] data4Update = getData4Update(b, offset, length);

		// updateInternal calls ensureInitialized first, so the first update after a finished sign
		// or verify restarts the token operation before data is sent.
		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
			public void doAction() throws PKCS11Exception {
				updateInternal(data4Update);
			}
		});
	}

	/**
	 * Initializes and starts sign/verify operation.
	 * 
	 * @throws PKCS11Exception
	 */
	private void ensureInitialized() throws PKCS11Exception {
		// Example: after engineSign the flag is false, so the next update calls finalizeOperation
		// (a no-op error if nothing is pending), releases the session, looks up the key again and
		// re-runs C_SignInit, and the flag ends up true.
		if (!isOperationInitialized()) {
			finalizeOperation();
			release();
			reInitialize();
		}
	}

	/**
	 * Throws ProviderException if no key was set for the current mode; for example, an update
	 * before any init takes the verify branch and reports "Public key is null."
	 */
	private void reInitialize() throws PKCS11Exception {
		if (isSignOperation()) {
			if (getPrivateKey() == null) {
				throw new ProviderException("Private key is null.");
			}
			setSessionPrivateKey(getSessionKey(getPrivateKey()));
			initSignInternal();
		} else {
			if (getPublicKey() == null) {
				throw new ProviderException("Public key is null.");
			}
			setSessionPublicKey(getSessionKey(getPublicKey()));
			initVerifyInternal();
		}
		setOperationInitialized(true);
	}

	/**
	 * Copies only when the caller passes a sub-range: offset 2 and length 3 of a 10-byte array
	 * give a new 3-byte array. A whole array (offset 0, length equal to its size) or null is
	 * passed through uncopied.
	 */
	private byte[] getData4Update(byte[] b, int offset, int length) {
		byte[] result = null;
		if (b != null && (offset != 0 || b.length != length)) {
			result = new byte[length];
			System.arraycopy(b, offset, result, 0, length);
		} else {
			result = b;
		}
		return result;
	}
	
	private void updateInternal(byte[] buffer) throws PKCS11Exception {
		ensureInitialized();
		
		if (dataDebug != null) {
			Util.log(dataDebug, getClass().getName() + ".engineUpdate, input=" + ByteArrayUtil.toHexString(buffer));
		}
		
		if (isSignOperation()) {
			getCryptoki().C_SignUpdate(getSession().getSessionId(), buffer);
		} else {
			getCryptoki().C_VerifyUpdate(getSession().getSessionId(), buffer);
		}
	}
	
	/**
	 * Verifies the signature.
	 * 
	 * @param signature
	 * @return true if the signature is valid otherwise false
	 * @exception SignatureException
	 * @see java.security.SignatureSpi#engineVerify(byte[])
	 */
	@Override
	protected boolean engineVerify(final byte[] signature) throws SignatureException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineVerify(signature)");
		}

		// Mirrors engineSign and rejects verification after engineInitSign.
		if (isSignOperation()) {
			throw new SignatureException("Sign operation started.");
		}
		
		try {
			Boolean result = (Boolean) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
				public Object doAction() throws PKCS11Exception {
					// The Action interface returns Object, so the boolean result is boxed here and
					// unboxed below.
					return new Boolean(verifyInternal(signature));
				}
			});
			
			if (Util.isDebug()) {
				Util.log("engineVerify: " + result);
			}
			return result.booleanValue();
		} finally {
			setOperationInitialized(false);
			// Runs in every case and destroys the public key object imported for this
			// verification; reInitialize imports a new one from publicKey on the next update.
			getSessionPublicKey().destroy();
		}
	}
	
	private boolean verifyInternal(byte[] signature) throws PKCS11Exception {
		// Cloned so that reversing the bytes leaves the caller's array unchanged.
		byte[] signatureClone = signature.clone();
		
		if (dataDebug != null) {
			Util.log(dataDebug, getClass().getName() + ".engineVerify, signature=" + ByteArrayUtil.toHexString(signatureClone));
		}
		
		if (reverse) {
			if (Util.isDebug()) {
				Util.log("reversing signature");
			}
			
			AttributeConverter.reverse(signatureClone);
			
			if (dataDebug != null) {
				Util.log(dataDebug, getClass().getName() + ".engineSign, signatureAfterReverse=" + ByteArrayUtil.toHexString(signatureClone));
			}
		}
		
		try {
			getCryptoki().C_VerifyFinal(getSession().getSessionId(), signatureClone);
		} catch (PKCS11Exception e) {
			// Only CKR_SIGNATURE_INVALID means a bad signature and yields false; any other token
			// error propagates as PKCS11Exception.
			if (e.getErrorCode() == CKR_SIGNATURE_INVALID) {
				return false;
			} else {
				throw e;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the signature mechanism code for the given key type.
	 * 
	 * @return int
	 */
	public abstract int getMechanism(long keyType);
	
	/**
	 * Initializes the sign operation with the mechanism
	 * chosen for the private key type.
	 */
	private synchronized void initSignInternal() throws ProviderException, PKCS11Exception {
		CK_MECHANISM ck_mechanism = new CK_MECHANISM();
		// The subclass picks the mechanism from the key's CK key type; C_SignInit then binds it to
		// the key handle found in initPrivateKey or reInitialize.
		ck_mechanism.mechanism = getMechanism(getPrivateKey().getCkKeyType());
		getCryptoki().C_SignInit(getSession().getSessionId(), ck_mechanism, getSessionPrivateKey().getHandle());
	}
	
	private synchronized void initVerifyInternal() throws PKCS11Exception, ProviderException {
		CK_MECHANISM ck_mechanism = new CK_MECHANISM();
		ck_mechanism.mechanism = getMechanism(getPublicKey().getCkKeyType());
		getCryptoki().C_VerifyInit(getSession().getSessionId(), ck_mechanism, getSessionPublicKey().getHandle());
	}
}
