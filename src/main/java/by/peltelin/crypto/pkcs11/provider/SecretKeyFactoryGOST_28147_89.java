/*
 * Converts GOST 28147-89 key specifications into secret keys held on a PKCS#11 token, and back.
 * For a raw SecretKeyGostSpec, engineGenerateSecret builds an attribute template, creates the
 * object on the token, writes a generated CKA_ID to it and returns a key that refers to that slot
 * and id. engineGetKeySpec goes the other way: it finds the object by the key's template and reads
 * back its value and parameter OID. All token access goes through one Pkcs11Common, whose slot
 * initVirtualSlot sets lazily from the provider, and token work runs inside
 * LoginController.doReleasableAction with that Pkcs11Common.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.KeyGenParameterOID;
import by.peltelin.crypto.provider.KeyGenParameterSpec;
import by.peltelin.crypto.provider.Pkcs11KeySpec;
import by.peltelin.crypto.provider.SecretKeyGostSpec;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

import sun.security.util.DerInputStream;
import sun.security.util.ObjectIdentifier;

/**
 * PKCS#11 provider secret key factory implementation.
 * 
 */
public abstract class SecretKeyFactoryGOST_28147_89 extends SecretKeyFactorySpi implements ProviderDependent,
        PKCS11Constants, PeltelinExtensions {

    // fields
    private Pkcs11Common pkcs11Common = new Pkcs11Common(true);

    // methods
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
     * initVirtualSlot reads this one and treats 0 as a slot that is not yet set.
     */
    long getTheVirtualSlotId() {
        return pkcs11Common.getTheVirtualSlotId();
    }

    void setVirtualSlotId(long virtualSlotId) {
        pkcs11Common.setVirtualSlotId(virtualSlotId);
    }

    void release() {
        pkcs11Common.release();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.SecretKeyFactorySpi#engineGenerateSecret(java.security.spec.KeySpec)
     */
    protected SecretKey engineGenerateSecret(KeySpec keyspec) throws InvalidKeySpecException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGenerateSecret(" + keyspec + ")");
        }
        // This must run before any session use, so that pkcs11Common has a slot to open sessions
        // on.
        initVirtualSlot();

        SecretKey result = null;
        if (keyspec instanceof Pkcs11KeySpec) {
            Pkcs11KeySpec skSpec = (Pkcs11KeySpec) keyspec;
            // Nothing is read from the token here, so a slot and id pair with no matching object
            // is not detected at this point.
            result = new SecretKeyGOST_28147_89(skSpec.getVirtualSlotId(), skSpec.getId());
        } else if (keyspec instanceof SecretKeyGostSpec) {
            final SecretKeyGostSpec skSpec = (SecretKeyGostSpec) keyspec;
            // doAction may only throw PKCS11Exception, so the checked InvalidKeySpecException from
            // createSecretKey is stored with setException and rethrown once the action has
            // finished.
            LoginController.LoginExceptionAction action = new LoginController.LoginExceptionAction() {
                public Object doAction() throws PKCS11Exception {
                    try {
                        return createSecretKey(skSpec);
                    } catch (InvalidKeySpecException e) {
                        setException(e);
                    }
                    return null;
                }
            };
            // When an exception was stored, the action returned null, and the check below turns
            // that into the thrown exception.
            result = (SecretKey) LoginController.doReleasableAction(pkcs11Common, action);
            if (action.getException() != null) {
                throw (InvalidKeySpecException) action.getException();
            }
        } else {
            // A null spec also ends here, because instanceof is false for null.
            throw new InvalidKeySpecException("Unsupported key specification.");
        }

        return result;
    }

    private SecretKey createSecretKey(SecretKeyGostSpec skSpec) throws InvalidKeySpecException,
            PKCS11Exception {
        SecretKeyGOST_28147_89 result = null;
        // check and convert to CK template
        TemplateBuilder secretKeyTpl = getCkTemplate(skSpec);

        // create object
        if (Util.isDebug())
            Util.log("creating secret key");
        // The object is created without an id, and CKA_ID is written onto it afterwards.
        long secretKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(),
                secretKeyTpl.toCkAttributeArray());
        if (Util.isDebug())
            Util.log("created secret key handle: " + secretKeyHandle);
        // The id is generated and written while holding Pkcs11Tool's shared lock, so no other code
        // holding that lock can run between those two steps.
        synchronized (Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK) {
            byte[] id;
            // generate id
            id = Pkcs11Tool.generateSecretKeyId(getCryptoki(), getSession(), secretKeyHandle);
            if (Util.isDebug())
                Util.log("created secret key id: " + ByteArrayUtil.toHexString(id));
            Pkcs11Tool
                    .setAttributeValue(getCryptoki(), getSession(), secretKeyHandle, CKA_ID, id);
            // The returned key holds only the slot and id, not the handle, and later lookups find
            // the object again by that id.
            result = new SecretKeyGOST_28147_89(getVirtualSlotId(), id);
        }

        return result;
    }

    private TemplateBuilder getCkTemplate(SecretKeyGostSpec skSpec) throws InvalidKeySpecException {
        // The value must be exactly 32 bytes, so a null or 16-byte array is rejected before any
        // token call.
        if (skSpec.getValue() == null || skSpec.getValue().length != 32) {
            throw new InvalidKeySpecException("GOST_28147_89 key value length must be 32 bytes.");
        }
        // The spec's single persistence flag supplies both the CKA_PRIVATE and the CKA_TOKEN
        // values.
        TemplateBuilder tb = buildCkTemplate(skSpec.isTokenPersistent(),
                skSpec.isTokenPersistent(), skSpec.getValue());
        try {
            // Parameter attributes follow the fixed ones, and an
            // InvalidAlgorithmParameterException is rewrapped with its cause so callers see only
            // InvalidKeySpecException.
            tb.append(Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(skSpec
                    .getParameterSpec()));
        } catch (InvalidAlgorithmParameterException e) {
            InvalidKeySpecException e1 = new InvalidKeySpecException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }

        return tb;
    }

    private TemplateBuilder buildCkTemplate(boolean isPrivate, boolean isToken, byte[] value) {
        TemplateBuilder tb = new TemplateBuilder();
        // The template sets class and type, then storage flags, then usage flags, then the raw
        // value.
        tb.append(CKA_CLASS, CKO_SECRET_KEY);
        // GOST 28147-89 vendor key type
        tb.append(CKA_KEY_TYPE, -1912602624);
        tb.append(CKA_TOKEN, isToken);
        tb.append(CKA_PRIVATE, isPrivate);

        // Boolean flags
        tb.append(CKA_DECRYPT, true);
        tb.append(CKA_ENCRYPT, true);
        tb.append(CKA_WRAP, true);
        tb.append(CKA_UNWRAP, true);
        // With CKA_EXTRACTABLE true and CKA_SENSITIVE false, the token lets getSecretKeySpec read
        // CKA_VALUE back later.
        tb.append(CKA_EXTRACTABLE, true);
        tb.append(CKA_SENSITIVE, false);
        tb.append(CKA_SIGN, true);
        tb.append(CKA_VERIFY, true);

        tb.append(CKA_VALUE, value);
        return tb;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.SecretKeyFactorySpi#engineGetKeySpec(javax.crypto.SecretKey, java.lang.Class)
     */
    protected KeySpec engineGetKeySpec(SecretKey secretKey, Class clazz)
            throws InvalidKeySpecException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineGenerateSecret(" + Util.getClassName(secretKey)
                    + ", " + clazz + ")");
        }
        initVirtualSlot();

        KeySpec result = null;

        // Only this provider's key class is accepted, and any other key, or null, is reported as
        // an invalid instance.
        if (secretKey != null && secretKey instanceof SecretKeyGOST_28147_89) {
            // The requested class must be the spec class or a subclass of it, so asking for
            // KeySpec.class itself matches neither branch and is unsupported.
            if (Pkcs11KeySpec.class.isAssignableFrom(clazz)) {
                // This branch copies fields from the key without touching the token.
                result = new Pkcs11KeySpec(((SecretKeyGOST_28147_89) secretKey).getVirtualSlotId(),
                        ((SecretKeyGOST_28147_89) secretKey).getId());
            } else if (SecretKeyGostSpec.class.isAssignableFrom(clazz)) {
                // extract key value
                result = (KeySpec) LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
                    // The key value and parameters are read from the token, so this runs inside
                    // the login-managed action.
                    public Object doAction() throws PKCS11Exception {
                        return getSecretKeySpec((SecretKeyGOST_28147_89) secretKey);
                    }
                });
            } else {
                throw new InvalidKeySpecException("Unsupported key specification.");
            }
        } else {
            throw new InvalidKeySpecException("Invalid secret key instance.");
        }

        return result;
    }

    private SecretKeyGostSpec getSecretKeySpec(SecretKeyGOST_28147_89 secretKey)
            throws PKCS11Exception {
        // This points the shared pkcs11Common at the key's own slot, and because initVirtualSlot
        // leaves any nonzero slot alone, later calls on this factory use that slot too.
        setVirtualSlotId(secretKey.getVirtualSlotId());
        long handle = getSecretKeyHandle(secretKey);

        // extract key value
        byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(), handle,
                CKA_VALUE);

        // This may be null when the object has no parameter attribute.
        KeyGenParameterSpec paramSpec = getParamSpec(handle);

        SecretKeyGostSpec result = new SecretKeyGostSpec(keyValue, paramSpec);
        return result;
    }

    private KeyGenParameterSpec getParamSpec(long handle) throws PKCS11Exception {
        final long CKA_GOST_KEY_PARAMETERS = -1912602607L;

        byte[] oidEnc = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(), handle,
                CKA_GOST_KEY_PARAMETERS);
        // If the attribute comes back null, the spec is built without parameters.
        if (oidEnc == null)
            return null;
        try {
            // The attribute bytes are parsed as a DER-encoded OID, and an IOException becomes an
            // unchecked ProviderException because callers inside doAction may only throw
            // PKCS11Exception.
            ObjectIdentifier oid = new ObjectIdentifier(new DerInputStream(oidEnc));
            KeyGenParameterSpec result = new KeyGenParameterOID(oid);
            return result;
        } catch (IOException e) {
            ProviderException e1 = new ProviderException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.SecretKeyFactorySpi#engineTranslateKey(javax.crypto.SecretKey)
     */
    protected SecretKey engineTranslateKey(SecretKey secretKey) throws InvalidKeyException {
        if (Util.isDebug()) {
            Util.log(getClass().getName() + ".engineTranslateKey(" + Util.getClassName(secretKey)
                    + ")");
        }

        // It always throws after logging, whatever key is passed in.
        throw new UnsupportedOperationException();
    }

    private long getSecretKeyHandle(SecretKeyGOST_28147_89 secretKey) throws PKCS11Exception {
        if (secretKey == null) {
            throw new ProviderException("Secret key is null.");
        }
        TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();
        long[] secretKeyHandles = Pkcs11Tool.findObjects(getCryptoki(), getSession(), secretKeyTpl
                .toCkAttributeArray());
        // Both zero matches and several matches fail, so a handle is returned only when the id
        // identifies exactly one object.
        if (secretKeyHandles == null || secretKeyHandles.length == 0) {
            throw new ProviderException("Failed to find any secret key on token with the specified id.");
        }
        if (secretKeyHandles.length > 1) { // check if filtering is OK
            throw new ProviderException("Too many secret keys found on token with the specified id.");
        }
        return secretKeyHandles[0];
    }
    
    // Virtual slot ID lazy initialization

    abstract public PeltelinProvider getProvider();

    public void initVirtualSlot() {
        // A slot of 0 means unset, so the provider's virtual token is consulted only until a slot
        // has been assigned.
        if (getTheVirtualSlotId() == 0) {
            setVirtualSlotId(getProvider().getVirtualToken().getVirtualSlotId());
        }
    }

}
