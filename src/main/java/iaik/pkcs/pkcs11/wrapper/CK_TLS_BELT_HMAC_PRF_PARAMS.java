/*
 * Holds seed, label and output byte arrays for the low-level PKCS#11 wrapper;
 * TLSBelTHMacPRFParams.getPKCS11ParamsObject fills these fields with references to its own arrays,
 * and toString prints each one as an indented hex line.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_TLS_BELT_HMAC_PRF_PARAMS.
 */
public class CK_TLS_BELT_HMAC_PRF_PARAMS  {

  public byte[] pSeed;
  public byte[] pLabel;
  public byte[] pOutput;

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("pSeed: ");
    buffer.append(Functions.toHexString(this.pSeed));
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("pLabel: ");
    buffer.append(Functions.toHexString(this.pLabel));
    buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("pOutput: ");
    // The last field gets no trailing newline, so the caller decides how the text ends.
    buffer.append(Functions.toHexString(this.pOutput));

    return buffer.toString();
  }

} // CK_TLS_BELT_HMAC_PRF_PARAMS
