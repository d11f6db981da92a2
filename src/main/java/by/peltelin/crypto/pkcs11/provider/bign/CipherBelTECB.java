/*
 * Supplies the ECB mechanism code to CipherBelT and adds secret-key wrapping and unwrapping. At
 * init, encrypt and decrypt modes take no parameters, while unwrap mode turns the spec into a key
 * template kept in unwrappedKeyParamTemplate. engineUnwrap later appends that template to a base
 * secret-key template. engineWrap and engineUnwrap call C_WrapKey and C_UnwrapKey on the current
 * session with this cipher's own secret key, calling release() in a finally block. Unwrapping also
 * gives the new token key a generated CKA_ID and returns a SecretKeyBelT that refers to it by slot
 * and id.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

/**
 * PKCS#11 Belt ECB cipher mode.
 *
 */
public class CipherBelTECB extends CipherBelT
{
	/**
	 * Template for secret key to be unwrapped.
	 */
	private TemplateBuilder unwrappedKeyParamTemplate;

	@Override
	protected int getMechanism()
	{
		return -1911554046;
	}

	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		// The two checks are independent, so cipher parameters and the unwrap template are set up
		// separately, and a mode matching neither leaves both unchanged.
		if (isEncryptMode() || isDecryptMode())
		{
			initCipherParameterInner(params);
		}
		if (isUnwrapMode())
		{
			initUnwrappedKeyParameterInner(params);
		}
	}

	private void initCipherParameterInner(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		// ECB uses no IV, so any non-null spec is rejected and the cipher parameter is set to
		// null.
		if (params != null)
		{
			throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
		}

		setCipherParameter(null);
	}

	private void initUnwrappedKeyParameterInner(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		unwrappedKeyParamTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(params);
	}

	@Override
	protected byte[] engineWrap(Key wrappedKey) throws IllegalBlockSizeException, InvalidKeyException
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() +
					".engineWrap(" + Util.getClassName(wrappedKey) + ")");
		}

		byte[] result = null;

		try
		{
			// ensureInitialized sits inside the try, so release() still runs if it or the wrap
			// call fails.
			ensureInitialized();

			// Only the mechanism code is set; no mechanism parameter is passed for ECB wrapping.
			CK_MECHANISM mechanism = new CK_MECHANISM();
			/* -- init mech -- */

			mechanism.mechanism = getMechanism();

			// This cipher's session secret key is the wrapping key, and the argument's session
			// object is the key being wrapped.
			result = getCryptoki().C_WrapKey(getSession().getSessionId(), mechanism,
					getSessionSecretKey().getHandle(), getSessionWrappedKey(wrappedKey).getHandle());
		}
		catch (PKCS11Exception e)
		{
			// PKCS#11 failures become an unchecked ProviderException that keeps the original as
			// its cause.
			ProviderException pe = new ProviderException(e.getMessage());
			pe.initCause(e);
			throw pe;
		}
		finally
		{
			release();
		}

		return result;
	}

	private Pkcs11SessionObject getSessionWrappedKey(Key wrappedKey) throws PKCS11Exception, InvalidKeyException
	{
		Pkcs11SessionObject result = null;

		// Only SecretKeyBelT can be wrapped; any other Key, including null, gives
		// InvalidKeyException.
		if (wrappedKey instanceof SecretKeyBelT)
		{
			SecretKeyBelT castKey = (SecretKeyBelT) wrappedKey;
			result = getSessionKey(castKey);
		}
		else
		{
			throw new InvalidKeyException("Invalid wrapped key instance.");
		}

		return result;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type) throws InvalidKeyException,
			NoSuchAlgorithmException
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() +
					".engineUnwrap(data, " + algorithm + ", " + type + ")");
		}

		SecretKey result = null;
		long pUnwrappedSecretKeyHandle;

		// Null or empty data and a null algorithm return null without touching the token or
		// calling release().
		if (wrappedKey == null || wrappedKey.length == 0)
		{
			return null;
		}
		if (algorithm == null)
		{
			return null;
		}
		if (!algorithm.equals("BelT"))
		{
			throw new NoSuchAlgorithmException(
					MessageFormat.format("Unsupported wrapped key algorithm {0}.", algorithm));
		}
		// Only secret keys can be unwrapped here; public or private key types are rejected before
		// any token call.
		if (type != Cipher.SECRET_KEY)
		{
			throw new NoSuchAlgorithmException("Wrapped key type must be Cipher.SECRET_KEY.");
		}

		try
		{
			Pkcs11SessionObject unwrappingSessionObject = getSessionSecretKey();

			CK_MECHANISM mechanism = new CK_MECHANISM();
			/* -- init mech -- */
			mechanism.mechanism = getMechanism();

			TemplateBuilder unwrappedSecretKeyTpl = genUnwrappedSecretKeyTpl();

			// C_UnwrapKey creates a new key object on the token from the template and returns its
			// handle.
			pUnwrappedSecretKeyHandle = getCryptoki().C_UnwrapKey(getSession().getSessionId(),
					mechanism, unwrappingSessionObject.getHandle(), wrappedKey, unwrappedSecretKeyTpl.toCkAttributeArray());

			// The shared lock is held across generating the id and writing it as CKA_ID, so no
			// other holder of that lock runs between the two steps.
			synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK)
			{
				byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), pUnwrappedSecretKeyHandle);
				// 258 = CKA_ID
				Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), pUnwrappedSecretKeyHandle, 258L, id);
				// The returned key refers to the token object by virtual slot and id rather than
				// by handle.
				result = new SecretKeyBelT(getVirtualSlotId(), id);
			}
		}
		catch (PKCS11Exception e)
		{
			ProviderException pe = new ProviderException(e.getMessage());
			pe.initCause(e);
			throw pe;
		}
		finally
		{
			release();
		}

		return result;
	}

	/**
	 * Generates template for new SecretKey to be stored on PKCS#11 token.
	 */
	private TemplateBuilder genUnwrappedSecretKeyTpl()
	{
		// The base template from BignUtils is extended with the attributes collected during
		// unwrap-mode init.
		TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(-1911554047L);
		return tb.append(unwrappedKeyParamTemplate);
	}
}
