package by.peltelin.crypto.util;

public class ByteArrayUtil
{
	/**
	 * Parse into a hex string.
	 * @param bytes
	 * @return a hex string
	 */
	public static String toHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length);
		for(byte b: bytes) {
			int bTmp = b;
			if (bTmp < 0)
				bTmp += 256;
			if (bTmp < 16)
				sb.append('0');
			sb.append(Integer.toString(bTmp, 16).toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * Parse a hex string into a byte array.
	 * @param hexString
	 * @return byte array
	 * @throws NumberFormatException
	 */
	public static byte[] valueOfHex(String hexString) throws NumberFormatException {
		byte[] result = new byte[hexString.length()/2];
		int index  = 0;
		int currentPosition = 0;
		StringBuffer tmp = new StringBuffer("01");
		while (index < hexString.length()) {
			tmp.setCharAt(0, hexString.charAt(index++));
			tmp.setCharAt(1, hexString.charAt(index++));
			result[currentPosition++] = (byte)(Integer.parseInt(tmp.toString(),16));
		}
		return result;
	}

	protected ByteArrayUtil() {}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
