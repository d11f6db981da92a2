package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_BDH_KEY_WRAP_PARAMS;

/**
 * Wrapper for CK_BDH_KEY_WRAP_PARAMS: the DER parameter of the BDH key transport (set by the token on wrap, given
 * to it on unwrap).
 */
public class BDHWrapParameters implements Parameters {

  /**
   * DER-encoded key transport parameter.
   */
  protected byte[] derParam;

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
    CK_BDH_KEY_WRAP_PARAMS params = new CK_BDH_KEY_WRAP_PARAMS();
    params.derParam = this.derParam;
    return params;
  }

  public void setDerParam(byte[] derParam) {
    this.derParam = derParam;
  }

} // BDHWrapParameters
