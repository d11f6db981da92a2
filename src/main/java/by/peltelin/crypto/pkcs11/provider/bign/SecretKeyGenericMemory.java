package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;

/**
 * <p>Generic secret key held as a PKCS#11 session object.</p>
 */
public class SecretKeyGenericMemory extends SecretKeyGeneric implements Pkcs11SessionKey {

    private static final long serialVersionUID = 502014380279716618L;

    /** Pkcs11 session object. */
    private Pkcs11SessionObject sessionObject;


    /**
     * Constructs a new instance of the secret key with specified key id.
     *
     * @param virtualSlotId virtual slot identifier.
     * @param handle secret key handle.
     * @param id secret key id.
     */
    public SecretKeyGenericMemory(long virtualSlotId, long handle, byte[] id) {
        super(virtualSlotId, id);
        sessionObject = new Pkcs11SessionObject(virtualSlotId, handle);
    }


    @Override
    public void destroy() {
        sessionObject.destroy();
    }


    /** {@inheritDoc} */
    @Override
    public Pkcs11SessionObject getPkcs11SessionObject() {
        return sessionObject;
    }

}
