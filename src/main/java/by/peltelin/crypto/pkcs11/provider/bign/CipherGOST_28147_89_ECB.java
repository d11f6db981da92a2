/*
 * Runs GOST 28147-89 in ECB mode on a PKCS#11 token and adds key wrapping and unwrapping.
 * Initialisation depends on the mode. Encrypt and decrypt accept no parameters. Unwrap mode turns
 * the spec into a key attribute template and keeps it in a field until engineUnwrap needs it.
 * engineWrap wraps a SecretKeyGOST_28147_89 under the cipher's session key. engineUnwrap creates a
 * new token key, then gives it a generated CKA_ID while holding a shared lock. Both paths turn
 * PKCS11Exception into ProviderException and call release() on every exit.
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

public class CipherGOST_28147_89_ECB extends CipherGOST_28147_89 {

    /**
     * Set only by unwrap-mode initialisation and read by genUnwrappedSecretKeyTpl, so the unwrap
     * initialisation must happen before engineUnwrap.
     */
    private TemplateBuilder unwrappedKeyParamTemplate;

    /** {@inheritDoc} */
    @Override
    protected int getMechanism() {
        // vendor-defined GOST 28147-89 ECB mechanism
        return -1911554038;
    }

    /** {@inheritDoc} */
    @Override
    protected void initCipherParameterSpec(AlgorithmParameterSpec spec)
            throws InvalidAlgorithmParameterException {
        // Modes other than encrypt, decrypt and unwrap, such as wrap, leave all parameters
        // unchanged here.
        if (isEncryptMode() || isDecryptMode()) {
            initCipherParameterInner(spec);
        }
        if (isUnwrapMode()) {
            initUnwrappedKeyParameterInner(spec);
        }
    }

    private void initCipherParameterInner(AlgorithmParameterSpec spec)
            throws InvalidAlgorithmParameterException {
        // ECB takes no IV, so any non-null spec is rejected, and the cipher parameter is cleared
        // to null.
        if (spec != null) {
            throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
        }
        setCipherParameter(null);
    }
    
    private void initUnwrappedKeyParameterInner(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        // The spec is read as key-generation parameters and becomes extra attributes for the key
        // that the token creates on unwrap.
        this.unwrappedKeyParamTemplate = Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(spec);
    }    

    /** {@inheritDoc} */
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineWrap(" + Util.getClassName(key) + ")");
        }

        byte[] result = null;

        try {
            // Checked before any token call, so an uninitialised cipher never reaches C_WrapKey.
            ensureInitialized();

            CK_MECHANISM mechanism = new CK_MECHANISM();
            mechanism.mechanism = getMechanism();

            // The cipher's own session secret key is the wrapping key, and the key's session
            // object is the key being wrapped. The token returns the wrapped bytes.
            result = getCryptoki().C_WrapKey(getSession().getSessionId(), mechanism, getSessionSecretKey().getHandle(), getSessionWrappedKey(key).getHandle());
        } catch (iaik.pkcs.pkcs11.wrapper.PKCS11Exception e) {
            // The checked token exception is rethrown unchecked, and the original is kept as the
            // cause.
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } finally {
            // Runs after both success and failure, including when the key is rejected.
            release();
        }

        return result;
    }

    private Pkcs11SessionObject getSessionWrappedKey(Key key) throws PKCS11Exception, InvalidKeyException {
        Pkcs11SessionObject result = null;
        // Any other key class, and null, fails the instanceof test and ends in
        // InvalidKeyException.
        if (key instanceof SecretKeyGOST_28147_89) {
            SecretKeyGOST_28147_89 secretKey = (SecretKeyGOST_28147_89) key;
            result = getSessionKey(secretKey);
        } else {
            throw new InvalidKeyException("Invalid wrapped key instance.");
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineUnwrap(data, " + algorithm + ", " + wrappedKeyType + ")");
        }

        SecretKey result = null;

        // Null or empty input returns null instead of throwing, and so does a null algorithm
        // below.
        if (wrappedKey == null || wrappedKey.length == 0) {
            return null;
        }

        if (algorithm == null) {
            return null;
        }

        // Only the pair ("GOST_28147_89", Cipher.SECRET_KEY) passes. For example,
        // ("GOST_28147_89", Cipher.PRIVATE_KEY) and ("AES", Cipher.SECRET_KEY) both throw
        // NoSuchAlgorithmException.
        if (algorithm.equals("GOST_28147_89")) {
            if (wrappedKeyType != Cipher.SECRET_KEY) {
                throw new NoSuchAlgorithmException("Wrapped key type must be Cipher.SECRET_KEY.");
            }
        } else {
            throw new NoSuchAlgorithmException(MessageFormat.format("Unsupported wrapped key algorithm {0}.", algorithm));
        }

        try {
        	Pkcs11SessionObject sessionUnwrappingKey = getSessionSecretKey();

            CK_MECHANISM mechanism = new CK_MECHANISM();
            mechanism.mechanism = getMechanism();
            
            TemplateBuilder unwrappedSecretKeyTpl = genUnwrappedSecretKeyTpl();
            // The token builds the new key object from the bytes and the template, and returns
            // only its handle.
            long unwrappedSecretKeyHandle = getCryptoki().C_UnwrapKey(getSession().getSessionId(), mechanism, sessionUnwrappingKey.getHandle(), wrappedKey, unwrappedSecretKeyTpl.toCkAttributeArray());
            
            // Generating the id and writing it as CKA_ID happen under one shared lock, so no other
            // holder of that lock can run between the two steps.
            synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
                
                byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), unwrappedSecretKeyHandle);
                // CKA_ID
                Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), unwrappedSecretKeyHandle, 258L, id);
                
                // The returned key refers to the token object by virtual slot and id, not by the
                // session handle.
                result = new SecretKeyGOST_28147_89(getVirtualSlotId(), id);
            }

        } catch (iaik.pkcs.pkcs11.wrapper.PKCS11Exception e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        } finally {
            release();
        }

        return result;
    }    

    /**
     * Combines the secret-key template for the vendor GOST key type with the attributes saved at
     * unwrap-mode initialisation.
     */
    private TemplateBuilder genUnwrappedSecretKeyTpl() {
        // vendor-defined GOST 28147-89 key type
        TemplateBuilder tb = BignUtils.buildSecretKeyTemplate(-1911554046L);
        return tb.append(this.unwrappedKeyParamTemplate);
    }
}
