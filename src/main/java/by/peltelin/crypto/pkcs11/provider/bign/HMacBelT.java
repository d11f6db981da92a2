/*
 * Computes a 32-byte MAC by driving a token's PKCS#11 sign operation with a vendor-defined
 * mechanism and the secret key given to engineInit. engineInit closes any pending operation,
 * checks the key and the spec, then starts C_SignInit through LoginController. engineUpdate
 * streams data with C_SignUpdate, and engineDoFinal ends the operation with C_SignFinal. The
 * shared flag finalized records that no sign operation is open. Once it is set, the next update or
 * doFinal first calls init again with the stored key, so the object can be reused without a new
 * engineInit. release() is called after each final and after failures.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.MacAbstr;
import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.Debug;

/**
 * Class <code>HMacBelT</code> implements <code>Mac</code> interface specified in
 * JCA class and wrapped underlying PKCS#11 ST HMAC(BEL-T) algorithm.
 */
public class HMacBelT extends MacAbstr implements BignExtensions {

	/**
	 * Used only to log the hex of the input in engineUpdate, when general debugging is on and this
	 * instance is non-null.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");

	/** Length of the MAC in bytes. */
	private static final int MAC_LENGTH = 32;

	/** Underlying algorithm parameter. */
	private Parameters parameter;

	/** Secret key reference. */
	private SecretKeyGeneric secretKey;
	
	/** Whether the current PKCS#11 sign operation has been finished. */
	private boolean finalized = false;

	/**
	 * Creates instance of <code>HMacBelT</code> class.
	 */
	public HMacBelT() {
		super();
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @see java.security.MacSpi#engineDoFinal()
	 */
	@Override
	protected byte[] engineDoFinal() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineFinal()");
		}
		byte[] result = null;
		try {
			// doFinal returns null when finalized is set, so a fresh C_SignInit is needed here for
			// a call with no data since the last result to still produce a MAC.
			if (finalized) {
				init();
			}
			result = doFinal();
			// Runs on both success and PKCS#11 failure; the checked exception is rewrapped as a
			// ProviderException because engineDoFinal cannot declare it.
			release();
		} catch (final PKCS11Exception e) {
			release();
			final ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineFinal() end");
		}
		return result;
	}

	/**
	 * Calls C_SignFinal at most once per init: it returns null and does nothing when the operation
	 * is already finished, and otherwise sets finalized so a repeat call cannot end it twice.
	 */
	private byte[] doFinal() throws PKCS11Exception {
		byte[] result = null;
		if (!finalized) {
			final PKCS11 pkcs11 = getCryptoki();
			Util.log(getClass().getName() + ".engineUpdate(): before pkcs11 final");
			result = pkcs11.C_SignFinal(getSession().getSessionId());
			Util.log(getClass().getName() + ".engineUpdate(): after pkcs11 final");
			finalized = true;
		}
		return result;
	}
	
	/**
	 * Ends any operation still open on the session and ignores its errors, so that a later
	 * C_SignInit does not meet an active operation; release() runs either way.
	 */
	private void finalizeOperation() {
		try {
			doFinal();
		} catch (Exception e) {
		} finally {
			release();
		}
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @see java.security.MacSpi#engineGetMacLength()
	 */
	@Override
	protected int engineGetMacLength() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetMacLength()");
		}
		// Fixed at 32 bytes, whatever the key.
		return MAC_LENGTH;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @see java.security.MacSpi#engineInit(java.security.Key,
	 *      java.security.spec.AlgorithmParameterSpec)
	 */
	@Override
	protected void engineInit(final Key key, final AlgorithmParameterSpec spec) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineInit(" + Util.getClassName(key) + ", " + spec + ")");
		}
		// The old operation is closed before the key is replaced, because it was started with the
		// previous key.
		finalizeOperation();
		initKey(key);
		// The spec must be null, so parameter stays null and init passes no mechanism parameter.
		initAlgParameter(spec);
		
		LoginController.doUnreleasableAction(pkcs11Common, 
				new LoginController.VoidAction() {			
					@Override
					public void doAction() throws PKCS11Exception {
						init();
					}
				});	
	}

	/**
	 * Tries to set supplied algorithm parameter specification on algorithm.
	 * 
	 * @param spec
	 *            algorithm parameter specification.
	 * 
	 * @throws InvalidAlgorithmParameterException
	 *             when supplied algorithm parameter is not supported or is
	 *             invalid.
	 */
	private void initAlgParameter(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		// Every non-null spec is rejected; only the no-parameter form is accepted.
		if (spec != null) {
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		}
		parameter = null;
	}

	/**
	 * Stores secret key for using during algorithm execution.
	 * 
	 * @param key
	 *            secret key.
	 * 
	 * @throws InvalidKeyException
	 *             if supplied key is not acceptable to algorithm.
	 */
	private void initKey(final Key key) throws InvalidKeyException {
		SecretKeyGeneric result = null;
		if (key == null) {
			throw new InvalidKeyException("Secret key is null.");
		}
		// Only SecretKeyGeneric is accepted; any other Key implementation, even a SecretKey, fails
		// here.
		if (key instanceof SecretKeyGeneric) {
			result = (SecretKeyGeneric) key;
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
		secretKey = result;
	}

	/**
	 * Initializes this MAC operation. Reference for session secret key is
	 * taken.
	 * 
	 * @throws PKCS11Exception
	 */
	private void init() throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init()");
		}

		// The slot is taken from the key before the session or key lookup below uses it.
		setVirtualSlotId(secretKey.getVirtualSlotId());
		final Pkcs11SessionObject sessionSecretKey = getSessionKey(secretKey);

		final CK_MECHANISM mechanism = new CK_MECHANISM();
		// vendor-defined HMAC(BEL-T) mechanism
		mechanism.mechanism = -1911554030L;
		// Always null in practice, since initAlgParameter leaves parameter null.
		mechanism.pParameter = getMechanismParameter();

		final PKCS11 pkcs11 = getCryptoki();
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init(): before pkcs11 init");
		}
		pkcs11.C_SignInit(getSession().getSessionId(), mechanism, sessionSecretKey.getHandle());
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".init(): after pkcs11 init");
			Util.log(getClass().getName() + ".init() done, session id: " + getSession().getSessionId());
		}
		
		// Cleared only after C_SignInit succeeds; if it throws, the flag keeps its earlier value.
		finalized = false;
	}

	private Object getMechanismParameter() {
		Object result = null;
		if (parameter != null) {
			result = parameter.getPKCS11ParamsObject();
		}
		return result;
	}

	/**
	 * Returns session secret key.
	 */
	private Pkcs11SessionObject getSessionKey(final SecretKeyAbstr secretKey) {
		// Session keys already carry a handle. Any other key is found on the token by the
		// attributes of its template, using the session from getSession().
		if (secretKey instanceof Pkcs11SessionKey) {
			return ((Pkcs11SessionKey) secretKey).getPkcs11SessionObject();
		}
		Pkcs11SessionObject result = null;

		if (secretKey == null) {
			throw new ProviderException("Secret key is null.");
		}
		if (Util.isDebug()) {
			Util.log("searching session key, id: " + ByteArrayUtil.toHexString(secretKey.getId()));
		}

		try {
			final TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();
			final long secretKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(), secretKeyTpl
					.toCkAttributeArray());
			if (Util.isDebug()) {
				Util.log("secret key found, handle: " + secretKeyHandle);
			}
			// A handle of 0 is taken to mean no object matched the template.
			if (secretKeyHandle == 0) {
				throw new ProviderException("Failed to find any secret key on token with the specified id.");
			}
			result = new Pkcs11SessionObject();
			result.setVirtualSlotId(getVirtualSlotId());
			result.setHandle(secretKeyHandle);
		} catch (final PKCS11Exception e) {
			final ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		Util.log("looking for secret key end");
		return result;
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @see java.security.MacSpi#engineReset()
	 */
	@Override
	protected void engineReset() {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineReset()");
		}
		// finalizeOperation leaves finalized set, so the next update or doFinal starts a new
		// C_SignInit with the stored key.
		finalizeOperation();
		release();
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineReset() end");
		}
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @see java.security.MacSpi#engineUpdate(byte)
	 */
	@Override
	protected void engineUpdate(final byte b) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(byte)");
		}
		// A single byte goes through the array path as a one-element buffer, so the restart and
		// error handling live in one place.
		engineUpdate(new byte[] { b }, 0, 1);
	}

	/**
	 * {@inheritDoc}.
	 * 
	 * @see java.security.MacSpi#engineUpdate(byte[], int, int)
	 */
	@Override
	protected void engineUpdate(final byte[] data, final int offset, final int length) {
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ")");
		}
		
		// After a final or a failed update, a new sign operation is started with the stored key
		// before the data is fed.
		if (finalized) {
			try {
				init();
			} catch (PKCS11Exception e) {
				final ProviderException e1 = new ProviderException(e.getMessage());
				e1.initCause(e);
				throw e1;
			}
		}

		try {
			final PKCS11 pkcs11 = getCryptoki();
			if (Util.isDebug()) {
				Util.log(getClass().getName() + ".engineUpdate(): before pkcs11 update");
				if (dataDebug != null) {
					Util.log(dataDebug, getClass().getName() + ".engineUpdate(): data="
							+ ByteArrayUtil.toHexString(data, offset, length));
				}
			}
			pkcs11.C_SignUpdate(getSession().getSessionId(), data, offset, length);
			if (Util.isDebug()) {
				Util.log(getClass().getName() + ".engineUpdate(): before pkcs11 update");
			}
		} catch (final PKCS11Exception e) {
			// After a failed update the operation is marked finished, so the next call starts over
			// with init instead of feeding a broken operation.
			release();
			finalized = true;
			final ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}

		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineUpdate(data, " + offset + ", " + length + ") end");
		}
	}

}
