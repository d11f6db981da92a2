package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_AV_PKCS8_PARAM.
 */
public class CK_AV_PKCS8_PARAM  {

  public byte[] pPassword;

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("pPassword: ");
    buffer.append(Functions.toHexString(this.pPassword));

    return buffer.toString();
  }

} // CK_AV_PKCS8_PARAM
