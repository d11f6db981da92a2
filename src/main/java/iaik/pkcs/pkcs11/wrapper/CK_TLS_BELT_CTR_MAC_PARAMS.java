package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_TLS_BELT_CTR_MAC_PARAMS.
 */
public class CK_TLS_BELT_CTR_MAC_PARAMS  {

  public byte[] pHeader;
  public byte[] pIv;
  public long hMacKey;

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("pHeader: ");
    buffer.append(Functions.toHexString(this.pHeader));
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("pIv: ");
    buffer.append(Functions.toHexString(this.pIv));
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("hMacKey: ");
    buffer.append(this.hMacKey);

    return buffer.toString();
  }

} // CK_TLS_BELT_CTR_MAC_PARAMS
