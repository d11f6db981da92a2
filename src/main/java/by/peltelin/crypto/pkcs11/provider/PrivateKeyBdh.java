package by.peltelin.crypto.pkcs11.provider;

public class PrivateKeyBdh extends PrivateKeyAbstr {

	/** Serial version UID. */
	private static final long serialVersionUID = 2636770102450605813L;

	public static final String ALGORITHM_NAME = "Bdh";

	public static final int KEY_TYPE = -1912602620;

	/**
	 * Constructor.
	 *
	 * @param virtualSlotId Virtual slot id.
	 * @param id Object id.
	 */
	public PrivateKeyBdh(long virtualSlotId, byte[] id) {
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

	/**
	 * Create PKCS#11 template.
	 *
	 * @return PKCS#11 template.
	 */
	@Override
	public TemplateBuilder getCkTemplate() {
		TemplateBuilder tb = new TemplateBuilder();

		tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		tb.append(CKA_ID, getId());
		tb.append(CKA_DERIVE, true);

		return tb;
	}
}
