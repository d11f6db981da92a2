package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_BDH_KEY_WRAP_PARAMS.
 */
public class CK_BDH_KEY_WRAP_PARAMS  {

  public byte derParam[];

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("DERParam: ");
    buffer.append(Functions.toHexString(this.derParam));

    return buffer.toString();
  }

} // CK_BDH_KEY_WRAP_PARAMS
