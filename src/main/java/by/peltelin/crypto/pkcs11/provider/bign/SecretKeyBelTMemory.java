/*
 * A BelT key bound to an existing session object handle. destroy goes through that
 * Pkcs11SessionObject instead of the template lookup that SecretKeyBelT uses.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11SessionObject;

public class SecretKeyBelTMemory extends SecretKeyBelT implements
		Pkcs11SessionKey {
	private static final long serialVersionUID = 502014380279716618L;
	
	private Pkcs11SessionObject sessionObject;
	
	
	public SecretKeyBelTMemory(long virtualSlotId, long handle, byte[] id) {
		super(virtualSlotId, id);
		
		// The handle is kept only inside the session object, which getPkcs11SessionObject exposes
		// to callers.
		sessionObject = new Pkcs11SessionObject(virtualSlotId, handle);
	}

	@Override
	public void destroy() {
		sessionObject.destroy();
	}

	public Pkcs11SessionObject getPkcs11SessionObject() {
		return sessionObject;
	}

}
