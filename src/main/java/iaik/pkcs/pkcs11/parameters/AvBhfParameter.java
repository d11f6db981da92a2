package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_AV_BHF_PARAM;

/**
 * Wrapper for CK_AV_BHF_PARAM: the Bhf hash length L in bits and its start value H.
 */
public class AvBhfParameter implements Parameters {

  /**
   * Hash length in bits when only the start value is given.
   */
  private static final long DEFAULT_L = 256L;

  /**
   * Hash length in bits.
   */
  protected long l;

  /**
   * Start value.
   */
  protected byte[] h;

  /**
   * Constructor taking the hash length in bits and the start value.
   */
  public AvBhfParameter(long l, byte[] h) {
    this.l = l;
    this.h = h;
  }

  /**
   * Constructor taking the start value; the hash is 256 bits long.
   */
  public AvBhfParameter(byte[] h) {
    this(DEFAULT_L, h);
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
    CK_AV_BHF_PARAM params = new CK_AV_BHF_PARAM();
    params.ulParameterL = this.l;
    params.parameterH = this.h;
    return params;
  }

} // AvBhfParameter
