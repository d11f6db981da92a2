/*
 * Mirrors a PKCS#11 key-material output structure as plain public fields: four long key fields and
 * two byte arrays. Callers read and write the fields directly, with nothing validated. toString
 * renders each field on its own line, indented by two spaces, for debugging.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 CK_AVTLS_KEY_MAT_OUT_PARAMS structure.
 */
public class CK_AVTLS_KEY_MAT_OUT_PARAMS  {

  public long hClientMacKey;
  public long hServerMacKey;
  public long hClientKey;
  public long hServerKey;
  public byte[] IVClient;
  public byte[] IVServer;

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("hClientMacKey: ");
    // append(long) writes the value in decimal, so 5 becomes "5".
    buffer.append(this.hClientMacKey);
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("hServerMacKey: ");
    buffer.append(this.hServerMacKey);
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("hClientKey: ");
    buffer.append(this.hClientKey);
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("hServerKey: ");
    buffer.append(this.hServerKey);
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("IVClient: ");
    // Functions.toHexString is used because StringBuffer.append on a byte array would print only
    // its type and identity hash.
    buffer.append(Functions.toHexString(this.IVClient));
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("IVServer: ");
    // No NEWLINE follows the last field, so the result ends on this line.
    buffer.append(Functions.toHexString(this.IVServer));

    return buffer.toString();
  }

} // CK_AVTLS_KEY_MAT_OUT_PARAMS
