package by.peltelin.crypto.pkcs11.provider;

public class PrivateKeyBds extends PrivateKeyBdsAbstr {

	/** Serial version UID. */
	private static final long serialVersionUID = 2636770102450605813L;

	public static final String ALGORITHM_NAME = "Bds";

	public static final int KEY_TYPE = -1912602623;

	/**
	 * Constructor.
	 *
	 * @param virtualSlotId Virtual slot id.
	 * @param id Object id.
	 */
	public PrivateKeyBds(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	/**{@inheritDoc}*/
	@Override
	public String getAlgorithm() {
		return ALGORITHM_NAME;
	}

	/**{@inheritDoc}*/
	public long getCkKeyType() {
		return KEY_TYPE;
	}
}
