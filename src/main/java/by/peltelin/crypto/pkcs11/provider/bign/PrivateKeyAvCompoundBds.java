/*
 * Refers to a private key on a PKCS#11 token and reports the algorithm name AvCompoundBds; its
 * search template and destroy come from PrivateKeyCompoundBdsAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

public class PrivateKeyAvCompoundBds
extends PrivateKeyCompoundBdsAbstr {

	private static final long serialVersionUID = 5452337945544993927L;

	public static final String ALGORITHM_NAME = "AvCompoundBds";

	/**
	 * Same value as PrivateKeyCompoundBds.KEY_TYPE.
	 */
	public static final int KEY_TYPE = -1911554039;

	public PrivateKeyAvCompoundBds(long virtualSlotId, byte[] keyId) {
		super(virtualSlotId, keyId);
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
