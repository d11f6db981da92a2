package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_BDH_ONESIDE_PARAMS;

/**
 * Wrapper for CK_BDH_ONESIDE_PARAMS: side A's public value VA. The structure holds the caller's array itself,
 * because on side A the token writes VA into it.
 */
public class BDHOnewayParameters implements Parameters {

  /**
   * Side A's public value.
   */
  protected byte[] publicValue;

  /**
   * Constructor taking side A's public value, or the array the token is to fill with it.
   */
  public BDHOnewayParameters(byte[] publicValue) {
    this.publicValue = publicValue;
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
    CK_BDH_ONESIDE_PARAMS params = new CK_BDH_ONESIDE_PARAMS();
    params.publicKey = this.publicValue;
    return params;
  }

} // BDHOnewayParameters
