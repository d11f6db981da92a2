/*
 * Base for the Bds private key classes: subclasses supply only the algorithm name and key type.
 * destroy asks Pkcs11Tool to remove the token object matched by the slot id and the template from
 * getCkTemplate, which this class leaves to PrivateKeyAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.provider.Destroyable;

abstract
class PrivateKeyBdsAbstr
extends PrivateKeyAbstr
implements Destroyable, BignExtensions {

	private static final long serialVersionUID = -2141262167148491282L;

	protected PrivateKeyBdsAbstr(long virtualSlotId, byte[] id) {
		super (virtualSlotId, id);
	}

	/* (non-Javadoc)
	 * @see by.peltelin.crypto.provider.Destroyable#destroy()
	 */
	@Override
	public void destroy() {
		Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
	}

}
