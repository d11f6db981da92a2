/*
 * Refers to a BelT secret key on a PKCS#11 token by virtual slot and id. getCkKeyType supplies the
 * key type used in the template inherited from SecretKeyAbstr, and destroy deletes the token
 * object through Pkcs11Tool.destroyObject with that template.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.provider.Destroyable;

public class SecretKeyBelT extends SecretKeyAbstr implements Destroyable, BignExtensions {
	private static final long serialVersionUID = 502014380279716618L;
	
	
	public SecretKeyBelT(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}

	public String getAlgorithm() {
		return "BelT";
	}

	public long getCkKeyType() {
		return -1911554047L;
	}

	public void destroy() {
		Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
	}
}
