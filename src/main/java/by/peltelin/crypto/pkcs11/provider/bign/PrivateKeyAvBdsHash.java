/*
 * Refers to a private key stored on a PKCS#11 token, located by virtual slot id and key id, and
 * reports the algorithm name AvBdsHash with a fixed key type; destroy comes from
 * PrivateKeyBdsAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

public class PrivateKeyAvBdsHash
extends PrivateKeyBdsAbstr {

	private static final long serialVersionUID = -7645690021403409248L;

	public static final String ALGORITHM_NAME = "AvBdsHash";

	/**
	 * One above the AvBds key type, and equal to PrivateKeyBdsHash.KEY_TYPE.
	 */
	public static final int KEY_TYPE = -1911554043;

	/**
	 * Constructor
	 * @param virtualSlotId
	 * @param id
	 */
	public PrivateKeyAvBdsHash(long virtualSlotId, byte[] id) {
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
