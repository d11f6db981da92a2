package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_AV_GOST_PARAM;

/**
 * Wrapper for CK_AV_GOST_PARAM: the GOST 28147-89 S-box given as a parameter set OID (DER or ASCII) or as a value.
 */
public class AvGostParameter implements Parameters {

  /**
   * DER-encoded parameter set OID.
   */
  protected byte[] oidDer;

  /**
   * Parameter set OID as ASCII text.
   */
  protected byte[] oidAscii;

  /**
   * S-box value.
   */
  protected byte[] sBox;

  /**
   * Constructor taking the S-box in one of its three forms; the others are null.
   */
  public AvGostParameter(byte[] oidDer, byte[] oidAscii, byte[] sBox) {
    this.oidDer = oidDer;
    this.oidAscii = oidAscii;
    this.sBox = sBox;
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
    CK_AV_GOST_PARAM params = new CK_AV_GOST_PARAM();
    params.pGostOIDDer = this.oidDer;
    params.pGostOIDAscii = this.oidAscii;
    params.pSBox = this.sBox;
    return params;
  }

} // AvGostParameter
