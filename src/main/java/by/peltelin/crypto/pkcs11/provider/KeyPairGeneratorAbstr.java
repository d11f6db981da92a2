package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;
import by.peltelin.crypto.provider.Entropy;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;
import by.peltelin.crypto.provider.MessageDigestParameterBhf;
import by.peltelin.crypto.provider.MessageDigestParameterSpec;
import by.peltelin.crypto.provider.Pkcs11MessageDigestIntf;
import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

/**
 * Abstract of key pair generator.
 */
public abstract class KeyPairGeneratorAbstr
    extends KeyPairGenerator
    implements Pkcs11SlotIntf, Entropy, PKCS11Constants, PeltelinExtensions {

  /** Temporary value of X500Name with single common name parameter for {@link #initialize(int, SecureRandom)} method.<br/> */
  public static final String PARAM_TEMP_DN = "CN=temp";

  /** Key identifier length. */
  private static final long NMC_KEY_IDENTIFIER_LENGTH = 160L;
  /** The initialization vector for BHF for generate key identifier. */
  public static final byte[] NMC_INIT_VECTOR = { 0x4e, 0x4e, (byte)0x9c, (byte)0x9c, (byte)0x9c, (byte)0x9c,
      0x4e, 0x4e, (byte)0x9c, (byte)0x9c, 0x4e, 0x4e, 0x4e, 0x4e, (byte)0x9c, (byte)0x9c, (byte)0x9c,
      (byte)0x9c, 0x4e, 0x4e, 0x4e, 0x4e, (byte)0x9c, (byte)0x9c, 0x4e, 0x4e, (byte)0x9c, (byte)0x9c,
      (byte)0x9c, (byte)0x9c, 0x4e, 0x4e };

  /** Algorithm parameter specification used for key pair generation.<br/> */
  private KeyPairGenParameterImpl parameter;

  /** BER-encoded subject name of subject of generated key pair.<br/> */
  private byte[] subjectEnc;

  /** Entropy data used in random numbers generator. */
  private byte[] entropy;

  /** PKCS#11 common operations. */
  private Pkcs11Common pkcs11Common = new Pkcs11Common(true);

  /**
   * Constructor. Create new instance of this key pair generator of defined algorithm.
   * 
   * @param algorithm
   *          Algoritm name.
   */
  protected KeyPairGeneratorAbstr(String algorithm) {
    super(algorithm);
  }

  /*
   * Specific of this interface.
   */
  public PKCS11 getCryptoki() {
    return pkcs11Common.getCryptoki();
  }

  public Pkcs11Session getSession() {
    return pkcs11Common.getSession();
  }

  @Override
  public long getVirtualSlotCount() {
    return pkcs11Common.getVirtualSlotCount();
  }

  @Override
  public long getVirtualSlotId() {
    return pkcs11Common.getVirtualSlotId();
  }

  Pkcs11VirtualToken getVirtualToken() {
    return pkcs11Common.getVirtualToken();
  }

  protected KeyPairGenParameterImpl getParameter() {
    return this.parameter;
  }

  void login(String password) {
    pkcs11Common.login(password);
  }

  void release() {
    pkcs11Common.release();
  }

  @Override
  public void setVirtualSlotId(long virtualSlotId) {
    pkcs11Common.setVirtualSlotId(virtualSlotId);
  }

  /**
   * DER-encoding subject name of this key.<br/>
   * 
   * @return The DER-encoding subject name of this key.
   */
  protected byte[] getSubjectEnc() {
    // The encoding is cached after the first success. With no subject name it stays null, and a
    // null CKA_SUBJECT value goes into both templates.
    if (this.subjectEnc == null) {
      try {
        X500Name subject = parameter.getKeySubjectName();
        if (subject != null) {
          this.subjectEnc = subject.getEncoded();
        }
      }
      catch (IOException e) {
        // getSubjectEnc declares no checked exceptions, so the IOException is wrapped, keeping it
        // as the cause.
        ProviderException e1 = new ProviderException(e.getMessage());
        e1.initCause(e);
        throw e1;
      }
    }
    return this.subjectEnc;
  }

  @Override
  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    // The SecureRandom is ignored: randomness comes from the token, and only the entropy in the
    // parameter spec influences it.
    initialize(params);
  }

  /*
   * Implements generator operations.
   */
  @Override
  public void initialize(AlgorithmParameterSpec parameter)
      throws InvalidAlgorithmParameterException {
    // A slot id of 0 means none was chosen yet, so the provider's virtual token slot is taken.
    // This runs before the null check, so even a rejected call fixes the slot, and it requires the
    // provider to be a PeltelinProvider.
    if (pkcs11Common.getTheVirtualSlotId() == 0) {
      pkcs11Common.setVirtualSlotId(((PeltelinProvider)getProvider()).getVirtualToken().getVirtualSlotId());
    }
    if (parameter == null) {
      throw new InvalidAlgorithmParameterException("Algorithm parameter is null.");
    }
    else if (parameter instanceof KeyPairGenParameterImpl) {
      KeyPairGenParameterImpl kpGenParam = (KeyPairGenParameterImpl)parameter;
      if (kpGenParam.getParamSetOid() == null) {
        // The default OID is written into the caller's spec object itself. The base
        // getDefaultParamSetOid always throws, so a subclass that doesn't override it requires
        // callers to supply an OID.
        kpGenParam.setParamSetOid(getDefaultParamSetOid());
      }
      if (kpGenParam.getKeySubjectName() != null) {
        // check if encodable
        try {
          // Encoding is tried here so a bad subject name fails as
          // InvalidAlgorithmParameterException at init, instead of as ProviderException later in
          // getSubjectEnc.
          kpGenParam.getKeySubjectName().getEncoded();
        }
        catch (IOException e) {
          InvalidAlgorithmParameterException e1 = new InvalidAlgorithmParameterException(e.getMessage());
          e1.initCause(e);
          throw e1;
        }
      }
      // Entropy is replaced only when the new spec carries some; otherwise entropy from an earlier
      // initialize stays in effect.
      if (kpGenParam.getEntropy() != null) {
        this.setEntropy(kpGenParam.getEntropy());
      }
      this.parameter = kpGenParam;
      // Clears the cached encoding so the next getSubjectEnc encodes the subject of the new spec.
      this.subjectEnc = null;
    }
    else {
      throw new InvalidAlgorithmParameterException("Invalid algorithm parameter specification.");
    }
  }

  /**
   * Return parameters OID which will be used if parameters OID is ommitted.
   * 
   * @return Parameter set OID which will be used if parameters OID is ommitted.
   * @throws InvalidAlgorithmParameterException
   *           Always, if default OID is not define.
   */
  protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("Parameters set OID is null.");
  }

  /**
   * Generate key pair for filled parameter set.<br/>
   * 
   * @return The generated key pair.
   */
  @Override
  public KeyPair generateKeyPair() {
    return (KeyPair)LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {
      @Override
      public Object doAction() throws PKCS11Exception {
        return generateKeyPairInternal();
      }
    });
  }

  /**
   * Generate key pair for filled parameter set.<br/>
   * This method used by generateKeyPair().
   * 
   * @return The generated key pair.
   * @exception ProviderException
   *              If the digest for seeding is not available.
   */
  protected KeyPair generateKeyPairInternal() throws PKCS11Exception {
    KeyPair keyPair;
    // Seeding random generator only if entropy extension is specified.
    if (this.entropy != null) {
      try {
        MessageDigest md = MessageDigest.getInstance("BelT", getProvider());
        byte[] seed = md.digest(this.entropy);
        getCryptoki().C_SeedRandom(getSession().getSessionId(), seed);
      }
      catch (NoSuchAlgorithmException e) {
        // BelT must be available from this generator's own provider.
        ProviderException e1 = new ProviderException(e.getMessage());
        e1.initCause(e);
        throw e1;
      }
    }

    TemplateBuilder ck_publicKeyAttr = createPublicKeyAttr();
    TemplateBuilder ck_privateKeyAttr = createPrivateKeyAttr();

    // The spec's label overrides any label the template factory put in either template.
    resetLabel(ck_privateKeyAttr, ck_publicKeyAttr);

    CK_MECHANISM ck_mechanism = new CK_MECHANISM();
    ck_mechanism.mechanism = getMechanism();
    if (Util.isDebug()) {
      Util.log(
          Util.getClassName(this) + ".generateKeyPairInternal, sessionId: " + getSession().getSessionId()
              + ", mech: " + ck_mechanism.mechanism + ", pubKeyTpl: "
              + Util.ckAttributesToString(ck_publicKeyAttr.toCkAttributeArray()) + ", privKeyTpl: "
              + Util.ckAttributesToString(ck_privateKeyAttr.toCkAttributeArray()));
    }
    long[] keyPairHandleArray = getCryptoki().C_GenerateKeyPair(getSession().getSessionId(), ck_mechanism,
        ck_publicKeyAttr.toCkAttributeArray(), ck_privateKeyAttr.toCkAttributeArray());

    if (Util.isDebug()) {
      Util.log(Util.getClassName(this) + ".generateKeyPairInternal, generated handles: "
          + Arrays.toString(keyPairHandleArray));
    }
    // The handle array returned by C_GenerateKeyPair is wrapped as is; KeyPairHandle separates the
    // public and private handles.
    KeyPairHandle keyPairHandle = new KeyPairHandle(keyPairHandleArray);
    keyPair = constructKeyPair(keyPairHandle);
    return keyPair;
  }

  /**
   * Sets label to all templates from KeyPairGenParameterImpl.getLabel.
   */
  private void resetLabel(TemplateBuilder... tbs) {
    if (this.parameter == null || this.parameter.getLabel() == null) {
      return;
    }
    for (TemplateBuilder tb : tbs) {
      CK_ATTRIBUTE attr = tb.find(CKA_LABEL);
      // If the factory left no label, one is appended. If it did, its value is replaced in place
      // with the UTF-8 bytes of the spec's label.
      if (attr == null) {
        tb.append(CKA_LABEL, this.parameter.getLabel());
      }
      else {
        attr.pValue = Pkcs11Tool.getStringUTF8Bytes(this.parameter.getLabel());
      }
    }
  }

  /**
   * Create CkAttributes containing all PKCS#11 public key attributes from key generation template.
   * 
   * @return CkAttributes array of PKCS#11 public key attributes.
   */
  protected TemplateBuilder createPublicKeyAttr() {
    TemplateBuilder tb = buildPublicKeyTemplate(getKeyType(), this.parameter.getParamSetOid(), getSubjectEnc());
    return tb;
  }

  /**
   * Create CkAttributes containing all PKCS#11 public key attributes from key generation template.
   * 
   * @param paramsOid
   *          Parameters set OID.
   * @param subjectEnc
   *          Subject encoded.
   * @return CkAttributes array of PKCS#11 public key attributes.
   */
  protected TemplateBuilder buildPublicKeyTemplate(int keyType, ObjectIdentifier paramsOid, byte[] subjectEnc) {
    TemplateBuilder tb = new TemplateBuilder();
    ((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE,
        CKO_PUBLIC_KEY, keyType, tb);

    // Carries the parameter set OID in dotted string form, in addition to the factory attributes.
    tb.append(-1912602606L, paramsOid.toString());
    tb.append(CKA_SUBJECT, subjectEnc);
    return tb;
  }

  /**
   * Create CkAttributes containing all PKCS#11 private key attributes from key generation template.
   * 
   * @return CkAttributes array of PKCS#11 private key attributes.
   */
  protected TemplateBuilder createPrivateKeyAttr() {
    TemplateBuilder tb = buildPrivateKeyTemplate(getKeyType(), getSubjectEnc());
    return tb;
  }

  /**
   * Build template from factory for key pair generation. <br/>
   * 
   * @param keyType
   *          Key type from CKK_* definition.
   * @param subjectEnc
   *          Same will be assigned as key subject.
   * @return The built template.
   */
  protected TemplateBuilder buildPrivateKeyTemplate(int keyType, byte[] subjectEnc) {
    TemplateBuilder tb = new TemplateBuilder();
    ((PeltelinProvider)getProvider()).getTemplateFactory().getAttributes(TemplateFactory.Operation.GENERATE,
        CKO_PRIVATE_KEY, keyType, tb);

    tb.append(CKA_SUBJECT, subjectEnc);
    return tb;
  }

  /**
   * Construct key pair based on specified CK_OBJECT_HANDLEs of public and private keys.
   * 
   * @param kpHandle
   *          Key objects handles in {@link KeyPairHandle}.
   * @return Constructed key pair based on there the handles.
   * @throws PKCS11Exception
   *           Pkcs11 exception.
   */
  protected KeyPair constructKeyPair(KeyPairHandle kpHandle) throws PKCS11Exception {
    // Construction of public key.
    PublicKeyAbstr publicKey = createPublicKey(kpHandle, this.parameter.getParamSetOid(), null);
    // The identifier is derived from the public key's encoding, so the public key is built first
    // with a null identifier. The same value is then stored as CKA_ID on both token objects, which
    // links the pair.
    byte[] keyIdentifier = generateKeyIdentifier(publicKey);
    Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), kpHandle.getPublicKey(), CKA_ID,
        keyIdentifier);
    publicKey.setId(keyIdentifier);
    publicKey.setSubject(parameter.getKeySubjectName());
    publicKey.setLabel(parameter.getLabel());

    // Construction of private key.
    PrivateKeyAbstr privateKey = createPrivateKey(kpHandle, this.parameter.getParamSetOid(), keyIdentifier);
    Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), kpHandle.getPrivateKey(), CKA_ID,
        keyIdentifier);
    privateKey.setId(keyIdentifier);
    privateKey.setSubject(parameter.getKeySubjectName());
    privateKey.setLabel(parameter.getLabel());

    return new KeyPair(publicKey, privateKey);
  }

  /**
   * Generate and return key identifier as BHF digest of the encoded public key,
   * using {@link #NMC_INIT_VECTOR} as initialization vector.
   * 
   * @param publicKey
   *          Public key.
   */
  public static byte[] generateKeyIdentifier(PublicKeyAbstr publicKey) {
    byte[] keyIdentifier = null;

    try {
      byte[] subjectPublicKeyEnc = getPublicKeyEncoded(publicKey);
      // The BHF instance comes from whichever provider is registered first for that name. It must
      // implement Pkcs11MessageDigestIntf, or the cast below fails.
      MessageDigest md = MessageDigest.getInstance("BHF");
      // Uses a digest length of NMC_KEY_IDENTIFIER_LENGTH (160) and the fixed 32-byte
      // NMC_INIT_VECTOR, so the identifier depends only on the public key encoding.
      MessageDigestParameterSpec mdParam = new MessageDigestParameterBhf(KeyPairGeneratorAbstr.NMC_KEY_IDENTIFIER_LENGTH,
          KeyPairGeneratorAbstr.NMC_INIT_VECTOR);
      ((Pkcs11MessageDigestIntf)md).setParameter(mdParam);
      keyIdentifier = md.digest(subjectPublicKeyEnc);
    }
    catch (IOException e) {
      throw new ProviderException("Failed to generate key pair identifier.");
    }
    catch (NoSuchAlgorithmException e) {
      throw new ProviderException("Failed to generate key pair identifier.");
    }
    catch (InvalidAlgorithmParameterException e) {
      throw new ProviderException("Failed to generate key pair identifier.");
    }
    // A missing or empty digest is treated the same as a digest failure, so callers never get an
    // empty CKA_ID.
    if (keyIdentifier == null || keyIdentifier.length == 0) {
      throw new ProviderException("Failed to generate key pair identifier.");
    }
    return keyIdentifier;
  }

  /**
   * Return DER-encoded public key.
   * 
   * @param publicKey
   *          Public key.
   * @return DER-encoded public key.
   * @throws IOException
   *           Throws on DER-encoding error.
   */
  protected static byte[] getPublicKeyEncoded(PublicKeyAbstr publicKey) throws IOException {
    // This hook lets subclasses change which bytes the key identifier is computed over.
    return publicKey.getSubjectPublicKeyEnc();
  }

  /**
   * @param kpHandle
   *          Key pair handle.
   * @param paramSetOid
   *          Parameters set OID.
   * @param keyIdentifier
   *          Key identifier.
   * @return Created public key.
   * @throws PKCS11Exception
   *           PKCS11 exception.
   */
  public PublicKeyAbstr createPublicKey(KeyPairHandle kpHandle, ObjectIdentifier paramSetOid, byte[] keyIdentifier)
      throws PKCS11Exception {
    // The Java public key is rebuilt from the CKA_VALUE the token reports for the newly generated
    // object.
    byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(),
        kpHandle.getPublicKey(), CKA_VALUE);
    PublicKeyAbstr pubKey = createPublicKey(keyValue, paramSetOid, keyIdentifier);
    return pubKey;
  }

  /**
   * Create dependent public key based on key value.<br/>
   */
  @SuppressWarnings("javadoc")
  protected abstract PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier);

  /**
   * Create dependent private key based on CKM_* type of cryptographic mechanism.
   * 
   * @return Created private key.
   */
  protected PrivateKeyAbstr createPrivateKey(KeyPairHandle kpHandle, ObjectIdentifier paramSetOid,
      byte[] keyIdentifier) {
    PrivateKeyAbstr privKey = createPrivateKey(paramSetOid, keyIdentifier);
    return privKey;
  }

  @SuppressWarnings("javadoc")
  protected abstract PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier);

  @SuppressWarnings("javadoc")
  public abstract int getKeyType();

  @SuppressWarnings("javadoc")
  public abstract int getMechanism();

  /**
   * A random entropy data.
   * 
   * @return Randome entropy data.
   */
  public byte[] getEntropy() {
    return this.entropy;
  }

  /**
   * A random entropy data.
   * 
   * @param entropy
   *          Randome entropy data.
   */
  public void setEntropy(byte[] entropy) {
    // The array is copied, so later changes by the caller don't alter the seed. A null argument
    // throws NullPointerException.
    this.entropy = entropy.clone();
  }
}
