/*
 * Refers to a private key stored on a PKCS#11 token, located by virtual slot id and key id, and
 * reports the algorithm name BdsHash with a fixed key type. Removal from the token goes through
 * the destroy shared in PrivateKeyBdsAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

public class PrivateKeyBdsHash
extends PrivateKeyBdsAbstr {

	private static final long serialVersionUID = -7645690021403409248L;

	public static final String ALGORITHM_NAME = "BdsHash";

	/**
	 * One above the Bds key type, and equal to PrivateKeyAvBdsHash.KEY_TYPE.
	 */
	public static final int KEY_TYPE = -1911554043;

	/**
	 * Constructor
	 * @param virtualSlotId
	 * @param id
	 */
	public PrivateKeyBdsHash(long virtualSlotId, byte[] id) {
		super (virtualSlotId, id);
	}

	/* (non-Javadoc)
	 * @see by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr#getAlgorithm()
	 */
	@Override
	public String getAlgorithm() {
		return ALGORITHM_NAME;
	}

	/* (non-Javadoc)
	 * @see by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr#getCkKeyType()
	 */
	@Override
	public long getCkKeyType() {
		return KEY_TYPE;
	}

}
