package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_GOST28147_89_PARAMS;

/**
 * Wrapper for CK_GOST28147_89_PARAMS: GOST 28147-89 cipher initialization vector.
 */
public class GOST_28147_89Parameters implements Parameters {

  /**
   * Initialization vector.
   */
  protected byte[] iv;

  /**
   * Constructor taking the initialization vector (may be null).
   */
  public GOST_28147_89Parameters(byte[] iv) {
    this.iv = iv;
  }

  /**
   * Get clone of this object.
   * 
   * @return Clone of this object.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      // This should not happen
      throw new TokenRuntimeException("An unexpected clone exception occurred.", ex);
    }
  }

  /**
   * Get data structure required by low-level PKCS#11 wrapper.
   * 
   * @return Structure for low-level wrapper.
   */
  public Object getPKCS11ParamsObject() {
    CK_GOST28147_89_PARAMS params = new CK_GOST28147_89_PARAMS();
    params.iv = this.iv;
    return params;
  }

  public byte[] getIV() {
    return this.iv;
  }

  public void setIV(byte[] iv) {
    this.iv = iv;
  }

} // GOST_28147_89Parameters
