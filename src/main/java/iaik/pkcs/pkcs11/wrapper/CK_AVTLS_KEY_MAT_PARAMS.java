package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 CK_AVTLS_KEY_MAT_PARAMS structure.
 */
public class CK_AVTLS_KEY_MAT_PARAMS  {

  public byte[] seed;
  public CK_AVTLS_KEY_MAT_OUT_PARAMS pReturnedKeyMaterial;

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("Seed: ");
    buffer.append(Functions.toHexString(this.seed));
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("pReturnedKeyMaterial: ");
    buffer.append(this.pReturnedKeyMaterial);

    return buffer.toString();
  }

} // CK_AVTLS_KEY_MAT_PARAMS
