/*
 * A public key object that only carries a raw byte value, which is copied on every set and get.
 * All three standard PublicKey methods throw UnsupportedOperationException, so callers must read
 * the value through getVAValue, and toString shows it in upper-case hex.
 */
package by.peltelin.crypto.provider;

public class PublicVA implements java.security.PublicKey {

	private static final long serialVersionUID = 3822855597849319864L;

	private byte[] vaValue;

	public PublicVA(byte[] vaValue) {
		setVAValue(vaValue);
	}

	public String getAlgorithm() {
		throw new UnsupportedOperationException();
	}

	public byte[] getEncoded() {
		throw new UnsupportedOperationException();
	}

	public String getFormat() {
		throw new UnsupportedOperationException();
	}

	public byte[] getVAValue()

	{

		byte[] result = null;

		if (vaValue != null) {
			result = vaValue.clone();
		}

		return result;
	}

	public void setVAValue(byte[] vaValue) {
		if (vaValue == null) {
			this.vaValue = null;
		} else {
			this.vaValue = vaValue.clone();
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("PublicVA [vaValue=");
		buffer.append(vaValue != null ? toHexString(vaValue) : null);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Each signed byte is shifted into 0..255 and padded to two digits, so byte -1 becomes FF and
	 * byte 10 becomes 0A.
	 */
	private String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length);
		for (byte b : bytes) {
			int bTmp = b;
			if (bTmp < 0)
				bTmp += 256;
			if (bTmp < 16) {
				sb.append('0');
			}
			sb.append(Integer.toString(bTmp, 16).toUpperCase());
		}
		return sb.toString();
	}
}
