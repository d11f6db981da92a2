package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.provider.Destroyable;

/**
 * <p>Secret key with <code>GOST_28147_89</code> algorithm stored on the PKCS#11 token and referenced by its id.</p>
 */
public class SecretKeyGOST_28147_89 extends SecretKeyAbstr implements Destroyable, BignExtensions {

    private static final long serialVersionUID = 8379689203402239622L;


    /**
     * Constructs a new instance of the secret key with specified key id.
     *
     * @param virtualSlotId virtual slot identifier.
     * @param id secret key id.
     */
    public SecretKeyGOST_28147_89(long virtualSlotId, byte[] id) {
        super(virtualSlotId, id);
    }


    @Override
    public String getAlgorithm() {
        return "GOST_28147_89";
    }


    @Override
    public long getCkKeyType() {
        // vendor-specific PKCS#11 key type
        return -1911554046L;
    }


    @Override
    public void destroy() {
        Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
    }

}
