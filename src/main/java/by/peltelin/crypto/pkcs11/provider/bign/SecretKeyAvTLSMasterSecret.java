/*
 * Refers to a TLS master secret kept on a PKCS#11 token, identified by virtual slot and id and
 * typed as CKK_GENERIC_SECRET. Template building comes from SecretKeyAbstr, and destroy passes
 * that template to Pkcs11Tool.destroyObject.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.provider.Destroyable;

public class SecretKeyAvTLSMasterSecret extends SecretKeyAbstr implements Destroyable {
	private static final long serialVersionUID = 4525856722377874094L;
	
	
	public SecretKeyAvTLSMasterSecret(long virtualSlotId, byte[] id) {
		super(virtualSlotId, id);
	}
	
	public String getAlgorithm() {
		return "AvTLSMasterSecret";
	}
	
	public long getCkKeyType() {
		return CKK_GENERIC_SECRET;
	}

	public void destroy() {
		Pkcs11Tool.destroyObject(getVirtualSlotId(), getCkTemplate());
	}
	
}
