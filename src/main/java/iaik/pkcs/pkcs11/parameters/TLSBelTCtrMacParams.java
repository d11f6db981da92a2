package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_TLS_BELT_CTR_MAC_PARAMS;
import iaik.pkcs.pkcs11.wrapper.Constants;
import iaik.pkcs.pkcs11.wrapper.Functions;

public class TLSBelTCtrMacParams implements Parameters {

	/**
	 * TLS header
	 */
	protected byte header[];

	/**
	 * TLS IV
	 */
	protected byte iv[];

	/**
	 * MAC key
	 */
	protected long macKey;

	/**
	 * Constructor taking header, IV and MAC key handle.
	 *
	 */
	public TLSBelTCtrMacParams(byte[] header, byte[] iv, long macKey) {
		this.header = header;
		this.iv = iv;
		this.macKey = macKey;
	}

	/**
	 * Get clone of this object.
	 *
	 * @return		Clone of this object.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			// This should not happen
			throw new TokenRuntimeException("An unexpected clone exception occurred.", ex);
		}
	}

	/**
	 * Get data structure required by low-level PKCS#11 wrapper.
	 *
	 * @return		Structure for low-level wrapper.
	 */
	public Object getPKCS11ParamsObject() {
		CK_TLS_BELT_CTR_MAC_PARAMS params = new CK_TLS_BELT_CTR_MAC_PARAMS();
		
		params.pHeader = this.header;
		params.pIv 	   = this.iv;
		params.hMacKey = this.macKey;
		
		return params;
	}

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	public byte[] getIv() {
		return iv;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public long getMacKey() {
		return macKey;
	}

	public void setMacKey(long macKey) {
		this.macKey = macKey;
	}

	/**
	 * Get string representation of this object.
	 *
	 * @return		String representation of this object.
	 */
	public String toString() {
		StringBuffer buffer;

		buffer = new StringBuffer();

		buffer.append("  ");
		buffer.append("Header: ");
		buffer.append(Constants.NEWLINE);
		buffer.append(Functions.toHexString(this.header));
		buffer.append(Constants.NEWLINE);

		buffer.append("  ");
		buffer.append("IV: ");
		buffer.append(Constants.NEWLINE);
		buffer.append(Functions.toHexString(this.iv));
		buffer.append(Constants.NEWLINE);

		buffer.append("  ");
		buffer.append("MACKey: ");
		buffer.append(this.macKey);

		return buffer.toString();
	}

	/**
	 * Check whether this object is equal to another object.
	 *
	 * @param otherObject		Other object to check whether it is equal to this object.
	 *
	 * @return		True if the other object is equal to this object.
	 */
	public boolean equals(Object otherObject) {
		boolean equal;

		equal = false;

		if (otherObject instanceof TLSBelTCtrMacParams) {
			TLSBelTCtrMacParams other = (TLSBelTCtrMacParams)otherObject;

			equal = this == other ||
							(Functions.equals(this.header, other.header) &&
							 Functions.equals(this.iv, other.iv) &&
							 this.macKey == other.macKey);
		}

		return equal;
	}

	/**
	 * Get hash code of object.
	 *
	 * @return		Hash code of object.
	 */
	public int hashCode() {
    return Functions.hashCode(this.header) ^ Functions.hashCode(this.iv) ^ (int)(macKey^(macKey>>>32));
	}
}
