// Stand-in for the IAIK PKCS#11 wrapper's iaik.pkcs.pkcs11.Util (not available from a registry).
package iaik.pkcs.pkcs11;

import java.util.Arrays;

/**
 * Helpers of the wrapper.
 */
public class Util {

  /**
   * Returns the string as a char array of exactly the given length: cut, or filled up with the pad character.
   */
  public static char[] toPaddedCharArray(String s, int length, char pad) {
    char[] result = new char[length];
    Arrays.fill(result, pad);
    s.getChars(0, Math.min(s.length(), length), result, 0);
    return result;
  }
}
