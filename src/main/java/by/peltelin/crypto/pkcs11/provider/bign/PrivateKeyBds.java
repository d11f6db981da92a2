/*
 * Refers to a private key stored on a PKCS#11 token, located by virtual slot id and key id, and
 * reports the algorithm name Bds with a fixed key type. Removal from the token goes through the
 * destroy shared in PrivateKeyBdsAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

public class PrivateKeyBds
extends PrivateKeyBdsAbstr {

	private static final long serialVersionUID = 2636770102450605813L;

	public static final String ALGORITHM_NAME = "Bds";

	/**
	 * Equal to PrivateKeyAvBds.KEY_TYPE, so the token key type alone does not tell the two classes
	 * apart; only getAlgorithm does.
	 */
	public static final int KEY_TYPE = -1911554044;

	/**
	 * Constructor
	 * @param virtualSlotId
	 * @param id
	 */
	public PrivateKeyBds(long virtualSlotId, byte[] id) {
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
