/*
 * A read-only view of one PKCS#11 token. The library path and slot id are kept as given. The
 * label, model, serial number, initialization flags and session limit are read from a
 * CK_TOKEN_INFO. That info may be null: the char getters then return null, the flag tests return
 * false and the session limit falls back to 10000.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Pkcs11TokenInfo;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Информация о токене PKCS#11.
 */
class PKCS11TokenInfoImpl implements Pkcs11TokenInfo, PKCS11Constants {

	private String libraryPath;
	private long slotID;
	private CK_TOKEN_INFO info;

	public PKCS11TokenInfoImpl(String libraryPath, long slotID, CK_TOKEN_INFO info) {
		this.libraryPath = libraryPath;
		this.slotID = slotID;
		this.info = info;
	}

	@Override
	public String getLibraryPath() {
		return libraryPath;
	}

	@Override
	public long getSlotID() {
		return slotID;
	}

	@Override
	public char[] getLabel() {
		char [] result = null;
		if (info != null) {
			// Returns the array held by info itself, so the caller shares it with the token info.
			result = info.label;
		}
		return result;
	}

	@Override
	public char[] getModel() {
		char [] result = null;
		if (info != null) {
			result = info.model;
		}
		return result;
	}

	@Override
	public char[] getSerialNumber() {
		char [] result = null;
		if (info != null) {
			result = info.serialNumber;
		}
		return result;
	}

	@Override
	public boolean isInitialized() {
		boolean result = false;
		if (info != null) {
			// A token counts as initialized only when the CKF_TOKEN_INITIALIZED bit is set in the
			// flags word.
			result = (info.flags & CKF_TOKEN_INITIALIZED) != 0L;
		}
		return result;
	}

	@Override
	public boolean isUserPinInitialized() {
		boolean result = false;
		if (info != null) {
			result = (info.flags & CKF_USER_PIN_INITIALIZED) != 0L;
		}
		return result;
	}

	@Override
	public long getMaxRwSessionCount() {
		if (info == null) {
			// Without token info the limit defaults to 10000.
			return 10000L;
		}
		long count = info.ulMaxRwSessionCount;
		// 0xFFFFFFFF, zero and negative values mean no usable limit
		if (count == 4294967295L || count == 0L || count < 0L) {
			// These cases take the same 10000 default as missing info.
			count = 10000L;
		} else {
			// Clamps so the value fits an int: 5000000000 becomes 2147483647, while 32 stays 32.
			count = Math.min(count, Integer.MAX_VALUE);
		}
		return count;
	}
}
