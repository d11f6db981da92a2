/*
 * Base for the compound Bds private keys: builds a search template from the object class, the
 * subclass key type, the token flag and the key id. destroy hands that template with the slot id
 * to Pkcs11Tool.destroyObject.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.provider.Destroyable;

abstract
class PrivateKeyCompoundBdsAbstr
extends PrivateKeyAbstr
implements Destroyable, BignExtensions {

	private static final long serialVersionUID = -59838964325252523L;

	protected PrivateKeyCompoundBdsAbstr(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	@Override
	public TemplateBuilder getCkTemplate () {
		// A new builder on each call; unlike PrivateKeyBdh no CKA_DERIVE entry is added, so the
		// derive flag plays no part in matching.
		TemplateBuilder tb = new TemplateBuilder();

		tb.append(CKA_CLASS, CKO_PRIVATE_KEY);
		// Dispatches to the subclass, so its KEY_TYPE decides which compound key is matched.
		tb.append(CKA_KEY_TYPE, getCkKeyType());
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_ID, getId());

		return tb;
	}

	/* (non-Javadoc)
	 * @see by.peltelin.crypto.provider.Destroyable#destroy()
	 */
	@Override
	public void destroy() {
		Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
	}

}
