/*
 * Refers to a token-side ephemeral BDH public key by slot and object handle only. It has no
 * encoded form, so getEncoded and getFormat always throw. Callers set the slot and handle before
 * destroy removes the token object.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.provider.Destroyable;

import java.security.PublicKey;

/**
 * Representation of the ephemeral BDH public key, held as a token object handle.
 */
class PublicKeyBdhEphemer implements PublicKey, Destroyable {

	private static final long serialVersionUID = -4881672314235021248L;

	private long virtualSlotId;
	private long handle;


	@Override
	public String getAlgorithm() {
		return "BDHEphemer";
	}


	@Override
	public byte[] getEncoded() {
		throw new UnsupportedOperationException();
	}


	@Override
	public String getFormat() {
		throw new UnsupportedOperationException();
	}


	public void setHandle(long handle) {
		this.handle = handle;
	}


	public long getHandle() {
		return this.handle;
	}


	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}


	public long getVirtualSlotId() {
		return this.virtualSlotId;
	}


	@Override
	public void destroy() {
		// A zero handle means no object or one already destroyed, so only the first destroy call
		// reaches the token.
		if (handle != 0L) {
			Pkcs11Tool.destroyObject(virtualSlotId, handle);
			handle = 0;
		}
	}


}
