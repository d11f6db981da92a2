package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_BEL_PRIVATE_KEY_WRAP_PARAMS.
 */
public class CK_BEL_PRIVATE_KEY_WRAP_PARAMS  {

  public byte[] pPassword;
  public CK_BEL_PRIVATE_KEY_WRAP_ENCR_PARAMS pEncrParams;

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
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("pEncrParams: ");
    buffer.append(this.pEncrParams);

    return buffer.toString();
  }

} // CK_BEL_PRIVATE_KEY_WRAP_PARAMS
