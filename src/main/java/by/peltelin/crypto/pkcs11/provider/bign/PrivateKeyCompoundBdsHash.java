/*
 * Refers to a private key on a PKCS#11 token and reports the algorithm name CompoundBdsHash; its
 * search template and destroy come from PrivateKeyCompoundBdsAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

public class PrivateKeyCompoundBdsHash
extends PrivateKeyCompoundBdsAbstr {

	private static final long serialVersionUID = 5452337945544993927L;

	public static final String ALGORITHM_NAME = "CompoundBdsHash";

	/**
	 * One below the CompoundBds key type.
	 */
	public static final int KEY_TYPE = -1911554040;


	public PrivateKeyCompoundBdsHash(long virtualSlotId, byte[] keyId) {
		super(virtualSlotId, keyId);
	}

	@Override
	public long getCkKeyType() {
		return KEY_TYPE;
	}

	@Override
	public String getAlgorithm() {
		return ALGORITHM_NAME;
	}

}
