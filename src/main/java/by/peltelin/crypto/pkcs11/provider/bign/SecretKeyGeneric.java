package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.provider.Destroyable;

/**
 * <p>Generic secret key stored on the PKCS#11 token and referenced by its id.</p>
 */
public class SecretKeyGeneric extends SecretKeyAbstr implements Destroyable {

    private static final long serialVersionUID = 502014380279716618L;


    /**
     * Constructs a new instance of the secret key with specified key id.
     *
     * @param virtualSlotId virtual slot identifier.
     * @param id secret key id.
     */
    public SecretKeyGeneric(long virtualSlotId, byte[] id) {
        super(virtualSlotId, id);
    }


    @Override
    public String getAlgorithm() {
        return "Generic";
    }


    @Override
    public long getCkKeyType() {
        // CKK_GENERIC_SECRET
        return 16L;
    }


    @Override
    public void destroy() {
        Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
    }

}
