package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_BELT_PARAMS.
 */
public class CK_BELT_PARAMS  {

  public byte[] iv;

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("IV: ");
    buffer.append(Functions.toHexString(this.iv));

    return buffer.toString();
  }

} // CK_BELT_PARAMS
