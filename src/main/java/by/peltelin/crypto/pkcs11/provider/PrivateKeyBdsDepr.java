package by.peltelin.crypto.pkcs11.provider;

/**
 * Deprecated BDS private key, used as the signature part of
 * {@link PrivateKeyBdsBdh PrivateKeyBdsBdh}.
 */
class PrivateKeyBdsDepr extends PrivateKeyBdsAbstr {

  private static final long serialVersionUID = 2636770102450605813L;

  /**
   * BDS algorithm name (Bds).
   */
  public static final String ALGORITHM_NAME = "Bds";

  /**
   * BDS key type.
   */
  public static final int KEY_TYPE = -1912602623;

  PrivateKeyBdsDepr(long virtualSlotId, byte[] id) {
    super(virtualSlotId, id);
  }

  /**
   * returns the key algorithm (Bds)
   */
  public String getAlgorithm() {
    return ALGORITHM_NAME;
  }

  /**
   * {@inheritDoc}
   * 
   * @see by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr#getCkKeyType()
   */
  public long getCkKeyType() {
    return KEY_TYPE;
  }

}
