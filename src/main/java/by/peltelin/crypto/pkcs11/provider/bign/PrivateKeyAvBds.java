/*
 * Refers to a private key stored on a PKCS#11 token, located by virtual slot id and key id, and
 * reports the algorithm name AvBds with a fixed key type; destroy comes from PrivateKeyBdsAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

public class PrivateKeyAvBds
extends PrivateKeyBdsAbstr {

	private static final long serialVersionUID = 2636770102450605813L;

	public static final String ALGORITHM_NAME = "AvBds";

	/**
	 * Same value as PrivateKeyBds.KEY_TYPE.
	 */
	public static final int KEY_TYPE = -1911554044;

	/**
	 * Constructor
	 * @param virtualSlotId
	 * @param id
	 */
	public PrivateKeyAvBds(long virtualSlotId, byte[] id) {
		super (virtualSlotId, id);
	}

	@Override
	public String getAlgorithm() {
		return ALGORITHM_NAME;
	}

	@Override
	public long getCkKeyType() {
		return KEY_TYPE;
	}

}
