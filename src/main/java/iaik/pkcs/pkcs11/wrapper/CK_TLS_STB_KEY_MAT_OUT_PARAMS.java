/*
 * Mirrors a PKCS#11 TLS key-material output structure as public fields: four long key fields and
 * two byte arrays for the IVs. Callers fill and read the fields directly, with no checks or
 * copying here. toString walks the fields in declaration order and writes each one as a
 * two-space-indented "name: value" line.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 CK_TLS_STB_KEY_MAT_OUT_PARAMS structure.
 */
public class CK_TLS_STB_KEY_MAT_OUT_PARAMS  {

  /**
   * The four long fields are printed as decimal numbers by toString.
   */
  public long hClientWriteMacKey;
  public long hServerWriteMacKey;
  public long hClientWriteKey;
  public long hServerWriteKey;
  public byte[] clientWriteIV;
  public byte[] serverWriteIV;

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("hClientWriteMacKey: ");
    buffer.append(this.hClientWriteMacKey);
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("hServerWriteMacKey: ");
    buffer.append(this.hServerWriteMacKey);
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("hClientWriteKey: ");
    buffer.append(this.hClientWriteKey);
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("hServerWriteKey: ");
    buffer.append(this.hServerWriteKey);
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("clientWriteIV: ");
    // The IV arrays go through Functions.toHexString, since appending a byte array directly would
    // not show its contents.
    buffer.append(Functions.toHexString(this.clientWriteIV));
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("serverWriteIV: ");
    // No NEWLINE follows the last field, so the text ends without a line break.
    buffer.append(Functions.toHexString(this.serverWriteIV));

    return buffer.toString();
  }

} // CK_TLS_STB_KEY_MAT_OUT_PARAMS
