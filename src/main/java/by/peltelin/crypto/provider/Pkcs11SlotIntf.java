/*
 * Gets and sets a virtual slot id held as a long, and reports a virtual slot count.
 */
package by.peltelin.crypto.provider;

public interface Pkcs11SlotIntf {

	public void setVirtualSlotId(long virtualSlotID);

	public long getVirtualSlotId();

	public long getVirtualSlotCount();

}
