/*
 * Implements a java.security.Signature engine that signs and verifies on a PKCS#11 token through
 * the IAIK wrapper, with a per-instance Pkcs11Common supplying the Cryptoki instance, the session
 * and the virtual slot. Init resolves the key to a token object handle and then starts either a
 * digest, when the subclass reports that hashing is required for the key type, or a multi-part
 * sign or verify operation. Updates feed whichever of these was started. engineSign and
 * engineVerify finish the operation; in the hashing case they finalize the digest and then run a
 * single-part C_Sign or C_Verify over it. Subclasses supply the signature and hash mechanisms and
 * the hashing decision. After each sign or verify the instance is marked uninitialized, and the
 * next update ends leftover token operations and re-initializes with the same key, so the object
 * can be reused without another init call.
 */
package by.peltelin.crypto.pkcs11.provider;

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

/*
 * Class SignatureHashAbstr is an ancestor for all signature classes with 
 * hashing.
 */
public abstract class SignatureHashAbstr extends Signature implements
		Pkcs11SlotIntf, PKCS11Constants {
	/**
	 * Null unless the avp11data option is enabled for sun.security.util.Debug, so every hex dump
	 * of input, digest and signature below is guarded by a null check.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");
	/**
	 * if true - sign operation , false - verify operation
	 */
	protected boolean signOperation;

	/**
	 * If true, the signature bytes are reversed after signing and before
	 * verification. Reversing is enabled by default.
	 * 
	 * this variable are visible from subclasses
	 */
	protected boolean reverse = true;
	/**
	 * operationInitialized is true only after operation initialization and 
	 * before finalization. Using this variable, we determine what we have 
	 * after initialization - init, or init + update. 
	 */
	private boolean operationInitialized;

	/**
	 * Token object for the public key, built during verify init or re-initialization; engineVerify
	 * destroys it each time, and the next update builds it again.
	 */
	private Pkcs11SessionObject sessionPublicKey;
	/**
	 * Kept after init so reInitialize can rebuild the token object for the next verification.
	 */
	private PublicKeyAbstr publicKey;
	/**
	 * Handle of the private key found on the token, looked up again on every re-initialization.
	 */
	private Pkcs11SessionObject sessionPrivateKey;
	private PrivateKeyAbstr privateKey;

	/**
	 * Owns the slot and session state; every Cryptoki call in this class goes through its session.
	 */
	private Pkcs11Common pkcs11Common;

	protected SignatureHashAbstr(String algorithm) {
		super(algorithm);
		if (Util.isDebug())
			Util.log("creating signature: "+algorithm);
		pkcs11Common = new Pkcs11Common();
	}
	
	/**
	 * @return Returns the sessionPublicKey.
	 */
	private Pkcs11SessionObject getSessionPublicKey() {
		return sessionPublicKey;
	}

	/**
	 * @param pk
	 *            The sessionPublicKey to set.
	 */
	private void setSessionPublicKey(Pkcs11SessionObject pk) {
		this.sessionPublicKey = pk;
	}

	/**
	 * @return Returns the publicKey.
	 */
	private PublicKeyAbstr getPublicKey() {
		return publicKey;
	}

	/**
	 * @param pk
	 *            The publicKey to set.
	 */
	private void setPublicKey(PublicKeyAbstr pk) {
		this.publicKey = pk;
	}

	/**
	 * @return Returns the privateKey.
	 */
	private PrivateKeyAbstr getPrivateKey() {
		return privateKey;
	}

	/**
	 * @param key
	 *            The privateKey to set.
	 */
	private void setPrivateKey(PrivateKeyAbstr key) {
		this.privateKey = key;
	}

	/**
	 * @return Returns the sessionPrivateKey.
	 */
	private synchronized Pkcs11SessionObject getSessionPrivateKey() {
		return sessionPrivateKey;
	}

	/**
	 * @param key
	 *            The sessionPrivateKey to set.
	 */
	private synchronized void setSessionPrivateKey(Pkcs11SessionObject key) {
		this.sessionPrivateKey = key;
	}

	private boolean isOperationInitialized() {
		return operationInitialized;
	}

	private void setOperationInitialized(boolean operationInitialized) {
		this.operationInitialized = operationInitialized;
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
	 * Always throws, whatever the parameter name.
	 */
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineGetParameter(" + param + ")");
		//currently not supported
		throw new UnsupportedOperationException();
	}

	/**
	 * Ends any sign, verify and digest operation still active on the session, so the init calls
	 * that follow can start new ones. Usually not all of them are active, which is why every
	 * PKCS11Exception is swallowed. C_VerifyFinal gets a null signature because only the
	 * termination matters here.
	 */
	private void finalizeOperation() {
		try {
			if (isSignOperation())
				getCryptoki().C_SignFinal(getSession().getSessionId());
			else
				getCryptoki().C_VerifyFinal(getSession().getSessionId(), null);
			// on finalize sign/verify we do not release session object key
			// it will be released later
			getCryptoki().C_DigestFinal(getSession().getSessionId());
		} catch (PKCS11Exception e) {
			//ignore any exception on finalize
		}
	}

	/**
	 * Sign init releases the common state before the action runs, while verify init releases it
	 * inside the action. The flags are set only after the action succeeds, so a rejected key
	 * leaves them unchanged.
	 */
	protected void engineInitSign(final PrivateKey privateKey)
			throws InvalidKeyException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineInitSign(" + Util.getClassName(privateKey) + ")");

		//possible reinitialized. release before initialize
		release();

		// doAction may only throw PKCS11Exception, so an InvalidKeyException is stored with
		// setException and rethrown with its own type once the action returns.
		LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {
			public void doAction() throws PKCS11Exception {
				try {
					initPrivateKey(privateKey);
					// With hashing, C_SignInit is postponed until signInternal has the digest;
					// without it, the multi-part sign starts now.
					if (isHashingRequired(getPrivateKey().getCkKeyType()))
						initDigest();
					else
						initSignInternal();
				} catch (InvalidKeyException e) {
					setException(e);
				}
		}			
	};
		LoginController.doUnreleasableAction(pkcs11Common, action);
		if (action.getException() != null)
			throw (InvalidKeyException)action.getException();
		
		setSignOperation(true);
		setOperationInitialized(true);
	}

	/**
	 * Accepts only PrivateKeyAbstr. The key's virtual slot is set first, so the session object
	 * created by getSessionKey carries that slot.
	 */
	private void initPrivateKey(PrivateKey privateKey)
			throws InvalidKeyException, PKCS11Exception {
		PrivateKeyAbstr result = null;
		if (privateKey instanceof PrivateKeyAbstr) {
			result = (PrivateKeyAbstr) privateKey;
			if (Util.isDebug())
				Util.log("initializing signature with virtual slot id: "+ result.getVirtualSlotId());
			setVirtualSlotId(result.getVirtualSlotId());
			setPrivateKey(result);
			// find key on device
			setSessionPrivateKey(getSessionKey(result));
		} else {
			throw new InvalidKeyException("Invalid private key instance.");
		}
	}

	/**
	 * Finds the PrivateKeyAbstr on the device and wraps its handle in a new
	 * Pkcs11SessionObject
	 * 
	 * @throws PKCS11Exception
	 */
	private Pkcs11SessionObject getSessionKey(PrivateKeyAbstr privateKey)
			throws PKCS11Exception {
		Pkcs11SessionObject result = null;
		// The handle comes from Pkcs11Tool.findObject, matching the key's attribute template
		// against objects on the token.
		long privateKeyHandle = Pkcs11Tool.findObject(getCryptoki(),
				getSession(), privateKey.getCkTemplate().toCkAttributeArray());
		result = new Pkcs11SessionObject(getVirtualSlotId(), privateKeyHandle);

		return result;
	}

	/**
	 * Creates new Pkcs11SessionObject from the PublicKeyAbstr
	 * 
	 * @throws PKCS11Exception
	 */
	private Pkcs11SessionObject getSessionKey(PublicKeyAbstr publicKey)
			throws PKCS11Exception {
		Pkcs11SessionObject result = null;
		// Unlike the private key, the public key's template goes to Pkcs11Tool.createObject, so
		// this handle names an object built for this verification.
		long publicKeyHandle = Pkcs11Tool.createObject(getCryptoki(),
				getSession(), publicKey.getCkTemplate().toCkAttributeArray());
		result = new Pkcs11SessionObject(getVirtualSlotId(), publicKeyHandle);

		return result;
	}

	protected void engineInitVerify(final PublicKey publicKey)
			throws InvalidKeyException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineInitVerify(" + Util.getClassName(publicKey) + ")");

		LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {
			public void doAction() throws PKCS11Exception {
				try {
					//possible reinitialized. release before initialize
					release();
					
					initPublicKey(publicKey);

					try {
						// The mechanism itself is thrown away. The call only checks that the key
						// type is supported, turning a ProviderException into an
						// InvalidKeyException that keeps the cause.
						getMechanism(getPublicKey().getCkKeyType());
					} catch (ProviderException e) {
						InvalidKeyException ike = new InvalidKeyException(e.getMessage());
						ike.initCause(e);
						throw ike;
					}

					if (isHashingRequired(getPublicKey().getCkKeyType()))
						initDigest();
					else
						initVerifyInternal();
				} catch (InvalidKeyException e) {
					setException(e);
				}
		}			
	};
		LoginController.doUnreleasableAction(pkcs11Common, action);
		if (action.getException() != null)
			throw (InvalidKeyException)action.getException();
		
		// Clearing signOperation is what lets engineVerify run and makes engineSign reject the
		// instance.
		setSignOperation(false);
		setOperationInitialized(true);
	}

	private void initPublicKey(PublicKey publicKey) throws PKCS11Exception,
			InvalidKeyException {
		if (Util.isDebug())
			Util.log("initPublicKey(" + Util.getClassName(publicKey) + ")");
		PublicKeyAbstr result = null;

		// The slot for verification comes from the provider (its soft token when that is enabled,
		// otherwise its virtual token), not from the key, and it must be set before a foreign key
		// is rebuilt for that slot.
		PeltelinProvider provider = (PeltelinProvider)getProvider();
		if (provider.isUsingSoftToken())
			pkcs11Common.setVirtualSlotId(
					provider.getSoftVirtualToken().getVirtualSlotId());
		else
			pkcs11Common.setVirtualSlotId(
					provider.getVirtualToken().getVirtualSlotId());

		if (publicKey instanceof PublicKeyAbstr) {
			if (Util.isDebug())
				Util.log("we got known key type");
			result = (PublicKeyAbstr) publicKey;
		} else {
			if (Util.isDebug())
				Util.log("we got unknown key type, wrapping");
			try {
				// A key from another provider is rebuilt from its encoded form. An IOException
				// keeps its message, while an unknown algorithm becomes the generic
				// invalid-instance error.
				result = PublicKeyAbstr.generate(publicKey.getEncoded(),getVirtualSlotId());
				if (Util.isDebug())
					Util.log("result public key: " + Util.getClassName(result));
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
		// Creates the token object right away, so a key the token refuses fails at init time
		// rather than at verify time.
		setSessionPublicKey(getSessionKey(result));
	}

	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineSetParameter(" + param + ", " + value + ")");
		throw new UnsupportedOperationException();
	}

	protected byte[] engineSign() throws SignatureException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineSign()");

		// Rejects an instance initialized for verification.
		if (!isSignOperation())
			throw new SignatureException("Verify operation started.");

		//note, engineSign MUST NOT reset data required for signature
		try {
			return (byte[]) LoginController.doReleasableAction(pkcs11Common,
				new LoginController.Action() {
					public Object doAction() throws PKCS11Exception {
						return signInternal();
					}
			});
		} finally {
			// Cleared even when signing fails, so the next update always runs the
			// re-initialization path.
			setOperationInitialized(false);
		}
	}

	/**
	 * Both paths return the token's raw output, optionally reversed before it reaches the caller.
	 */
	private byte[] signInternal() throws PKCS11Exception {


		byte[] signature;

		// the input to C_Sign must already be a hash, properly formatted
		// (e.g. ASN.1 DER-encoded digest)
		if (isHashingRequired(getPrivateKey().getCkKeyType())) {
			// Ends the digest that update fed, then signs the digest in a single C_Sign call under
			// a sign operation initialized just for it.
			byte[] digest = getCryptoki().C_DigestFinal(getSession().getSessionId());

			if (dataDebug != null)
				Util.log(dataDebug, getClass().getName() + ".engineSign, digest=" + ByteArrayUtil.toHexString(digest));

			// C_Sign - perform a signature operation in a single part
			initSignInternal();
			
			signature = getCryptoki().C_Sign(getSession().getSessionId(), digest);
		}
		else {
			// Without hashing, the data has already gone through C_SignUpdate, so only the final
			// part is left.
			signature = getCryptoki().C_SignFinal(getSession().getSessionId());
		}

		if (reverse) {
				if (Util.isDebug())
						Util.log("reversing signature");
				if (dataDebug != null)
					Util.log(dataDebug, getClass().getName()
							+ ".engineSign, signatureBeforeReverse="
							+ ByteArrayUtil.toHexString(signature));
			    // Applied to the array returned by the token, before it is handed back to the
			    // caller.
			    AttributeConverter.reverse(signature);
		}

		if (dataDebug != null)
			Util.log(dataDebug, getClass().getName() + ".engineSign, signature="
					+ ByteArrayUtil.toHexString(signature));

		return signature;
	}

	protected void engineUpdate(byte b) throws SignatureException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineUpdate(byte)");
		byte[] bArray = new byte[] { b };
		// Offset 0 and length 1 equal the array's length, so getData4Update passes this array on
		// without copying.
		engineUpdate(bArray, 0, bArray.length);
	}

	protected void engineUpdate(final byte[] b, final int offset, final int length) throws SignatureException
	{
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset
					+ ", " + length + ")");
		
		// The slice is taken outside the login action, so a retried action reuses the same bytes.
		final byte[] data4Update = getData4Update(b, offset, length);
		
		LoginController.doUnreleasableAction(pkcs11Common,
				new LoginController.VoidAction() {
			public void doAction() throws PKCS11Exception {
				updateInternal(data4Update);
			}
			
		});
	}

	/**
	 * operationInitialized is false only after a sign or verify has finished. The first update
	 * after that ends stale token operations, releases and re-initializes with the stored key, so
	 * the next signature covers only the new data.
	 */
	private void ensureInitialized() throws PKCS11Exception {
		if (!isOperationInitialized()) {
			finalizeOperation();

			release();

			reInitialize();
		}
	}

	/**
	 * Rebuilds the key's token object and, without hashing, starts the multi-part sign or verify.
	 * initDigest runs in both cases, so a digest is also active when no hashing is needed;
	 * finalizeOperation ends it on the next cycle. A missing key means init was never successful
	 * and gives a ProviderException.
	 */
	private void reInitialize() throws PKCS11Exception {
		if (isSignOperation()) {
			if (getPrivateKey() != null) {
				setSessionPrivateKey(getSessionKey(getPrivateKey()));
				if (!isHashingRequired(getPrivateKey().getCkKeyType()))
					initSignInternal();
			} else
				throw new ProviderException("Private key is null.");
		} else {
			if (getPublicKey() != null) {
				//			get new session object for pubic key
				setSessionPublicKey(getSessionKey(getPublicKey()));

				if (!isHashingRequired(getPublicKey().getCkKeyType()))
					initVerifyInternal();
			} else
				throw new ProviderException("Public key is null.");
		}
		initDigest();
		setOperationInitialized(true);
	}

	/**
	 * Copies only when the range is a true sub-range. For b of length 10, offset 2 and length 4, a
	 * new 4-byte array holds b[2] to b[5]; for offset 0 and length 10, b is passed as is. A null b
	 * is passed through unchanged.
	 */
	private byte[] getData4Update(byte[] b, int offset, int length) {
		byte[] result = null;
		if (b != null && (offset != 0 || b.length != length)) {
			result = new byte[length];
			System.arraycopy(b, offset, result, 0, length);
		} else
			result = b;

		return result;
	}

	/**
	 * ensureInitialized must run first, so the data goes to an operation started for the current
	 * cycle.
	 */
	private void updateInternal(byte[] data4update) throws PKCS11Exception {
		ensureInitialized();

		if (dataDebug != null)
			Util.log(dataDebug, getClass().getName()
					+ ".engineUpdate, input="
					+ ByteArrayUtil.toHexString(data4update));

			// The key that decides between digesting and direct update is the private key when
			// signing and the public key when verifying.
			if (isHashingRequired(((Pkcs11Key) (isSignOperation() ? getPrivateKey() : getPublicKey())).getCkKeyType()))
				getCryptoki().C_DigestUpdate(getSession().getSessionId(), data4update);
			else {
				if (isSignOperation()) {
					getCryptoki().C_SignUpdate(getSession().getSessionId(), data4update);
				} else {
					getCryptoki().C_VerifyUpdate(getSession().getSessionId(), data4update);
				}
			}
	}

	protected boolean engineVerify(final byte[] signature) 	throws SignatureException {
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineVerify(signature)");

		if (isSignOperation())
			throw new SignatureException("Sign operation started.");

		//note that engineVerify MUST NOT reset data required for signature
		try {
			// verifyInternal maps a bad signature to false, so an exception here means a token or
			// session error.
			Boolean result = (Boolean) LoginController.doReleasableAction(pkcs11Common,
				new LoginController.Action() {
					public Object doAction() throws PKCS11Exception {
						return new Boolean(verifyInternal(signature));
					}
			});
			if (Util.isDebug())
				Util.log("engineVerify: " + result);
			return result.booleanValue();
		} finally {
			setOperationInitialized(false);
			// The public key object exists only for this verification; the next update recreates
			// it through reInitialize.
			getSessionPublicKey().destroy();
		}
	}

	private boolean verifyInternal(byte[] signature0) throws PKCS11Exception {

		// Cloned so the in-place reversal never changes the caller's array.
		byte[] signature = signature0.clone();

		if (dataDebug != null)
			Util.log(dataDebug, getClass().getName()
					+ ".engineVerify, signature=" + ByteArrayUtil.toHexString(signature));

		if (reverse) {
				if (Util.isDebug())
					Util.log("reversing signature");
			    AttributeConverter.reverse(signature);
				if (dataDebug != null)
					Util.log(dataDebug, getClass().getName()
							+ ".engineVerify, signatureAfterReverse="
							+ ByteArrayUtil.toHexString(signature));
		}

		try {
			if (isHashingRequired(getPublicKey().getCkKeyType())) {
				byte[] digest = getCryptoki().C_DigestFinal(getSession().getSessionId());

				if (dataDebug != null)
					Util.log(dataDebug, getClass().getName() + ".engineVerify, digest="	+ ByteArrayUtil.toHexString(digest));

				initVerifyInternal();
				
				// C_Verify signals a mismatch by throwing, not by a return value.
				getCryptoki().C_Verify(getSession().getSessionId(), digest, signature);
			} else {
				getCryptoki().C_VerifyFinal(getSession().getSessionId(), signature);
			}
			// Reached only when the token accepted the signature.
			return true;
		} catch (PKCS11Exception e) {
			// Only CKR_SIGNATURE_INVALID means a mismatch; every other error code, such as a wrong
			// signature length, propagates.
			if (e.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID)
				return false;
			else
				throw e;
		}
	}
	
	/**
	 * return the standard Mechanism for this signature as specified by
	 * PKCS#11.
	 * 
	 * @param keyType
	 *            CK_KEY_TYPE corresponding to the asymmetric algorithm
	 * @return pkcs11t.h Mechanism for this Signature
	 */
	public abstract int getMechanism(long keyType);

	/**
	 * return the standard hash Mechanism for this signature as specified by
	 * PKCS#11.
	 * 
	 * @return pkcs11t.h Mechanism value
	 */
	public abstract int getHashMechanism();

	/**
	 * Determines if hashing must be performed or if C_Sign can be used
	 */
	public abstract boolean isHashingRequired(long keyType);

	/**
	 * Starts a sign operation with the subclass mechanism for the private key type, using the
	 * handle found during init or re-initialization.
	 */
	private synchronized void initSignInternal() throws ProviderException,
			PKCS11Exception {
		CK_MECHANISM ckSignMechanism = new CK_MECHANISM();
		ckSignMechanism.mechanism = getMechanism(getPrivateKey().getCkKeyType());
		getCryptoki().C_SignInit(getSession().getSessionId(),
				ckSignMechanism, getSessionPrivateKey().getHandle());
	}

	/**
	 * Starts a digest with the subclass hash mechanism; data then reaches it through
	 * C_DigestUpdate in updateInternal.
	 */
	private void initDigest() throws PKCS11Exception {
		// init digest-session
		CK_MECHANISM hashMech = new CK_MECHANISM();
		hashMech.mechanism = getHashMechanism();
		getCryptoki().C_DigestInit(getSession().getSessionId(), hashMech);
	}

	/**
	 * Starts a verify operation with the public key's token object. It is called at init or
	 * re-initialization without hashing, and right before C_Verify with hashing.
	 */
	private synchronized void initVerifyInternal() throws PKCS11Exception,
			ProviderException {

		CK_MECHANISM ckVerifyMechanism = new CK_MECHANISM();
		ckVerifyMechanism.mechanism = getMechanism(getPublicKey().getCkKeyType());
		getCryptoki().C_VerifyInit(getSession().getSessionId(),
				ckVerifyMechanism, getSessionPublicKey().getHandle());
	}	
}
