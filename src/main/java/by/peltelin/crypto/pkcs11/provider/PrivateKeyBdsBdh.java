package by.peltelin.crypto.pkcs11.provider;

/**
 * Private key of BDS&BDH combined signature scheme.
 */
public class PrivateKeyBdsBdh extends PrivateKeyBdsAbstrBdh {

  private static final long serialVersionUID = 5452337945544993927L;

  /**
   * BDS&BDH algorithm name (BdsBdh).
   */
  public static final String ALGORITHM_NAME = "BdsBdh";

  /**
   * BDS&BDH key type.
   */
  public static final int KEY_TYPE = -1912602618;

  public PrivateKeyBdsBdh(PrivateKeyBdsAbstr bdsAbstr, PrivateKeyBdh bdh) {

    super(bdsAbstr, bdh);

  }

  public PrivateKeyBdsBdh(long virtualSlotId, byte[] keyId) {
    super(new PrivateKeyBdsDepr(virtualSlotId, keyId),
        new PrivateKeyBdh(virtualSlotId, keyId));
  }

  /**
   * returns the key algorithm (BdsBdh)
   */
  public String getAlgorithm() {
    return ALGORITHM_NAME;
  }

  /*
   * (non-Javadoc)
   * @see by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr#getCkKeyType()
   */
  public long getCkKeyType() {
    return KEY_TYPE;
  }
}
