/*
 * Computes a MAC over streamed data through a token's PKCS#11 sign operation, keyed by a GOST
 * 28147-89 secret key looked up on the token. engineInit checks the key, builds the mechanism
 * parameter and starts C_SignInit; engineUpdate feeds C_SignUpdate; engineDoFinal calls
 * C_SignFinal and then releases the session. The finalized flag is the state these share: once it
 * is set, the next update or final runs init again with the stored key and parameter, so the
 * object can be reused without calling engineInit again. PKCS#11 failures are wrapped in
 * ProviderException with the original as cause.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.parameters.AvGostParameter;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * ГОСТ 28147-89.
 */
public class MacGOST_28147_89 extends MacAbstr {

	/**
	 * Length in bytes reported by engineGetMacLength; it is a fixed value and is not read from the
	 * token's output.
	 */
	private static final int MAC_LENGTH = 4;

	private AvGostParameter parameter;
	private SecretKeyGOST_28147_89 secretKey;
	/**
	 * True after a successful C_SignFinal or a failed update, false after a successful init.
	 */
	private boolean finalized = false;

	/**
	 * Constructor.
	 */
	public MacGOST_28147_89() {
		super();
	}

	/**
	 * @see javax.crypto.MacSpi#engineDoFinal()
	 */
	protected byte[] engineDoFinal() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineFinal()");
		}

		byte[] result = null;

		try {
			// If the last operation already ended, a new one is started so that doFinal has an
			// operation to finish and returns a MAC rather than null.
			if (finalized) {
				init();
			}
			result = doFinal();
			// The session is released on both the success and the failure path.
			release();
		} catch (PKCS11Exception e) {
			release();
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineFinal() end");
		}
		return result;
	}

	private byte[] doFinal() throws PKCS11Exception {
		byte[] result = null;
		// Guards against calling C_SignFinal twice on the same operation; when it is already
		// finalized the result is null.
		if (!finalized) {
			PKCS11 pkcs11 = getCryptoki();

			if (Util.isDebug()) {
				Util.log(getClass().getName() + ".doFinal(): before pkcs11 final");
			}
			result = pkcs11.C_SignFinal(getSession().getSessionId());
			if (Util.isDebug()) {
				Util.log(getClass().getName() + ".doFinal(): after pkcs11 final");
			}

			finalized = true;
		}
		return result;
	}

	/**
	 * Ends any pending operation before a new key is used, discarding its result.
	 */
	private void finalizeOperation() {
		try {
			doFinal();
		} catch (Exception e) {
			// Errors are ignored because the old MAC is not needed, and the finally block still
			// releases the session.
			return;
		} finally {
			release();
		}
	}

	/**
	 * @see javax.crypto.MacSpi#engineGetMacLength() </BR> Возвращает длину MAC.
	 */
	protected int engineGetMacLength() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetMacLength()");
		}
		return MAC_LENGTH;
	}

	/**
	 * @see MacSpi#engineInit(Key, AlgorithmParameterSpec)
	 */
	protected void engineInit(Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + ", " + params + ")");
		}
		finalizeOperation();

		// The key is checked before the parameter, so a wrong key type fails before the parameter
		// spec is examined.
		initKey(key);
		initAlgParameter(params);

		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
			public void doAction() throws PKCS11Exception {
				init();
			}
		});
	}

	/**
	 * Constructs the pkcs#11 AvGostParameter out of the given algorithm
	 * parameter.
	 */
	private void initAlgParameter(AlgorithmParameterSpec arg1)
		throws InvalidAlgorithmParameterException {
		AvGostParameter result = null;
		result = Pkcs11ParametersFactory.createAvGostParameter(arg1);
		parameter = result;
	}

	private void initKey(Key key) throws InvalidKeyException {
		SecretKeyGOST_28147_89 result = null;
		if (key == null) {
			throw new InvalidKeyException("Secret key is null.");
		}
		if (key instanceof SecretKeyGOST_28147_89) {
			result = (SecretKeyGOST_28147_89) key;
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
		secretKey = result;
	}

	private void init() throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init()");
		}

		// The slot comes from the key, so the session and the key lookup below use the key's slot.
		setVirtualSlotId(secretKey.getVirtualSlotId());

		Pkcs11SessionObject sessionSecretKey = getSessionKey(secretKey);
		CK_MECHANISM mechanism = new CK_MECHANISM();
		// vendor-defined MAC mechanism
		mechanism.mechanism = -1912602620L;
		mechanism.pParameter = getMechanismParameter();

		PKCS11 pkcs11 = getCryptoki();

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init(): before pkcs11 init");
		}
		// Uses the stored parameter and key, which is why init can be repeated after a final
		// without engineInit.
		pkcs11.C_SignInit(getSession().getSessionId(),
			mechanism, sessionSecretKey.getHandle());
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init(): after pkcs11 init");
			Util.log(getClass().getName() + ".init() done, session id: " + getSession().getSessionId());
		}

		// Cleared only after C_SignInit succeeds; if it throws, the flag keeps its earlier value.
		finalized = false;
	}

	private Object getMechanismParameter() {
		Object result = null;
		// With no parameter, pParameter stays null and the mechanism is started without one.
		if (parameter != null) {
			result = parameter.getPKCS11ParamsObject();
		}
		return result;
	}

	private Pkcs11SessionObject getSessionKey(SecretKeyGOST_28147_89 secretKey) {
		Pkcs11SessionObject result = null;

		if (secretKey == null) {
			throw new ProviderException("Secret key is null.");
		}
		if (Util.isDebug()) {
			Util.log("searching session key, id: " + ByteArrayUtil.toHexString(secretKey.getId()));
		}

		try {
			TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();

			long secretKeyHandle = Pkcs11Tool.findObject(getCryptoki(),
				getSession(), secretKeyTpl.toCkAttributeArray());
			if (Util.isDebug()) {
				Util.log("secret key found, handle: " + secretKeyHandle);
			}
			// A handle of 0 means no object matched the key's template.
			if (secretKeyHandle == 0) {
				throw new ProviderException("Failed to find any secret key on token with the specified id.");
			} else {
				result = new Pkcs11SessionObject();
				result.setVirtualSlotId(getVirtualSlotId());
				result.setHandle(secretKeyHandle);
			}
		} catch (PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		Util.log("looking for secret key end");
		return result;
	}

	/**
	 * @see javax.crypto.MacSpi#engineReset()
	 */
	protected void engineReset() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineReset()");
		}
		finalizeOperation();
		release();
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineReset() end");
		}
	}

	/**
	 * @see javax.crypto.MacSpi#engineUpdate(byte)
	 */
	protected void engineUpdate(byte input) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(byte)");
		}
		// The single byte is sent as a one-element array through the array overload.
		engineUpdate(new byte[] { input }, 0, 1);
	}

	/**
	 * @see javax.crypto.MacSpi#engineUpdate(byte[], int, int)
	 */
	protected void engineUpdate(byte[] data, int offset, int length) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}

		// An update after a final starts a fresh operation with the stored key and parameter.
		if (finalized) {
			try {
				init();
			} catch (PKCS11Exception e) {
				ProviderException e1 = new ProviderException(e.getMessage());
				e1.initCause(e);
				throw e1;
			}
		}

		try {
			PKCS11 pkcs11 = getCryptoki();

			if (Util.isDebug()) {
				Util.log(getClass().getName() + ".engineUpdate(): before pkcs11 update");
			}
			pkcs11.C_SignUpdate(getSession().getSessionId(), data, offset, length);
			if (Util.isDebug()) {
				Util.log(getClass().getName() + ".engineUpdate(): after pkcs11 update");
			}
		} catch (PKCS11Exception e) {
			// After a failed update the session is released and the operation is marked as ended,
			// so the next update or final runs init again instead of using the broken operation.
			release();
			finalized = true;

			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ") end");
		}
	}
}
