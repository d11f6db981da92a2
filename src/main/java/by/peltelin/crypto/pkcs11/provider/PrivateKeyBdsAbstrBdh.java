package by.peltelin.crypto.pkcs11.provider;

/**
 * Base class of a combined private key that joins an already created
 * signature private key ({@link PrivateKeyBdsAbstr PrivateKeyBdsAbstr})
 * and a key agreement private key ({@link PrivateKeyBdh PrivateKeyBdh}).
 * The combined key takes the virtual slot, id, subject and label of the
 * signature key.
 */
abstract class PrivateKeyBdsAbstrBdh extends PrivateKeyAbstr {

  /**
   * Serial UID
   */
  private static final long serialVersionUID = -59838964325252523L;

  /**
   * signature private key
   * ({@link PrivateKeyBdsAbstr PrivateKeyBdsAbstr})
   */
  private final PrivateKeyBdsAbstr bdsAbstrPrivateKey;
  /**
   * key agreement private key
   * {@link PrivateKeyBdh PrivateKeyBdh}
   */
  private final PrivateKeyBdh bdhPrivateKey;

  /**
   * combined signature and key agreement private key (BDS(Pro)BDH)
   */
  protected PrivateKeyBdsAbstrBdh(PrivateKeyBdsAbstr bdsSpiKeyId,
      PrivateKeyBdh bdhKeyId) {

    super(bdsSpiKeyId.getVirtualSlotId(), bdsSpiKeyId.getId());
    setSubject(bdsSpiKeyId.getSubject());
    setLabel(bdsSpiKeyId.getLabel());

    bdsAbstrPrivateKey = bdsSpiKeyId;
    bdhPrivateKey = bdhKeyId;
  }

  /**
   * returns the identifier of the signature private key
   * {@link PrivateKeyBdsAbstr PrivateKeyBdsAbstr}
   */
  public byte[] getBdsKeyId() {
    return bdsAbstrPrivateKey.getId();
  }

  /**
   * returns the identifier of the key agreement private key (BDH)
   */
  public byte[] getBdhKeyId() {
    return bdhPrivateKey.getId();
  }

  /*
   * (non-Javadoc)
   * @see by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr#getCkTemplate()
   */

  @Override
  public TemplateBuilder getCkTemplate() {

    final TemplateBuilder tb = new TemplateBuilder();

    // CKA_CLASS = CKO_PRIVATE_KEY
    tb.append(0L, 3L);
    // CKA_KEY_TYPE
    tb.append(256L, getCkKeyType());
    // CKA_ID
    tb.append(258L, getId());

    return tb;
  }

  /**
   * returns the identifier of the signature private key (BDS).
   * 
   * @return Key AB Id
   * @see PrivateKeyAbstr#PrivateKeyAbstr(long,
   *          byte[])
   */
  public byte[] getKeyId() {
    return bdsAbstrPrivateKey.getId();
  }
}
