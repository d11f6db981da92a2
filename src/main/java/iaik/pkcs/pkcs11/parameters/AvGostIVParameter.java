package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.wrapper.CK_AV_GOST_IV_PARAM;

/**
 * Wrapper for CK_AV_GOST_IV_PARAM: the GOST 28147-89 S-box (see {@link AvGostParameter}) and an initialization vector.
 */
public class AvGostIVParameter extends AvGostParameter {

  /**
   * Initialization vector.
   */
  protected byte[] iv;

  /**
   * Constructor taking the S-box in one of its three forms and the initialization vector.
   */
  public AvGostIVParameter(byte[] oidDer, byte[] oidAscii, byte[] sBox, byte[] iv) {
    super(oidDer, oidAscii, sBox);
    this.iv = iv;
  }

  /**
   * Constructor taking the S-box parameter (may be null) and the initialization vector (may be null).
   */
  public AvGostIVParameter(AvGostParameter gostParameter, byte[] iv) {
    this(gostParameter == null ? null : gostParameter.oidDer, gostParameter == null ? null : gostParameter.oidAscii,
        gostParameter == null ? null : gostParameter.sBox, iv);
  }

  /**
   * Get data structure required by low-level PKCS#11 wrapper.
   * 
   * @return Structure for low-level wrapper.
   */
  public Object getPKCS11ParamsObject() {
    CK_AV_GOST_IV_PARAM params = new CK_AV_GOST_IV_PARAM();
    params.pGostOIDDer = this.oidDer;
    params.pGostOIDAscii = this.oidAscii;
    params.pSBox = this.sBox;
    params.iv = this.iv;
    return params;
  }

  public byte[] getIV() {
    return this.iv;
  }

  public void setIV(byte[] iv) {
    this.iv = iv;
  }

} // AvGostIVParameter
