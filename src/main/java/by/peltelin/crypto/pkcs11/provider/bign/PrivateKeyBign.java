/*
 * Refers to a private key stored on a PKCS#11 token, located by virtual slot id and key id, and
 * reports the algorithm name Bign with a key type one below the Bds value. It extends
 * PrivateKeyAbstr directly rather than PrivateKeyBdsAbstr, yet its destroy does the same thing: it
 * passes the slot id and the template from the inherited getCkTemplate to
 * Pkcs11Tool.destroyObject.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.provider.Destroyable;

public class PrivateKeyBign
extends PrivateKeyAbstr
implements Destroyable, BignExtensions {

	private static final long serialVersionUID = -7608760118847721874L;

	public static final String ALGORITHM_NAME = "Bign";

	public static final int KEY_TYPE = -1911554045;


	/**
	 * Constructor
	 * @param virtualSlotId
	 * @param keyId
	 */
	public PrivateKeyBign(long virtualSlotId, byte[] keyId) {
		super(virtualSlotId, keyId);
	}

	/* (non-Javadoc)
	 * @see by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr#getCkKeyType()
	 */
	@Override
	public long getCkKeyType() {
		return KEY_TYPE;
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getAlgorithm()
	 */
	@Override
	public String getAlgorithm() {
		return ALGORITHM_NAME;
	}

	/* (non-Javadoc)
	 * @see by.peltelin.crypto.provider.Destroyable#destroy()
	 */
	@Override
	public void destroy() {
		Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
	}


}
