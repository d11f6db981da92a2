package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;

/**
 * <p>Secret key with <code>GOST_28147_89</code> algorithm held as a PKCS#11 session object.</p>
 */
public class SecretKeyGOST_28147_89Memory extends SecretKeyGOST_28147_89 implements Pkcs11SessionKey {

    private static final long serialVersionUID = 8379689203402239622L;

    /** Pkcs11 session object. */
    private Pkcs11SessionObject sessionObject;


    /**
     * Constructs a new instance of the secret key with specified key id.
     *
     * @param virtualSlotId virtual slot identifier.
     * @param handle secret key handle.
     * @param id secret key id.
     */
    public SecretKeyGOST_28147_89Memory(long virtualSlotId, long handle, byte[] id) {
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
