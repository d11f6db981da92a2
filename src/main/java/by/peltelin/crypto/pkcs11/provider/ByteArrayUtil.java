/*
 * Static helpers that reverse, search, slice, join and convert byte arrays to and from hex text.
 * The search methods scan linearly and return -1 when nothing matches; the byte-pattern search
 * builds each candidate window with subarray and compares it with Arrays.equals. Hex decoding
 * reads the string two characters at a time, and hex encoding emits two uppercase digits per byte.
 * The methods share no state beyond one constant.
 */
package by.peltelin.crypto.pkcs11.provider;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * utility class for converting some types
 */
public class ByteArrayUtil {
    /**
     * Returned by every indexOf overload when the key is not found.
     */
    private static final int NO_ELEMENT_FOUND = -1 ;

    /**
     * Builds a new reversed copy and leaves the input untouched; e.g. {1,2,3} gives {3,2,1}.
     */
    public static byte[] reverseRet(byte theArray[]) {

        int len = theArray.length;
        byte new_array[] = new byte[len];

        for (int i = 0; i < len; i++) {
            new_array[i] = theArray[len - i - 1];
        }

        return new_array;
    }

    /**
     * Reverses in place by swapping the two ends and moving toward the middle, so the middle
     * element of an odd-length array stays put.
     */
    public static void reverse(byte anArray[]) {
        for (int i = 0, j = anArray.length - 1; i < j; i++, j--) {
            byte tmp = anArray[i];

            anArray[i] = anArray[j];
            anArray[j] = tmp;
        }
    }

    public static int indexOf (byte[] data, byte key) {
        return indexOf(data, key, 0);
    }

    /**
     * Scans from offset; an offset at or past the end returns -1 without reading the array.
     */
    public static int indexOf (byte[] data, byte key, int offset) {
        for( int i=offset; i<data.length; i++ ){
            if( data[i] == key ) {
                return i ;
            }
        }
        return NO_ELEMENT_FOUND ;
    }

    public static int indexOf (byte[] data, byte[] key) {
        return indexOf(data, key, 0) ;
    }

    public static int indexOf (byte[] data, byte[] key, int offset) {
        // The last start tried is data.length-key.length so the window fits; e.g. data of 5 bytes
        // and a key of 2 tries starts 0 to 3. An empty key matches at offset whenever offset is at
        // most data.length.
        for( int i=offset; i< data.length-key.length+1; i++ ){
            byte[] dataKey = subarray(data, i, i+key.length);
            if( Arrays.equals(key, dataKey)){
                return i ;
            }
        }
        return NO_ELEMENT_FOUND;
    }

    public static byte[] subarray(final byte[] data, final  int beginIndex) {
        return subarray(data, beginIndex, data.length);
    }

    /**
     * endIndex is exclusive; a negative length or out-of-range bounds make the allocation or
     * System.arraycopy throw.
     */
    public static byte[] subarray(final byte[] data, final  int beginIndex, final int endIndex) {
        byte[] result = new byte[endIndex-beginIndex];
        System.arraycopy(data, beginIndex, result, 0, endIndex-beginIndex);
        return result;
    }

    /**
     * Expects an even number of hex digits; "0AFF" gives {0x0A, (byte)0xFF}. An odd length makes
     * the second charAt throw StringIndexOutOfBoundsException, and a non-hex character makes
     * parseInt throw NumberFormatException.
     */
    public static byte[] valueOfHex(String hexString) throws NumberFormatException {
        byte[] result = new byte[hexString.length()/2];
        int index=0, currentPosition=0;
        StringBuffer tmp = new StringBuffer("01");

        while(index < hexString.length()){
            tmp.setCharAt(0, hexString.charAt(index++));
            tmp.setCharAt(1, hexString.charAt(index++));

            // The cast keeps the low eight bits, so "FF" (255) is stored as -1.
            result[currentPosition++] = (byte)Integer.parseInt(tmp.toString(), 16);
        }

        return result;
    }

    /**
     * The bytes are turned into text with the platform default charset before parsing.
     */
    public static byte[] valueOfHex(byte[] hexStringBytes) {
        String hexString = new String(hexStringBytes);
        return valueOfHex(hexString);
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int length = bytes.length;
        int start = 0;
        return toHexString(bytes, start, length);
    }

    public static String toHexString(byte[] bytes, int start, int length) {
        if (bytes == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer(length);
        for (int i = start; i < start + length; i++) {
            // Adding 256 maps negative bytes into 0 to 255, e.g. -1 becomes 255 and prints "FF";
            // values below 16 get a leading zero so each byte takes exactly two characters.
            int bTmp = bytes[i];
            if (bTmp < 0) {
                bTmp += 256;
            }
            if (bTmp < 16) {
                sb.append('0');
            }
            sb.append(Integer.toString(bTmp, 16).toUpperCase());
        }

        return sb.toString();
    }

    /**
     * Writes the int big-endian into four bytes from theIndex; 0x01020304 becomes 01 02 03 04.
     */
    public static void setInt(byte[] theData, int theIndex, int theValue) {
        theData[theIndex + 0] = (byte) ((theValue >> 24) & 0xff);
        theData[theIndex + 1] = (byte) ((theValue >> 16) & 0xff);
        theData[theIndex + 2] = (byte) ((theValue >> 8) & 0xff);
        theData[theIndex + 3] = (byte) (theValue & 0xff);
    }

    public static byte[] extractRange(byte[] data, int offset, int length)
    throws IndexOutOfBoundsException {
        // A zero length gives null rather than an empty array, and a range covering the whole
        // array returns that same array instead of a copy.
        if ((data == null) || (length == 0)) {
            return null;
        }

        if ((offset == 0) && (data.length == length)) {
            return data;
        }

        byte[] result;
        result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    public static byte[] extractRange(byte[] data, int offset)
    throws IndexOutOfBoundsException {
        if (data == null) {
            return null;
        }

        return extractRange(data, offset, data.length - offset);
    }


    /**
     * When exactly one argument is null the other array itself is returned, not a copy; a new
     * array is built only when both are present.
     */
    public static byte[] concat(byte[] data1, byte[] data2)
    {
        if (data1 == null && data2 != null)
        {
            return data2;
        }
        if (data1 != null && data2 == null)
        {
            return data1;
        }
        if (data1 == null && data2 == null)
        {
            return null;
        }

        byte[] result = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            baos.write(data1, 0, data1.length);
            baos.write(data2, 0, data2.length);
            baos.toByteArray();
            result = baos.toByteArray();
        } finally {
            if (baos != null){
                try { baos.close(); } catch(Exception e) {}
            }
        }

        return result;
    }

}
