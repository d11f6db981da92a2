package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_AV_BHF_PARAM.
 */
public class CK_AV_BHF_PARAM  {

  public long ulParameterL;

  public byte parameterH[];

  /**
   * Get string representation of this object.
   * 
   * @return String representation of this object.
   */
  public String toString() {
    StringBuffer buffer;
    
    buffer = new StringBuffer();
    
    buffer.append("  ");
    buffer.append("ulParameterL: ");
    buffer.append(this.ulParameterL);
	buffer.append(Constants.NEWLINE);

    buffer.append("  ");
    buffer.append("parameterH: ");
    buffer.append(Functions.toHexString(this.parameterH));
	buffer.append(Constants.NEWLINE);

    return buffer.toString();
  }

} // CK_AV_BHF_PARAM
