/*
 * Wraps and unwraps GOST 28147-89 secret keys through a PKCS#11 session using the IAIK wrapper,
 * and turns the init parameter spec into either cipher parameters or a key template depending on
 * mode. In encrypt or decrypt mode the spec becomes cipher parameters. In unwrap mode it becomes
 * an attribute template, kept in a field until engineUnwrap builds the unwrapped key's template
 * from it. Wrap and unwrap both build a CK_MECHANISM from getMechanism, call the token, turn
 * PKCS11Exception into ProviderException, and call release in a finally block. Unwrap then gives
 * the new key object a generated CKA_ID and returns a SecretKeyGOST_28147_89 built from the
 * virtual slot id and that id.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.parameters.Parameters;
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
 * Represents ECB mode cipher for AvCRYPT GOST 28147-89 algorithm.
 */
public class CipherGOST_28147_89_ECB extends CipherGOST_28147_89
{

	/**
	 * Set only when initCipherParameterSpec runs in unwrap mode, and read by
	 * genUnwrappedSecretKeyTpl, so initialization in unwrap mode must come before engineUnwrap.
	 */
	private TemplateBuilder unwrappedKeyParamTemplate; 
	/**
	 * Constructor.
	 */
	public CipherGOST_28147_89_ECB()
	{
	}

	@Override
	protected int getMechanism()
	{
		// The same value is used as the mechanism for both C_WrapKey and C_UnwrapKey in this
		// class.
		return -1912602623;
	}

	/*
	 * Encryption and decryption take cipher parameters, unwrapping takes
	 * the template for the unwrapped key.
	 */
	@Override
	protected void initCipherParameterSpec(AlgorithmParameterSpec cipherParamsSpec) throws InvalidAlgorithmParameterException
	{
		// The two checks are independent, so when none of the three modes holds the spec is
		// ignored.
		if (isEncryptMode() || isDecryptMode())
			initCipherParameterInner(cipherParamsSpec);			
		if (isUnwrapMode())
			initUnwrappedKeyParameterInner(cipherParamsSpec);
		
	}

	private void initCipherParameterInner(AlgorithmParameterSpec cipherParamsSpec) throws InvalidAlgorithmParameterException
	{
		Parameters result = null;
		result = Pkcs11ParametersFactory.createAvGostParameter(cipherParamsSpec);
		
		setCipherParameter(result);	
	}

	private void initUnwrappedKeyParameterInner(AlgorithmParameterSpec cipherParamsSpec) throws InvalidAlgorithmParameterException
	{
		unwrappedKeyParamTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(cipherParamsSpec); 
	}

	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".engineWrap" + "(" + Util.getClassName(key) + ")");
		}
		byte[] result = null;
		try
		{
			// Because release() sits in the finally block, it runs whether C_WrapKey returns or
			// throws.
			ensureInitialized();
			CK_MECHANISM ckMechanism = new CK_MECHANISM();
			ckMechanism.mechanism = getMechanism();
			// The cipher's own session key wraps the key argument, and the token returns the
			// wrapped bytes.
			result = getCryptoki().C_WrapKey(
							getSession().getSessionId(),
							ckMechanism,
							getSessionSecretKey().getHandle(),
							getSessionWrappedKey(key).getHandle()
						);
		} 
		catch (PKCS11Exception ex)
		{
			// Token errors become an unchecked ProviderException that keeps the original exception
			// as its cause.
			ProviderException providerException = new ProviderException(ex.getMessage());
			providerException.initCause(ex);
			throw providerException;
		}
		finally
		{
			release();
		}
		return result;
	}

	/**
	 * @param key key to be wrapped
	 * @return session object of the key
	 * @throws PKCS11Exception
	 * @throws InvalidKeyException if the key is not a GOST 28147-89 secret key
	 */
	private Pkcs11SessionObject getSessionWrappedKey(Key key) throws PKCS11Exception, InvalidKeyException
	{
		Pkcs11SessionObject result = null;
		// Only this provider's GOST 28147-89 key class can be wrapped, because its session handle
		// comes from getSessionKey; any other Key, including null, is rejected.
		if (key instanceof SecretKeyGOST_28147_89)
		{
			SecretKeyGOST_28147_89 secretKey = (SecretKeyGOST_28147_89)key;
			result = getSessionKey(secretKey);
		}
		else
		{
			throw new InvalidKeyException("Invalid wrapped key instance.");				
		}
		return result;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
	{
		if (Util.isDebug())
			Util.log(getClass().getName() + ".engineUnwrap" + "(wrappedKey, " + wrappedKeyAlgorithm + "," + wrappedKeyType + ")");
		SecretKey result = null;
		// A null or empty blob or a null algorithm name returns null rather than throwing, while a
		// different name or a non-secret key type throws NoSuchAlgorithmException.
		if ((wrappedKey == null) || (wrappedKey.length == 0))
			return result;
		if (wrappedKeyAlgorithm == null)
			return result;
		if (!wrappedKeyAlgorithm.equals("GOST_28147_89"))
			throw new NoSuchAlgorithmException(MessageFormat.format("Unsupported wrapped key algorithm {0}.", wrappedKeyAlgorithm));
		if (wrappedKeyType != Cipher.SECRET_KEY)
			throw new NoSuchAlgorithmException("Wrapped key type must be Cipher.SECRET_KEY.");
		
		try
		{
			Pkcs11SessionObject sessionUnwrappingKey = getSessionSecretKey();
			CK_MECHANISM ckMechanism = new CK_MECHANISM();
			ckMechanism.mechanism = getMechanism();
			TemplateBuilder unwrappedSecretKeyTpl = genUnwrappedSecretKeyTpl();
			// The token creates the key object from the template and returns its handle.
			long hUnwrappedKey = getCryptoki().C_UnwrapKey(
										getSession().getSessionId(),
										ckMechanism,
										sessionUnwrappingKey.getHandle(),
										wrappedKey,
										unwrappedSecretKeyTpl.toCkAttributeArray()
									);
			// Holding the shared lock makes id generation and the attribute write one step for all
			// code that synchronizes on the same lock.
			synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK)
			{
				byte[] id = Pkcs11Tool.generateSecretKeyId(getCryptoki(), getSession(), hUnwrappedKey);
				// 258 = CKA_ID
				Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), hUnwrappedKey, 258L, id);
				// The returned key carries only the virtual slot id and the CKA_ID, not the object
				// handle.
				result = new SecretKeyGOST_28147_89(getVirtualSlotId(), id);
			}			
		}
		catch (PKCS11Exception ex)
		{
			ProviderException providerException = new ProviderException(ex.getMessage());
			providerException.initCause(ex);
			throw providerException;
		}
		finally
		{
			release();
		}
		return result;
	}

	/**
	 * @return template for the unwrapped secret key
	 */
	private TemplateBuilder genUnwrappedSecretKeyTpl()
	{
		// The base template comes first, and the attributes saved from the unwrap-mode spec are
		// appended after it.
		TemplateBuilder result = KeyGeneratorAbstr.buildCkTemplate(-1912602624);
		return result.append(unwrappedKeyParamTemplate);
	}

}
