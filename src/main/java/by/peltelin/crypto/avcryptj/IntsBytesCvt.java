package by.peltelin.crypto.avcryptj;

/**
 * Utility class for converting between byte and int arrays.
 *
 */
class IntsBytesCvt {

	/**
	 * Convert byte array to integer array
	 * 
	 * @param src
	 *            byte array
	 * @param dst
	 *            integer array for result
	 */
	public final static void copyBytesToInts(byte[] src, int[] dst) {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = (src[(i * 4) + 0] & 0xFF)
					| ((src[(i * 4) + 1] & 0xFF) << 8)
					| ((src[(i * 4) + 2] & 0xFF) << 16)
					| ((src[(i * 4) + 3]) << 24);
		}
	}

	/**
	 * Convert byte array to integer array
	 * 
	 * @param src
	 *            byte array
	 * @param dst
	 *            integer array for result
	 * @param srcOfs
	 *            offset in byte array from that conversion shall start
	 * @param len
	 *            number of integers for conversion
	 */
	public final static void copyBytesToInts(byte[] src, int[] dst, int srcOfs,
			int len) {
		for (int i = 0; i < len; i++) {
			dst[i] = (src[srcOfs + (i * 4) + 0] & 0xFF)
					| ((src[srcOfs + (i * 4) + 1] & 0xFF) << 8)
					| ((src[srcOfs + (i * 4) + 2] & 0xFF) << 16)
					| ((src[srcOfs + (i * 4) + 3]) << 24);
		}
	}

	/**
	 * Convert integer array to byte array
	 * 
	 * @param src
	 *            integer array
	 * @param dst
	 *            byte array for result
	 */
	public final static void copyIntsToBytes(int[] src, byte[] dst) {
		for (int i = 0; i < src.length; i++) {
			int value = src[i];
			dst[(i * 4) + 0] = (byte) value;
			dst[(i * 4) + 1] = (byte) (value >> 8);
			dst[(i * 4) + 2] = (byte) (value >> 16);
			dst[(i * 4) + 3] = (byte) (value >> 24);
		}
	}

	/**
	 * Convert integer array to byte array
	 * 
	 * @param src
	 *            integer array
	 * @param dst
	 *            byte array for result
	 * @param len
	 *            number of bytes that are written to the byte array
	 */
	public final static void copyIntsToBytes(int[] src, byte[] dst, int len) {
		int i = 0;
		for (i = 0; i < (len / 4); i++) {
			int value = src[i];
			dst[(i * 4) + 0] = (byte) value;
			dst[(i * 4) + 1] = (byte) (value >> 8);
			dst[(i * 4) + 2] = (byte) (value >> 16);
			dst[(i * 4) + 3] = (byte) (value >> 24);
		}
		if ((i * 4) == len) {
			return;
		}
		int value = src[i];
		if (i * 4 < len) {
			dst[(i * 4) + 0] = (byte) value;
		}
		if (i * 4 + 1 < len) {
			dst[(i * 4) + 1] = (byte) (value >> 8);
		}
		if (i * 4 + 2 < len) {
			dst[(i * 4) + 2] = (byte) (value >> 16);
		}
	}

	/**
	 * Convert 4 bytes from byte array to integer
	 * 
	 * @param in
	 *            byte array
	 * @param inOff
	 *            offset in byte array from that conversion shall start
	 */
	public final static int bytesToInt(byte[] in, int inOff) {
		return ((in[inOff + 3] << 24) & 0xff000000)
				| ((in[inOff + 2] << 16) & 0xff0000)
				| ((in[inOff + 1] << 8) & 0xff00) | (in[inOff] & 0xff);
	}

	/**
	 * Convert integer to 4 bytes from byte array
	 * 
	 * @param in
	 *            input integer
	 * @param out
	 *            byte array for conversion result
	 * @param outOff
	 *            offset in byte array from that conversion shall start
	 */
	public final static void copyIntToBytes(int in, byte[] out, int outOff) {
		out[outOff + 3] = (byte) (in >>> 24);
		out[outOff + 2] = (byte) (in >>> 16);
		out[outOff + 1] = (byte) (in >>> 8);
		out[outOff] = (byte) in;
	}
	
    /**
     * Method has same behaviour as <code>StringBuffer.reverse()</code> 
     * but it does all transformation inside input parameter and does 
     * not create additional arrays.
     * @param data array which should be reversed
     */
    public static void reverse(byte[] data) {

        for (int left = 0, right = data.length - 1; left < right; left++, right--) {
            
            // swap the values at the left and right indices
            byte temp = data[left];
            data[left] = data[right];
            data[right] = temp;
        }
    }

}
