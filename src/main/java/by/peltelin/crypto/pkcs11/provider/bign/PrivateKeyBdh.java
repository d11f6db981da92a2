/*
 * Refers to a private key stored on a PKCS#11 token in a given virtual slot and reports the
 * algorithm name Bdh. Unlike the Bds keys it builds its own attribute template, which also
 * requires CKA_DERIVE set to true. destroy hands that template with the slot id to
 * Pkcs11Tool.destroyObject, so the token object to remove is identified by the template's
 * attributes rather than by a handle.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.provider.Destroyable;

public class PrivateKeyBdh
extends PrivateKeyAbstr
implements Destroyable, BignExtensions {

	private static final long serialVersionUID = 2636770102450605813L;

	public static final String ALGORITHM_NAME = "Bdh";

	public static final int KEY_TYPE = -1911554042;

	/**
	 * Constructor
	 * @param virtualSlotId
	 * @param id
	 */
	public PrivateKeyBdh(long virtualSlotId, byte[] id) {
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

	@Override
	public TemplateBuilder getCkTemplate () {
		// A new builder on each call, so a caller that appends to the result does not change later
		// templates.
		TemplateBuilder tb = new TemplateBuilder();

		tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		// CKA_TOKEN true restricts the match to persistent token objects, not session objects.
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_ID, getId());
		// Only keys whose derive flag is true match this template.
		tb.append(CKA_DERIVE, true);

		return tb;
	}

	/* (non-Javadoc)
	 * @see by.peltelin.crypto.provider.Destroyable#destroy()
	 */
	@Override
	public void destroy() {
		// The template is rebuilt here, so class, key type, id and derive flag must all still
		// match the stored object for it to be found.
		Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
	}

}
