package by.peltelin.crypto.pkcs11.provider;

abstract class PrivateKeyBdsAbstr extends PrivateKeyAbstr {

	/** Serial version UID. */
	private static final long serialVersionUID = -2141262167148491282L;

	/**
	 * Constructor.
	 *
	 * @param virtualSlotId Virtual slot id.
	 * @param id Object id.
	 */
	protected PrivateKeyBdsAbstr(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}
}
