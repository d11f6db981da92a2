package by.peltelin.crypto.pkcs11.provider;

/**
 * Private key of BdsPro&BDH combined signature scheme.
 */
public class PrivateKeyBdsProBdh extends PrivateKeyBdsAbstrBdh  { 

  private static final long serialVersionUID = 5452337945544993927L;

  /**
   * BdsPro&BDH algorithm name (BdsProBdh).
   */
  public static final String ALGORITHM_NAME = "BdsProBdh";

  /**
   * BdsPro&BDH key type.
   */
  public static final int KEY_TYPE = -1912602614;

  // ///////////////////////////////////////////////////////////////////////
  // Constructors and initializers
  // ///////////////////////////////////////////////////////////////////////

  public PrivateKeyBdsProBdh(PrivateKeyBdsAbstr bds, PrivateKeyBdh bdh) {
    super(bds, bdh);
  }

  public PrivateKeyBdsProBdh(long virtualSlotId, byte[] keyId) {
    super(new PrivateKeyBdsPro(virtualSlotId, keyId),
        new PrivateKeyBdh(virtualSlotId, keyId));
  }

  public long getCkKeyType() {
    return KEY_TYPE;
  }

  /**
   * returns the key algorithm (BdsProBdh)
   */
  public String getAlgorithm() {
    return ALGORITHM_NAME;
  }
}
