/*
 * Computes a MAC over streamed data on a PKCS#11 token through C_SignInit, C_SignUpdate and
 * C_SignFinal, and reports a MAC length of 8. engineInit first ends any pending operation. It then
 * accepts only a SecretKeyBelT, may bind to a shared session taken from or written back into a
 * SharedSessionParameterSpec, rejects any other parameters, and starts the sign operation. The
 * finalized flag links the methods: it is set after C_SignFinal or a failed update, and while it
 * is set, update and doFinal call init again to reuse the same key. engineDoFinal clears
 * sharedSessionId on every exit path.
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
import by.peltelin.crypto.provider.SharedSessionParameterSpec;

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
 * MAC data with the BelT algorithm using a PKCS#11 token.
 */
public class MacBelT extends MacAbstr implements BignExtensions {

	/**
	 * Debug.getInstance returns null unless this option is enabled through java.security.debug,
	 * which is why engineUpdate checks for null before dumping input bytes.
	 */
	private static final Debug dataDebug = Debug.getInstance("avp11data");

	/**
	 * Only reported by engineGetMacLength; the bytes engineDoFinal returns come from the token and
	 * are not checked against it.
	 */
	private final static int MAC_LENGTH = 8;

	/** This Mac's algorithm parameter. */
	private Parameters parameter;

	/** This MAC's key. */
	private SecretKeyBelT secretKey;

	/**
	 * True once the token operation has ended, either through C_SignFinal in doFinal or through a
	 * failed C_SignUpdate; while true, update and doFinal call init before using the token.
	 */
	private boolean finalized = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected byte[] engineDoFinal() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineFinal()");
		}
		byte[] result = null;
		try {
			// If the last operation already ended, a new one is started. For example, calling
			// doFinal twice in a row returns a MAC over no input the second time rather than null.
			if (finalized) {
				init();
			}
			result = doFinal();
			// release is called on both the success path and the failure path.
			release();

		} catch (PKCS11Exception e) {
			release();
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		} finally {
			// The shared session id covers one operation only; it is zeroed whether the final
			// succeeds or throws.
			sharedSessionId = 0;
		}

		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineFinal() end");
		}
		return result;
	}

	/**
	 * Finish MAC operation and return result.
	 * 
	 * @return MAC value
	 * @throws PKCS11Exception
	 */
	private byte[] doFinal() throws PKCS11Exception {
		byte[] result = null;
		// Once finalized, this returns null without calling the token, so finalizeOperation can
		// call it in any state.
		if (!finalized) {
			PKCS11 pkcs11 = getCryptoki();
			Util.log(this.getClass().getName()
					+ ".engineUpdate(): before pkcs11 final");
			result = pkcs11.C_SignFinal(getSession().getSessionId());
			Util.log(this.getClass().getName()
					+ ".engineUpdate(): after pkcs11 final");
			// Set only after C_SignFinal returns normally; if it throws, the flag stays false.
			finalized = true;
		}
		return result;
	}

	/**
	 * Ignore all exceptions on final operation (doFinal, then release)
	 * 
	 */
	private void finalizeOperation() {
		try {
			// Ends any pending operation and drops its MAC and any error. Under PKCS#11 a new
			// C_SignInit fails while another sign operation is still active in the session.
			doFinal();
		} catch (Exception e) {
			// Left blank due to special use
		} finally {
			release();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected int engineGetMacLength() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineGetMacLength()");
		}
		return MAC_LENGTH;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void engineInit(final Key key,
			AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineInit(" + Util.getClassName(key) + ", " + params + ")");
		}

		// finish old operation if needed
		finalizeOperation();

		// The key is checked before the parameters, so a wrong key gives InvalidKeyException even
		// when the parameters are also bad; any earlier operation has already been ended above.
		initKey(key);

		// A SharedSessionParameterSpec wraps the real parameters. With a valid id, that session is
		// reused; otherwise the id from getSession is recorded and written back into the spec
		// object.
		if (params instanceof SharedSessionParameterSpec) {
			if (Util.isDebug()) {
				Util.log("using shared session");
			}
			SharedSessionParameterSpec ssps = (SharedSessionParameterSpec) params;
			if (ssps.isSessionValid()) {
				if (Util.isDebug()) {
					Util.log("specified shared session id: "
							+ ssps.getSessionId());
				}
				sharedSessionId = ssps.getSessionId();
			} else {
				if (Util.isDebug()) {
					Util.log("creating new shared session");
				}
				sharedSessionId = getSession().getSessionId();
				if (Util.isDebug()) {
					Util.log("created shared session id: " + sharedSessionId);
				}
				ssps.setSessionId(sharedSessionId);
			}
			// Only the inner spec is validated, so a shared-session spec with a null inner spec is
			// accepted.
			params = ssps.getInner();
		} else {
			// With no shared spec, any earlier shared id is cleared and this operation uses the
			// default session.
			sharedSessionId = 0;
			if (Util.isDebug()) {
				Util.log("using default session");
			}
		}

		initAlgParameter(params);

		// init pkcs11 session
		LoginController.doUnreleasableAction(pkcs11Common, new LoginController.VoidAction() {
			@Override
			public void doAction() throws PKCS11Exception {
				// Starting the operation here lets the first engineUpdate proceed with finalized
				// already false.
				MacBelT.this.init();
			}
		});
	}

	/**
	 * initialize algorithm parameter
	 * 
	 * @param params
	 *            algorithm parameter spec
	 * @throws InvalidAlgorithmParameterException
	 */
	private void initAlgParameter(AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException {

		// Any non-null spec is rejected, so parameter only ever holds null and
		// getMechanismParameter yields a null mechanism parameter.
		if (params != null) {
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		}

		parameter = null;
	}

	/**
	 * initialize key
	 * 
	 * @param key
	 *            secret key
	 * @throws InvalidKeyException
	 */
	private void initKey(Key key) throws InvalidKeyException {
		SecretKeyBelT result = null;
		// On either rejection, secretKey keeps its previous value.
		if (key == null) {
			throw new InvalidKeyException("Secret key is null.");
		} else if (key instanceof SecretKeyBelT) {
			result = (SecretKeyBelT) key;
			secretKey = result;
		} else {
			throw new InvalidKeyException("Invalid secret key instance.");
		}
	}

	/**
	 * Init object (pkcs#11 init)
	 * 
	 * @throws PKCS11Exception
	 */
	private void init() throws PKCS11Exception {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".init()");
		}

		// The slot id comes from the key; getSessionKey copies it into the session object it
		// builds.
		setVirtualSlotId(secretKey.getVirtualSlotId());

		Pkcs11SessionObject sessionSecretKey = getSessionKey(secretKey);

		CK_MECHANISM mechanism = new CK_MECHANISM();
		// This mechanism code is the only thing that differs from the init of the GOST MAC class
		// in this package.
		mechanism.mechanism = -1911554042L;
		mechanism.pParameter = getMechanismParameter();

		PKCS11 pkcs11 = getCryptoki();

		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".init(): before pkcs11 init");
		}
		// finalized is cleared only after C_SignInit succeeds, so a failed init leaves the flag as
		// it was.
		pkcs11.C_SignInit(getSession().getSessionId(), mechanism,
				sessionSecretKey.getHandle());
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".init(): after pkcs11 init");
			Util.log(this.getClass().getName()
					+ ".init() done, session id: " + getSession().getSessionId());
		}
		finalized = false;
	}

	/**
	 * get mechanism parameter
	 * 
	 * @return parameter
	 */
	private Object getMechanismParameter() {
		Object result = null;

		if (parameter != null) {
			result = parameter.getPKCS11ParamsObject();
		}
		return result;
	}

	/**
	 * Create session secret key
	 * 
	 * @param secretKey
	 * @return sessionSecretKey
	 */
	private Pkcs11SessionObject getSessionKey(SecretKeyAbstr secretKey) {
		// A key that already carries a session object is used as it is, with no token search. A
		// null key fails instanceof and reaches the null check below.
		if (secretKey instanceof Pkcs11SessionKey)
			return ((Pkcs11SessionKey) secretKey).getPkcs11SessionObject();

		Pkcs11SessionObject result = null;
		if (secretKey == null) {
			throw new ProviderException("Secret key is null.");
		}
		
		if (Util.isDebug()) {
			Util.log("searching session key, id: "
					+ ByteArrayUtil.toHexString(secretKey.getId()));
		}
		try {
			// The key's own attribute template serves as the search filter; handle 0 is the
			// PKCS#11 invalid handle and is treated as not found.
			TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();

			long secretKeyHandle = Pkcs11Tool.findObject(getCryptoki(), getSession(),
					secretKeyTpl.toCkAttributeArray());
			if (Util.isDebug()) {
				Util.log("secret key found, handle: " + secretKeyHandle);
			}

			if (secretKeyHandle == 0) {
				throw new ProviderException(
						"Failed to find any secret key on token with the specified id.");
			}

			// Nothing caches the handle, so each init repeats the token search.
			result = new Pkcs11SessionObject();
			result.setVirtualSlotId(getVirtualSlotId());
			result.setHandle(secretKeyHandle);

		} catch (PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}

		Util.log("looking for secret key end");
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void engineReset() {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineReset()");
		}

		// finish old operation if needed
		finalizeOperation();
		// If the final call succeeded, finalized is now true, so the next update or doFinal calls
		// init with the same key; the key and sharedSessionId are kept.
		release();

		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineReset() end");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void engineUpdate(byte input) {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(byte)");
		}
		engineUpdate(new byte[] { input }, 0, 1);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void engineUpdate(byte[] data, int offset, int length) {
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(data, "
					+ offset + ", " + length + ")");
		}
		
		// restart the signing operation if the previous one was finalized
		if (finalized) {
			try {
				// engineUpdate cannot declare checked exceptions, so token errors are wrapped in
				// ProviderException with the cause kept.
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
				Util.log(this.getClass().getName()
						+ ".engineUpdate(): before pkcs11 update");
				if (dataDebug != null) {
					Util.log(dataDebug, this.getClass().getName()
							+ ".engineUpdate(): data="
							+ ByteArrayUtil.toHexString(data, offset, length));
				}
			}
			// offset and length go to the token unchecked here.
			pkcs11.C_SignUpdate(getSession().getSessionId(), data, offset,
					length);
			if (Util.isDebug()) {
				Util.log(this.getClass().getName()
						+ ".engineUpdate(): before pkcs11 update");
			}
		} catch (PKCS11Exception e) {
			// The failed operation is released and marked finalized, so the next update starts a
			// new operation and the input given so far is lost.
			release();
			finalized = true;
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		if (Util.isDebug()) {
			Util.log(this.getClass().getName() + ".engineUpdate(data, "
					+ offset + ", " + length + ") end");
		}
	}
}
