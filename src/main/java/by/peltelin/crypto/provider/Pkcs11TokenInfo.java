/*
 * Read-only description of a PKCS#11 token and the library path and slot used to reach it, with
 * its text fields returned as char arrays.
 */
package by.peltelin.crypto.provider;

public interface Pkcs11TokenInfo {

	public String getLibraryPath();

	public long getSlotID();

	public char[] getLabel();

	public char[] getModel();

	public char[] getSerialNumber();

	public boolean isInitialized();

	public boolean isUserPinInitialized();

	public long getMaxRwSessionCount();

}
