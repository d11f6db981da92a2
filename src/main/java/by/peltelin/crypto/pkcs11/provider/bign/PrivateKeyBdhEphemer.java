package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.provider.Destroyable;

import java.security.PrivateKey;

public class PrivateKeyBdhEphemer
implements PrivateKey, Destroyable {

	private static final long serialVersionUID = -3807732367159478581L;

	/**
	 * Handle of the ephemeral private key of Bdh
	 */
	private long handle;

	/**
	 * Virtual slot of the key's token 
	 */
	private long virtualSlotId;

	/**
	 * Constructor
	 */
	public PrivateKeyBdhEphemer () {
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getAlgorithm()
	 */
	@Override
	public String getAlgorithm() {
		return "BDHEphemer";
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getEncoded()
	 */
	@Override
	public byte[] getEncoded() {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getFormat()
	 */
	@Override
	public String getFormat() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets the handle
	 * @param handle
	 */
	public void setHandle(long handle) {
		this.handle = handle;
	}

	/**
	 * Gets the handle
	 * @return
	 */
	public long getHandle() {
		return this.handle;
	}

	/**
	 * Sets the virtual slot identifier of the key's token
	 * @param virtualSlotId
	 */
	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	/**
	 * Gets the virtual slot identifier of the key's token
	 * @return
	 */
	public long getVirtualSlotId() {
		return this.virtualSlotId;
	}

	/* (non-Javadoc)
	 * @see by.peltelin.crypto.provider.Destroyable#destroy()
	 */
	@Override
	public void destroy() {
		if (handle != 0) {
			Pkcs11Tool.destroyObject(this.virtualSlotId, this.handle);
			this.handle = 0;
		}
	}

}
