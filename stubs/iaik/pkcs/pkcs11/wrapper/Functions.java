// Stand-in for the IAIK PKCS#11 wrapper's iaik.pkcs.pkcs11.wrapper.Functions (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

import java.util.Arrays;

/**
 * Byte-array helpers of the wrapper.
 */
public class Functions {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  public static String toHexString(byte[] value) {
    if (value == null) {
      return null;
    }
    StringBuilder buffer = new StringBuilder(2 * value.length);
    for (byte b : value) {
      buffer.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
    }
    return buffer.toString();
  }

  public static boolean equals(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }

  public static int hashCode(byte[] value) {
    return Arrays.hashCode(value);
  }
}
