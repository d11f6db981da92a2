package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Destroyable;

import java.security.PrivateKey;

public class PrivateKeyBdhEphemer implements PrivateKey, Destroyable {

	private static final long serialVersionUID = -3807732367159478581L;

	private long handle;

	private long virtualSlotId;

	/**{@inheritDoc}*/
	public String getAlgorithm() {
		return "BDHEphemer";
	}

	/**{@inheritDoc}*/
	public byte[] getEncoded() {
		throw new UnsupportedOperationException();
	}

	/**{@inheritDoc}*/
	public String getFormat() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets handle.
	 *
	 * @param handle Handle.
	 */
	public void setHandle(long handle) {
		this.handle = handle;
	}

	/**
	 * Gets handle.
	 *
	 * @return Handle.
	 */
	public long getHandle() {
		return handle;
	}

	/**
	 * Sets virtual slot id.
	 *
	 * @param virtualSlotId Virtual slot id.
	 */
	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	/**
	 * Gets virtual slot id.
	 *
	 * @return Virtual slot id.
	 */
	public long getVirtualSlotId() {
		return virtualSlotId;
	}

	/**
	 * Destroys the key object on the token, if a handle is set.
	 */
	@Override
	public void destroy() {
		if (handle != 0) {
			Pkcs11Tool.destroyObject(virtualSlotId, handle);
			handle = 0;
		}
	}
}
