/*
 * Holds the TLS record header, IV and MAC key used to initialize a cipher, and renders the byte
 * fields as uppercase hex in toString.
 */
package by.peltelin.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Cipher parameter spec for TLS algorithms carrying the record header, IV and
 * MAC key.
 */
public class CipherParameterTLSMacSpec implements AlgorithmParameterSpec {
	private byte[] header;
	private byte[] iv;
	private SecretKey macKey;
	
	/**
	 * The arrays are stored as given, so later changes by the caller show through the getters.
	 */
	public CipherParameterTLSMacSpec(byte[] header, byte[] iv, SecretKey macKey) {
		this.header = header;
		this.iv = iv;
		this.macKey = macKey;
	}

	public final byte[] getHeader() {
		return header;
	}
	
	public final byte[] getIv() {
		return iv;
	}

	public final SecretKey getMacKey() {
		return macKey;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CipherParameterTLSMacSpec [header=");
		builder.append(toHexString(header));
		builder.append(", iv=");
		builder.append(toHexString(iv));
		builder.append(", macKey=");
		builder.append(macKey);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * A null array yields null; otherwise the whole array is converted.
	 */
	public static String toHexString(byte[] bytes) {
		if(bytes == null) {
			return null;
		}
		
		int length = bytes.length;
		int start = 0;
		return toHexString(bytes, start, length);
	}

	/**
	 * start and length must lie inside bytes, or indexing throws ArrayIndexOutOfBoundsException.
	 */
	public static String toHexString(byte[] bytes, int start, int length) {
		if(bytes == null) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer(length);

		for (int i = start; i < start + length; i++) {
			int bTmp = bytes[i];

			// Maps the signed byte to 0..255, e.g. -1 becomes 255, printed "FF".
			if (bTmp < 0)
				bTmp += 256;

			// Keeps two digits per byte, e.g. 10 becomes "0A".
			if (bTmp < 16)
				sb.append('0');

			sb.append(Integer.toString(bTmp, 16).toUpperCase());
		}

		return sb.toString();
	}
}
