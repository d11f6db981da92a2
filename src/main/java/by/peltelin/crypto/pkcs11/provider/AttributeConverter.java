package by.peltelin.crypto.pkcs11.provider;

/**
 * The PKCS11 attribute value converter.
 * 
 */
public class AttributeConverter {
    /** The number of bits per byte. */
  private static final int BYTE_SIZE = 8;
    
    /** The mask for one byte. */
  private static final int BYTE_MASK = 0xFF;
  
  /**
   * This class is not intended to be instantiated nor inherited from.
   */
  private AttributeConverter() {
    
  }
  
  protected Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }
  
  /**
   * Reads an int from the last four bytes of the array, the last byte being the most significant.
   * 
   * @param theData the byte array
   * @return the int value
   */
  public static int getInt(byte[] theData) {
      long accum = 0;
      int i = theData.length - 1;
      
      for (int shiftBy = 24; shiftBy >= 0; shiftBy -= BYTE_SIZE) {
          accum |= ((long) (theData[i] & BYTE_MASK)) << shiftBy;
          i--;
      }
      
      return (int) accum;
  }
  
  /**
   * Reverses a BigInteger-style byte array.
   * 
   * @param data the byte array
   * @param bitLen the bit length of this value in order to perform a left shift of this many bits
   */
  public static void reverseAndAlign(final byte[] data, final int bitLen) {
    // reverse array and shift left so we have a valid DH notation
    // BigInteger tries to emulate signed types so zero values which are first bytes
    // are omitted and MSB is the last byte
    reverse(data);
    shiftLeft(data, getOffset(data, bitLen));
  }
  
  public static void alignAndReverse(final byte[] data, final int bitLen) {
      shiftRight(data, getOffset(data, bitLen));
      reverse(data);
  }
  
  /**
   * Returns offset of important bits.
   * 
   * @param data the data
   * @param bitLen the bit length
   * @return offset
   */
  public static int getOffset(final byte[] data, final int bitLen) {
    return data.length * BYTE_SIZE - bitLen;
  }

  /**
   * Reverses and shift left a BigInteger-style byte array.
   * 
   * @param data the byte array
   * @param offset offset of important bits
   */
  public static void reverseAndShiftLeft(final byte[] data, final int offset) {
    reverse(data);
    shiftLeft(data, offset);
  }
  
  /**
   * Shift right and reverse a BigInteger-style byte array.
   * 
   * @param data the byte array
   * @param offset offset of important bits
   */
  public static void shiftRightAndReverse(final byte[] data, final int offset) {
    shiftRight(data, offset);
    reverse(data);
  }

  /**
   * Reverses a BigInteger-style byte array.
   * 
   * @param data the byte array
   */
  public static void reverse(final byte[] data) {
    for (int i = 0, j = data.length - 1; i < j; i++, j--) {
      byte tmpByte = data[i];
      data[i] = data[j];
      data[j] = tmpByte;
    }
  }
  
  /**
   * Performs a bitwise left shift in a ASCII-style byte array.
   * 
   * @param data the byte array
   * @param offset the offset
   */
  public static void shiftLeft(final byte[] data, final int offset) {
    int i;
    for (i = 0; i < data.length - 1; i++) {
      int d1 = data[i] << offset;
      int d2 = (data[i + 1] & BYTE_MASK) >>> (BYTE_SIZE - offset);
      data[i] = (byte) (d1 | d2);
    }
    data[i] <<= offset;
  }
  
  /**
   * Performs a bitwise right shift in a ASCII-style byte array.
   * 
   * @param data the byte array
   * @param offset the offset
   */
  public static void shiftRight(final byte[] data, final int offset) {
    int i;
    for (i = data.length - 1; i > 0; i--) {
      int d1 = data[i - 1] << (BYTE_SIZE - offset);
      int d2 = (data[i] & BYTE_MASK) >>> offset;
      data[i] = (byte) (d1 | d2);
    }
    data[i] = (byte) ((data[i] & BYTE_MASK) >>> offset);
  }
}
