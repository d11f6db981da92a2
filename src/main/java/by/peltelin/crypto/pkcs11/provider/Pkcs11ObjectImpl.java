package by.peltelin.crypto.pkcs11.provider;

/**
 * Identity of a key object on a token: the virtual slot it lives in and its CKA_ID.
 */
public abstract class Pkcs11ObjectImpl {

	private long virtualSlotId;

	private byte[] id;

	public long getVirtualSlotId() {
		return virtualSlotId;
	}

	public void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	public byte[] getId() {
		return id;
	}

	public void setId(byte[] id) {
		this.id = id;
	}
}
