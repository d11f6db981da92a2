package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_BDH_ONESIDE_PARAMS.
 */
public class CK_BDH_ONESIDE_PARAMS  {

  public byte publicKey[];

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("PublicKey: ");
    buffer.append(Functions.toHexString(this.publicKey));

    return buffer.toString();
  }

} // CK_BDH_ONESIDE_PARAMS
