/*
 * Turns key specifications into secret keys held on a PKCS#11 token, and turns such keys back into
 * specifications, for the JCE secret key factory. engineGenerateSecret either rebuilds a key
 * reference from a slot id and an object id, or builds an attribute template from the value and
 * parameters, creates the object in the current session, gives it a generated CKA_ID and wraps the
 * result in a key object. engineGetKeySpec works the other way: it finds the object's handle and
 * reads its CKA_VALUE. Both entry points call initVirtualSlot first, and all token work runs
 * through LoginController.doReleasableAction on the one shared Pkcs11Common.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.Pkcs11KeySpec;
import by.peltelin.crypto.provider.SecretKeyGenericSpec;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Base abstract implementation of the PKCS#11 secret key factory.
 */
public abstract class SecretKeyFactoryGeneric extends SecretKeyFactorySpi implements ProviderDependent, BignExtensions, PKCS11Constants {

    /** Keeps the common PKCS#11 provider implementation. */
    private Pkcs11Common pkcs11Common = new Pkcs11Common(true);


    /**
     * The accessors below all forward to the shared Pkcs11Common, so the cryptoki, session and
     * slot id they return belong to the same object that is passed to LoginController.
     */
    PKCS11 getCryptoki() {
        return pkcs11Common.getCryptoki();
    }


    Pkcs11Session getSession() {
        return pkcs11Common.getSession();
    }


    Pkcs11VirtualToken getVirtualToken() {
        return pkcs11Common.getVirtualToken();
    }


    long getVirtualSlotId() {
        return pkcs11Common.getVirtualSlotId();
    }


    /**
     * initVirtualSlot compares this value with 0 to decide whether a slot still has to be chosen.
     */
    long getTheVirtualSlotId() {
        return pkcs11Common.getTheVirtualSlotId();
    }


    /**
     * getSecretKeySpec calls this to point the shared state at the key's own slot before it opens
     * a session, and the new slot stays set afterwards.
     */
    void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
    }


    void release() {
        pkcs11Common.release();
    }


    /** {@inheritDoc} */
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keyspec) throws InvalidKeySpecException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGenerateSecret(" + keyspec + ")");
        }

        // A slot must be set before any session is used, so this runs even when the spec carries
        // its own slot id.
        initVirtualSlot();

        SecretKey result = null;

        // Restoring needs no token access, because the key only records the slot id and object id.
        // Nothing here checks that the object exists.
        if (keyspec instanceof Pkcs11KeySpec) {
            // -- restore existing secret key

            Pkcs11KeySpec skSpec = (Pkcs11KeySpec) keyspec;
            result = new SecretKeyGeneric(skSpec.getVirtualSlotId(), skSpec.getId());
        }
        else if (keyspec instanceof SecretKeyGenericSpec) {
            // -- create new secret key

            final SecretKeyGenericSpec skSpec = (SecretKeyGenericSpec) keyspec;

            // doAction cannot throw InvalidKeySpecException, so the action stores it with
            // setException and returns null, and the caller rethrows it after the action has
            // finished.
            LoginController.LoginExceptionAction action = new LoginController.LoginExceptionAction() {

                @Override
                public Object doAction() throws PKCS11Exception {
                    try {
                        return createSecretKey(skSpec);
                    }
                    catch (InvalidKeySpecException e) {
                        setException(e);
                    }
                    return null;
                }
            };
            result = (SecretKey) LoginController.doReleasableAction(pkcs11Common, action);

            // The cast holds because this action stores only InvalidKeySpecException.
            if (action.getException() != null) {
                throw (InvalidKeySpecException) action.getException();
            }
        }
        else {
            // Any other spec type ends here, and so does null, because instanceof is false for
            // null.
            throw new InvalidKeySpecException("Unsupported key specification.");
        }

        return result;
    }


    /**
     * Creates new secret key.
     *
     * @param skSpec secret key specification.
     * @return secret key.
     * @throws InvalidKeySpecException if invalid key specification provided.
     * @throws PKCS11Exception if failure
     */
    private SecretKey createSecretKey(SecretKeyGenericSpec skSpec) throws InvalidKeySpecException, PKCS11Exception {
        SecretKeyGeneric result = null;

        // The template is built before the object is created, so a bad parameter spec fails
        // without leaving an object on the token.
        TemplateBuilder secretKeyTpl = getCkTemplate(skSpec);

        if (Util.isDebug()) {
            Util.log("creating secret key");
        }

        long secretKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(), secretKeyTpl.toCkAttributeArray());

        if (Util.isDebug()) {
            Util.log("created secret key handle: " + secretKeyHandle);
        }

        // Generating the id and writing it into the object happen together while the shared lock
        // is held, so no other holder of the lock can act between the two steps.
        synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
            byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), secretKeyHandle);

            if (Util.isDebug()) {
                Util.log("created secret key id: " + ByteArrayUtil.toHexString(id));
            }

            // The key objects built next carry this id, and it is the value that a Pkcs11KeySpec
            // later uses to restore the key.
            Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secretKeyHandle, CKA_ID, id);

            result = createSecretKey(secretKeyHandle, id);
        }

        return result;
    }


    /**
     * Creates secret key instance according to whether Pkcs11 caching is enabled or not.
     *
     * @param secretKeyHandle secret key handle.
     * @param id secret key id.
     * @return secret key instance.
     */
    private SecretKeyGeneric createSecretKey(long secretKeyHandle, byte[] id) {
        // When caching is on, the key keeps the live handle as well as the id. When it is off,
        // only the slot and the id are kept, and the handle is searched for again when it is
        // needed.
        if (getVirtualToken().isCachingEnabled()) {
            return new SecretKeyGenericMemory(getVirtualSlotId(), secretKeyHandle, id);
        }
        else {
            return new SecretKeyGeneric(getVirtualSlotId(), id);
        }
    }


    /**
     * Fills template structure with values from the specified key specification.
     *
     * @param skSpec secret key specification.
     * @return filled template.
     * @throws InvalidKeySpecException if invalid secret key specification provided.
     */
    private TemplateBuilder getCkTemplate(SecretKeyGenericSpec skSpec) throws InvalidKeySpecException {
        // CKA_PRIVATE and CKA_TOKEN both take isTokenPersistent, so a persistent key is also
        // private and a session key is not.
        TemplateBuilder tb = buildCkTemplate(skSpec.isTokenPersistent(), skSpec.isTokenPersistent(), skSpec.getValue());

        try {
            // Parameter attributes are appended after the defaults. An invalid parameter spec is
            // rethrown as InvalidKeySpecException, with the original exception as its cause.
            tb.append(Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(skSpec.getParameterSpec()));
        }
        catch (InvalidAlgorithmParameterException e) {
            InvalidKeySpecException e1 = new InvalidKeySpecException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }

        return tb;
    }


    /**
     * Fills template structure with default values.
     *
     * @param isPrivate whether the key will be private.
     * @param isToken whether the key will be persistent.
     * @param value the secret key value.
     * @return filled template.
     */
    private TemplateBuilder buildCkTemplate(boolean isPrivate, boolean isToken, byte[] value) {
        // The fixed attributes make a generic secret key with every usage enabled, extractable and
        // not sensitive, which is what lets getSecretKeySpec read CKA_VALUE back later.
        TemplateBuilder tb = new TemplateBuilder();

        tb.append(CKA_CLASS, CKO_SECRET_KEY);
        tb.append(CKA_KEY_TYPE, CKK_GENERIC_SECRET);
        tb.append(CKA_TOKEN, isToken);
        tb.append(CKA_PRIVATE, isPrivate);
        tb.append(CKA_DECRYPT, true);
        tb.append(CKA_ENCRYPT, true);
        tb.append(CKA_WRAP, true);
        tb.append(CKA_UNWRAP, true);
        tb.append(CKA_EXTRACTABLE, true);
        tb.append(CKA_SENSITIVE, false);
        tb.append(CKA_SIGN, true);
        tb.append(CKA_VERIFY, true);
        tb.append(CKA_VALUE, value);

        return tb;
    }


    /** {@inheritDoc} */
    @Override
    protected KeySpec engineGetKeySpec(final SecretKey secretkey, Class specClass) throws InvalidKeySpecException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGetKeySpec(" + Util.getClassName(secretkey) + ", " + specClass + ")");
        }

        initVirtualSlot();

        KeySpec result = null;

        // A null key, or a key not of this provider's SecretKeyGeneric type, fails here.
        if (secretkey != null && secretkey instanceof SecretKeyGeneric) {
            // Pkcs11KeySpec is checked first and is answered without touching the token. Only a
            // request for the value spec needs a session.
            if (Pkcs11KeySpec.class.isAssignableFrom(specClass)) {
                result = new Pkcs11KeySpec(((SecretKeyGeneric) secretkey).getVirtualSlotId(),
                        ((SecretKeyGeneric) secretkey).getId());
            }
            else if (SecretKeyGenericSpec.class.isAssignableFrom(specClass)) {
                result = (KeySpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {

                    @Override
                    public Object doAction() throws PKCS11Exception {
                        return getSecretKeySpec((SecretKeyGeneric) secretkey);
                    }
                });
            }
            else {
                throw new InvalidKeySpecException("Unsupported key specification.");
            }
        }
        else {
            throw new InvalidKeySpecException("Invalid secret key instance.");
        }

        return result;
    }


    /**
     * Gets the specification of the secret key.
     *
     * @param secretKey the secret key.
     * @return the key specification.
     * @throws PKCS11Exception if failure
     */
    private SecretKeyGenericSpec getSecretKeySpec(SecretKeyAbstr secretKey) throws PKCS11Exception {
        // The key may live on a different slot than the one this factory last used, so the slot is
        // switched before the session is taken.
        setVirtualSlotId(secretKey.getVirtualSlotId());

        long handle = getSecretKeyHandle(secretKey);
        byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(), handle, CKA_VALUE);

        // The returned spec holds only the raw value, with a null parameter spec.
        SecretKeyGenericSpec result = new SecretKeyGenericSpec(keyValue, null);

        return result;
    }


    /**
     * Gets the secret key handle.
     *
     * @param secretKey PKCS#11 secret key.
     * @return secret key handle.
     */
    private long getSecretKeyHandle(SecretKeyAbstr secretKey) throws PKCS11Exception {
        // A session key already holds its handle. Any other key is found by searching with its own
        // attribute template.
        if (secretKey instanceof Pkcs11SessionKey) {
            return ((Pkcs11SessionKey) secretKey).getPkcs11SessionObject().getHandle();
        }
        else {
            if (secretKey == null) {
                throw new ProviderException("Secret key is null.");
            }

            TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();
            long[] secretKeyHandles = Pkcs11Tool.findObjects(getCryptoki(), getSession(), secretKeyTpl.toCkAttributeArray());

            // Exactly one match is required: zero matches and several matches both raise
            // ProviderException.
            if (secretKeyHandles == null || secretKeyHandles.length == 0) {
                throw new ProviderException("Failed to find any secret key on token with the specified id.");
            }

            if (secretKeyHandles.length > 1) {
                throw new ProviderException("Too many secret keys found on token with the specified id.");
            }

            return secretKeyHandles[0];
        }
    }


    /** {@inheritDoc} */
    @Override
    protected SecretKey engineTranslateKey(SecretKey secretkey) throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineTranslateKey(" + Util.getClassName(secretkey) + ")");
        }

        // Key translation is not supported, so this always throws after logging.
        throw new java.lang.UnsupportedOperationException();
    }


    /**
     * Gets the peltelin provider instance.
     *
     * @return the provider instance.
     */
    public abstract PeltelinProvider getProvider();


    /**
     * Initializes virtual slot identifier.
     */
    public void initVirtualSlot() {
        // A slot is chosen only while the id is still 0. The provider's soft token is used if the
        // provider is set to use it, and its regular virtual token otherwise. Once the id is
        // non-zero it is never chosen again here.
        if (getTheVirtualSlotId() == 0) {
            PeltelinProvider provider = getProvider();
            if (provider.isUsingSoftToken()) {
                pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
            }
            else {
                pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
            }
        }
    }

}
