package by.peltelin.crypto.provider;

import java.security.spec.KeySpec;

public class Pkcs11KeySpec implements KeySpec {

	private byte[] id;

	private long virtualSlotId;

	/**
	 * Creates a Pkcs11KeySpec instance from a key identifier
	 * 
	 * @param id
	 *            The identifier of the key in the key container. The identifier array is cloned to prevent subsequent modification.
	 */
	public Pkcs11KeySpec(long virtualSlotId, byte[] id) {
		setVirtualSlotId(virtualSlotId);
		setId(id);
	}

	/**
	 * Returns the identifier of the key referenced by this key specification
	 * 
	 * @return Identifier of the key (should be a clone)
	 */
	public byte[] getId() {

		byte[] result = null;

		if (id != null) {
			result = id.clone();
		}

		return result;
	}

	/**
	 * Sets the identifier of the key referenced by this key specification
	 * 
	 * @param id
	 *            The identifier of the key
	 */
	public void setId(byte[] id) {
		if (id == null) {
			this.id = null;
		} else {
			this.id = id.clone();
		}
	}

	public long getVirtualSlotId() {
		return virtualSlotId;
	}

	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Pkcs11KeySpec [id=");
		// A null id prints as "null" instead of failing in toHexString.
		buffer.append(id != null ? toHexString(id) : null);
		buffer.append(", virtualSlotId=");
		buffer.append(virtualSlotId);
		buffer.append("]");
		return buffer.toString();
	}

	private String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length);
		for (byte b : bytes) {
			// Java bytes are signed. Adding 256 maps -128..-1 to 128..255, so -1 becomes 255 (FF).
			int bTmp = b;
			if (bTmp < 0)
				bTmp += 256;
			// Pads values below 16 so every byte gives exactly two characters, e.g. 10 gives "0A".
			if (bTmp < 16) {
				sb.append('0');
			}
			sb.append(Integer.toString(bTmp, 16).toUpperCase());
		}
		return sb.toString();
	}

}
