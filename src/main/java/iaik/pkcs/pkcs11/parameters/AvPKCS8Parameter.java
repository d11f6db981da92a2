package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_AV_PKCS8_PARAM;

/**
 * Wrapper for CK_AV_PKCS8_PARAM: password protecting the wrapped private key.
 */
public class AvPKCS8Parameter implements Parameters {

  /**
   * Password protecting the wrapped private key.
   */
  protected byte[] password;

  /**
   * Constructor taking the password protecting the wrapped private key.
   */
  public AvPKCS8Parameter(byte[] password) {
    this.password = password;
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
    CK_AV_PKCS8_PARAM params = new CK_AV_PKCS8_PARAM();
    params.pPassword = this.password;
    return params;
  }

} // AvPKCS8Parameter
