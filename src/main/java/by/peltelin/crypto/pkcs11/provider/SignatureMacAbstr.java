/*
 * Exposes a PKCS#11 MAC mechanism through the Signature API: signing takes a PrivateKeyMac,
 * verifying takes a PublicKeyMac, and each unwraps the secret key inside it. Init resolves that
 * key to a token handle and calls C_SignInit or C_VerifyInit with the subclass mechanism. Updates
 * stream data to the token, and sign or verify calls the final step. The signOperation,
 * operationInitialized, sharedSessionId, secretKey and sessionSecretKey fields carry state between
 * these calls. After each sign or verify the operation is marked uninitialized, so the next update
 * first rebuilds the token operation from the stored key.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.pkcs11.provider.bign.Pkcs11SessionKey;
import by.peltelin.crypto.pkcs11.provider.bign.PrivateKeyMac;
import by.peltelin.crypto.pkcs11.provider.bign.PublicKeyMac;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.SecretKey;

import sun.security.util.Debug;

public abstract class SignatureMacAbstr extends Signature implements
		Pkcs11SlotIntf, PKCS11Constants, PeltelinExtensions {
	/**
	 * Separate debug channel that, when enabled, logs raw input, MAC and signature bytes in hex.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");
	private Pkcs11Common pkcs11Common;

	/**
	 * Chooses between the sign and verify token calls; it stays false until engineInitSign runs,
	 * so a fresh instance behaves as a verifier.
	 */
	protected boolean signOperation;
	/**
	 * True while the token holds an active sign or verify operation; a false value makes the next
	 * update re-create it.
	 */
	private boolean operationInitialized;
	/**
	 * Set by the subclass in initKey; getSessionKey and reInitialize read it afterwards.
	 */
	protected SecretKeyAbstr secretKey;
	private Pkcs11SessionObject sessionSecretKey;
	/**
	 * Nonzero when the key carried a shared session; it then selects that session for every token
	 * call until sign or verify resets it to zero.
	 */
	private long sharedSessionId;

	protected SignatureMacAbstr(String algorithm) {
		super(algorithm);
		if (Util.isDebug())
			Util.log("creating signature: " + algorithm);
		pkcs11Common = new Pkcs11Common();
	}
	
	private boolean isOperationInitialized(){
		return operationInitialized;
	}
	
	private void setOperationInitialized(boolean b){
		operationInitialized=b;
	}

	private void setSignOperation(boolean signOperation) {
		this.signOperation = signOperation;		
	}
	
	private boolean isSignOperation() {
		return signOperation;
	}	
	
	/**
	 * A nonzero shared session id routes the call to that session's module; otherwise the slot
	 * chosen by setVirtualSlotId is used.
	 */
	protected PKCS11 getCryptoki() {
		if (sharedSessionId != 0)
			return pkcs11Common.getCryptoki(sharedSessionId);

		return pkcs11Common.getCryptoki();
	}

	protected Pkcs11Session getSession() {
		if (sharedSessionId != 0)
			return pkcs11Common.getSession(sharedSessionId);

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

	@Override
	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		if (Util.isDebug())
			Util.log(getClass().getName()+".engineGetParameter(" + param
					+ ")");

		throw new UnsupportedOperationException();
	}

	/**
	 * Ends a stale token operation before a new init; errors are ignored because the old operation
	 * may already be closed. Verify is ended with a null signature.
	 */
	private void finalizeOperation() {
		try {
			if (isSignOperation())
				getCryptoki().C_SignFinal(getSession().getSessionId());
			else
				getCryptoki().C_VerifyFinal(getSession().getSessionId(),
						null);
		} catch (PKCS11Exception e) {
			// do nothing;
		}

	}

	/**
	 * The slot state is released before the action runs, so any earlier operation on this instance
	 * is dropped. The InvalidKeyException is stored inside the action and rethrown here, because
	 * doAction may only throw PKCS11Exception.
	 */
	protected void engineInitSign(final PrivateKey privateKey)
			throws InvalidKeyException {
		if (Util.isDebug())
			Util.log(getClass().getName()+".engineInitSign(" + privateKey
					+ ")");

		release();
		
		LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {
			
			@Override
			public void doAction() throws PKCS11Exception {
				try {
					initPrivateKey(privateKey);
					initSignInternal();
				} catch (InvalidKeyException e) {
					setException(e);
				}
			}
		};
		
		LoginController.doUnreleasableAction(pkcs11Common,action);
		if(action.getException()!=null)
			throw (InvalidKeyException) action.getException();
		
		// The flags are set only after the token init succeeded, so a thrown key error leaves the
		// previous mode unchanged.
		setSignOperation(true);
		setOperationInitialized(true);
	}

	/**
	 * The flow matches engineInitSign, except that release runs inside the action. A
	 * ProviderException from the token init, such as a key that cannot be found, is turned into an
	 * InvalidKeyException for the caller.
	 */
	protected void engineInitVerify(final PublicKey publicKey)
			throws InvalidKeyException {
		if (Util.isDebug())
			Util.log(getClass().getName()+".engineInitVerify(" + publicKey
					+ ")");

		LoginController.LoginExceptionVoidAction action = new LoginController.LoginExceptionVoidAction() {
			
			public void doAction() throws PKCS11Exception {
				try {
					release();
					initPublicKey(publicKey);
					try {
						initVerifyInternal();
					} catch (ProviderException e) {
						InvalidKeyException ike = new InvalidKeyException(e
								.getMessage());
						ike.initCause(e);
						throw ike;
					}
				} catch (InvalidKeyException e) {
					setException(e);
				}
			}
		};
		
		LoginController.doUnreleasableAction(pkcs11Common,action);		
		if(action.getException()!=null)
			throw (InvalidKeyException) action.getException();
			
		setSignOperation(false);		
		setOperationInitialized(true);
	}
	
	/**
	 * Must assign secretKey from the given key; the init paths read secretKey right after this
	 * call returns.
	 */
	protected abstract void initKey(SecretKey key) throws InvalidKeyException;
	
	private void initPrivateKey(PrivateKey pri) throws InvalidKeyException,
			PKCS11Exception {
		PrivateKeyMac privateKey = null;
		if (pri instanceof PrivateKeyMac)
			privateKey = (PrivateKeyMac) pri;
		else
			throw new InvalidKeyException("Invalid private key instance.");

		// Taken before initKey so that the key lookup below already uses the key's shared session.
		sharedSessionId = privateKey.getSharedSessionId();
		
		initKey(privateKey.getSecretKey());
		setVirtualSlotId(secretKey.getVirtualSlotId());

		sessionSecretKey = getSessionKey(secretKey);
	}

	private void initPublicKey(PublicKey pub) throws PKCS11Exception,
			InvalidKeyException {
		PublicKeyMac publicKey = null;
		if (pub instanceof PublicKeyMac)
			publicKey = (PublicKeyMac) pub;
		else
			throw new InvalidKeyException("Invalid public key instance.");

		sharedSessionId = publicKey.getSharedSessionId();

		initKey(publicKey.getSecretKey());

		setVirtualSlotId(secretKey.getVirtualSlotId());

		sessionSecretKey = getSessionKey(secretKey);
	}

	/**
	 * Session-key wrappers already carry a handle and skip the search. Any other key is found on
	 * the token with its attribute template. A handle of 0 means no match and becomes a
	 * ProviderException, and a PKCS11Exception is wrapped in one as well.
	 */
	private Pkcs11SessionObject getSessionKey(SecretKeyAbstr secretKey) {
		if (secretKey instanceof Pkcs11SessionKey)
			return ((Pkcs11SessionKey) secretKey).getPkcs11SessionObject();

		Pkcs11SessionObject result = null;
		if (secretKey != null) {
			if (Util.isDebug())
				Util.log("searching session key, id: "
						+ ByteArrayUtil.toHexString(secretKey.getId()));
			try {
				// find secret key by specified id
				TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();

				long secretKeyHandle = Pkcs11Tool.findObject(getCryptoki(),
						getSession(), secretKeyTpl.toCkAttributeArray());
				if (Util.isDebug())
					Util.log("secret key found, handle: "
							+ secretKeyHandle);
				if (secretKeyHandle == 0)
					throw new ProviderException(
							"Failed to find any secret key on token with the specified id.");
				
				result = new Pkcs11SessionObject();
				// The handle is valid only in the slot set just before, so that slot is recorded
				// with it.
				result.setVirtualSlotId(getVirtualSlotId());
				result.setHandle(secretKeyHandle);
			} catch (PKCS11Exception e) {
				ProviderException e1 =  new ProviderException(e.getMessage());
				e1.initCause(e);
				throw e1;
			}
		} else
			throw new ProviderException("Secret key is null.");

		Util.log("looking for secret key end");
		return result;
	}

	@Override
	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		if (Util.isDebug())
			Util.log(getClass().getName()+".engineSetParameter(" + param + ", "
					+ value + ")");

		throw new UnsupportedOperationException();
	}
	
	@Override
	protected byte[] engineSign() throws SignatureException {
		if (Util.isDebug())
			Util.log(getClass().getName()+".engineSign()");		
		// The mode is checked before the initialized flag, so a never-initialized instance throws
		// here rather than returning null.
		if (!isSignOperation())
			throw new SignatureException("Verify operation started.");

		if (!isOperationInitialized())
			return null;
		
		try {
			return (byte[]) LoginController.doReleasableAction(
					pkcs11Common, new LoginController.Action() {

						public Object doAction()
								throws PKCS11Exception {
							return signInternal();
						}
					});
		} finally {
			// Runs even if the token call fails, so the next update re-initializes. Clearing
			// sharedSessionId means later reinitialization uses the instance's own slot session.
			setOperationInitialized(false);
			sharedSessionId=0;
		}

	}

	private byte[] signInternal() throws PKCS11Exception {
		byte[] signature = getCryptoki().C_SignFinal(
				getSession().getSessionId());
		if (dataDebug != null)
			Util.log(dataDebug, getClass().getName()
					+ ".engineSign, signature="
					+ ByteArrayUtil.toHexString(signature));
		return signature;
	}

	protected void engineUpdate(byte b) throws SignatureException {
		if (Util.isDebug())
			Util.log(getClass().getName()+".engineUpdate(byte)");
		// One byte is sent as a one-element array through the same path as bulk updates.
		byte[] bArray = new byte[] { b };
		engineUpdate(bArray, 0, bArray.length);
	}

	protected void engineUpdate(byte[] b, int offset, int length)
			throws SignatureException {
		if (Util.isDebug())
			Util.log(getClass().getName()+".engineUpdate(data, " + offset
					+ ", " + length + ")");

		
		// The copy is made outside the action so that the action captures a final array.
		final byte[] data4Update = getData4Update(b, offset, length);
		LoginController.doUnreleasableAction(
				pkcs11Common, new LoginController.VoidAction(){

					public void doAction()
							throws PKCS11Exception {
						updateInternal(data4Update);
					}
			
		});
	}

	/**
	 * Runs on every update. After a completed sign or verify, it ends any leftover operation,
	 * releases the slot, and starts a fresh one with the same key and mode.
	 */
	private void ensureInitialized() throws PKCS11Exception {
		if (!isOperationInitialized()) {
			// finalize old operation
			finalizeOperation();
			// release old virtual slot state
			release();

			reInitialize();

		}
	}

	/**
	 * Looks the key handle up again, because the release before it may have dropped the old
	 * session.
	 */
	private void reInitialize() throws PKCS11Exception {
		if (secretKey == null)
			throw new ProviderException("Secret key is null");		
		
		sessionSecretKey = getSessionKey(secretKey);
	
		if (isSignOperation())
			initSignInternal();
		else
			initVerifyInternal();
		
		setOperationInitialized(true);
	}

	/**
	 * Copies only a sub-range. For example, offset 2 and length 3 on a 10-byte array give a new
	 * array of b[2..4], while offset 0 and length 10 pass b itself. A null b is passed on as null.
	 */
	private byte[] getData4Update(byte[] b, int offset, int length) {
		byte[] result = null;

		if ((b != null) && ((offset != 0) || (b.length != length))) {
			result = new byte[length];
			System.arraycopy(b, offset, result, 0, length);
		} else
			result = b;
		return result;
	}

	private void updateInternal(byte[] data) throws PKCS11Exception {
		// initialize pkcs11 circum-state
		ensureInitialized();

		if (dataDebug != null)
			Util.log(dataDebug, getClass().getName()
					+ ".engineUpdate, input="
					+ ByteArrayUtil.toHexString(data));

		if (isSignOperation()) {
			getCryptoki().C_SignUpdate(getSession().getSessionId(),
					data);
		} else
			getCryptoki().C_VerifyUpdate(getSession().getSessionId(),
					data);
	}

	protected boolean engineVerify(final byte[] signature)
			throws SignatureException {
		if (Util.isDebug())
			Util.log(getClass().getName()+".engineVerify(signature)");

		// A verifier that was never initialized returns false below instead of throwing.
		if (isSignOperation())
			throw new SignatureException("Sign operation started.");

		if (!isOperationInitialized())
			return false;
		
		try {
			// signature will be checked in pkcs11 token
			Boolean result = (Boolean) LoginController.doReleasableAction(
					pkcs11Common,
					new LoginController.Action() {

						public Object doAction()
								throws PKCS11Exception {
							// The signature is checked on the token, not in Java.
							return new Boolean(verifyInternal(signature));
						}
					});
			
			if (Util.isDebug())
				Util.log("engineVerify: "
						+ result);
			return result.booleanValue();
		} finally {
			setOperationInitialized(false);
			sharedSessionId=0;
		}
	}

	/**
	 * Only CKR_SIGNATURE_INVALID maps to false; any other token error propagates to the caller.
	 */
	private boolean verifyInternal(byte[] signature) throws PKCS11Exception {
		// work on a copy of the caller's signature array
		signature = signature.clone();

		if (dataDebug != null)
			Util.log(dataDebug, getClass().getName()
					+ ".engineVerify, signature="
					+ ByteArrayUtil.toHexString(signature));
		try {
			getCryptoki().C_VerifyFinal(getSession().getSessionId(),
					signature);
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() != CKR_SIGNATURE_INVALID)
				throw e;
			return false;
		}

		return true;
	}
	
	/**
	 * PKCS#11 mechanism code that subclasses supply for both C_SignInit and C_VerifyInit.
	 */
	abstract public int getMechanism();

	/**
	 * sessionSecretKey must already hold a handle from getSessionKey, so this runs only after
	 * initPrivateKey or reInitialize.
	 */
	private synchronized void initSignInternal() throws ProviderException,
			PKCS11Exception {
		CK_MECHANISM ckMechanism = new CK_MECHANISM();
		ckMechanism.mechanism = getMechanism();

		getCryptoki().C_SignInit(getSession().getSessionId(),
				ckMechanism, sessionSecretKey.getHandle());
	}
		
	private synchronized void initVerifyInternal() throws PKCS11Exception,
			ProviderException {
		CK_MECHANISM ckMechanism = new CK_MECHANISM();
		ckMechanism.mechanism = getMechanism();
		getCryptoki().C_VerifyInit(getSession().getSessionId(),
				ckMechanism, sessionSecretKey.getHandle());
	}
	
}
