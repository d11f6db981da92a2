/*
 * Mirrors a PKCS#11 private-key wrap parameter structure as public fields: three byte arrays and
 * one long count. The fields are read and written directly, with nothing validated. toString
 * prints each field on its own indented line and hex-encodes the arrays.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_BEL_PRIVATE_KEY_WRAP_ENCR_PARAMS.
 */
public class CK_BEL_PRIVATE_KEY_WRAP_ENCR_PARAMS  {

  public byte[] pEncryptionAlgorithm;
  public byte[] pSalt;
  public long   ulRoundsCount;
  public byte[] pSubst;

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("pEncryptionAlgorithm: ");
    buffer.append(Functions.toHexString(this.pEncryptionAlgorithm));
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("pSalt: ");
    buffer.append(Functions.toHexString(this.pSalt));
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("ulRoundsCount: ");
    // Unlike the arrays, the count is appended as a decimal long.
    buffer.append(this.ulRoundsCount);
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("pSubst: ");
    // The final field gets no trailing NEWLINE.
    buffer.append(Functions.toHexString(this.pSubst));

    return buffer.toString();
  }

} // CK_BEL_PRIVATE_KEY_WRAP_ENCR_PARAMS
