/*
 * Public fields of a low-level PKCS#11 parameter structure: three byte arrays, with toString
 * printing each as an indented hex line.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_AV_GOST_PARAM.
 */
public class CK_AV_GOST_PARAM  {

  public byte[] pGostOIDDer;
  public byte[] pGostOIDAscii;
  public byte[] pSBox;

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("pGostOIDDer: ");
    buffer.append(Functions.toHexString(this.pGostOIDDer));
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("pGostOIDAscii: ");
    // The ASCII field is printed as hex like the other two fields, not as readable text.
    buffer.append(Functions.toHexString(this.pGostOIDAscii));
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("pSBox: ");
    // No newline follows the last field, so the caller decides how the text ends.
    buffer.append(Functions.toHexString(this.pSBox));

    return buffer.toString();
  }

} // CK_AV_GOST_PARAM
