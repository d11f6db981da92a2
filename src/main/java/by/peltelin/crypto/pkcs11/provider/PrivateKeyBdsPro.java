package by.peltelin.crypto.pkcs11.provider;

/**
 * Private key of the BdsPro signature algorithm.
 */
public class PrivateKeyBdsPro extends PrivateKeyBdsAbstr {

  private static final long serialVersionUID = -7645690021403409248L;

  /**
   * BdsPro algorithm name (BdsPro).
   */
  public static final String ALGORITHM_NAME = "BdsPro";

  /**
   * BdsPro key type.
   */
  public static final int KEY_TYPE = -1912602615;

  // ///////////////////////////////////////////////////////////////////////
  // Constructors and initializers
  // ///////////////////////////////////////////////////////////////////////

  public PrivateKeyBdsPro(long virtualSlotId, byte[] id) {
    super(virtualSlotId, id);
  }

  /*
   * (non-Javadoc)
   * @see by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr#getAlgorithm()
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
