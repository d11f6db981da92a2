/*
 * Generates BDH key pairs on a PKCS#11 token, building on KeyPairGeneratorAbstr. The initialize
 * overloads decide which path is taken: a plain parameter spec uses the default parameter set OID,
 * while a KeyPairGenParameterBdhImpl is stored in parameterBdh. That field then shapes the public
 * key template (the OID attribute or four explicit domain values), the subject encoding, and
 * whether the public key's parameters are read back from the token object. Templates read
 * getParameter(), so they depend on initialize having run first.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.provider.KeyPairGenParameterBdhImpl;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

/** Keypair generator PelteLin-BDH algorithm. */
public class KeyPairGeneratorBdh
    extends KeyPairGeneratorAbstr {

  /** Default parameters set OID of PelteLin-BDH standard. */
  private static final ObjectIdentifier PARAM_BDH_7_2_2 = AvPKIExtensions.AvCAOidBaseParamsCsk;
  /** Generator algorithm name. */
  private static final String ALGORITHM_NAME = "Bdh";

  /**
   * Vendor key type code, returned by getKeyType and passed to the template factory for both key
   * templates.
   */
  private static final int KEY_TYPE = -1912602620;
  private static final int MECHANISM = -1912602604;

  /**
   * Set only when initialize receives a KeyPairGenParameterBdhImpl; while it is null, the default
   * parameter set OID is used.
   */
  private KeyPairGenParameterBdhImpl parameterBdh;

  @Override
  protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException {
    // Returns the fixed default set whatever spec initialize was given.
    return PARAM_BDH_7_2_2;
  }

  /**
   * Creates generator for the PelteLin-BDH algorithm.<br/>
   */
  public KeyPairGeneratorBdh() {
    super(ALGORITHM_NAME);
  }

  @Override
  public int getKeyType() {
    return KEY_TYPE;
  }

  @Override
  public int getMechanism() {
    return MECHANISM;
  }

  @Override
  protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
    return new PrivateKeyBdh(this.getVirtualSlotId(), keyIdentifier);
  }

  @Override
  protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
    PublicKeyAbstr result = new PublicKeyBdh(this.getVirtualSlotId(), paramSetOid, keyValue, keyIdentifier);
    // The key built from parameters read back from the token sets the same flag, so both
    // construction paths give keys configured alike.
    result.setRoundedBitsize(true);
    return result;
  }

  @Override
  protected TemplateBuilder createPublicKeyAttr() {
    TemplateBuilder tb = buildPublicKeyTemplate(getKeyType());
    // Parameter attributes are appended after the factory attributes.
    return tb.append(getParamCkAttrs4PublicKey());
  }

  /**
   * Build template from factory for BDH key pair generation. <br/>
   * 
   * @param keyType
   *          Key type from CKK_* definition.
   * @return The built template.
   */
  protected TemplateBuilder buildPublicKeyTemplate(int keyType) {
    TemplateBuilder tb = new TemplateBuilder();
    ((PeltelinProvider)getProvider()).getTemplateFactory()
        .getAttributes(TemplateFactory.Operation.GENERATE, CKO_PUBLIC_KEY, keyType, tb);

    // Appended after the factory attributes, so every generated public key template carries
    // attribute 266 set to true.
    tb.append(266L, true);
    return tb;
  }

  @Override
  public void initialize(AlgorithmParameterSpec parameter) throws InvalidAlgorithmParameterException {
    if (parameter instanceof KeyPairGenParameterBdhImpl) {
      KeyPairGenParameterBdhImpl bdhParameter = (KeyPairGenParameterBdhImpl)parameter;
      // The base class gets a default-OID parameter that carries only the subject name; the
      // explicit values are kept separately for the templates. If super throws, parameterBdh keeps
      // its previous value.
      super.initialize(new KeyPairGenParameterImpl(PARAM_BDH_7_2_2, bdhParameter.getKeySubjectName()));
      this.parameterBdh = bdhParameter;
    }
    else {
      super.initialize(parameter);
    }
  }

  @Override
  // keysize and random are ignored; the default parameters set is used.
  public void initialize(int keysize, SecureRandom random) {
    try {
      // A call such as initialize(512, null) ends here with the default OID and PARAM_TEMP_DN as
      // the subject. Any failure, from parsing the name or from initialize, is rethrown as
      // InvalidParameterException carrying only the message.
      this.initialize(new KeyPairGenParameterImpl(PARAM_BDH_7_2_2, new X500Name(PARAM_TEMP_DN)));
    }
    catch (Exception e) {
      throw new InvalidParameterException(e.getMessage());
    }
  }

  @Override
  protected TemplateBuilder createPrivateKeyAttr() {
    TemplateBuilder tb = buildPrivateKeyTemplate(getKeyType());
    return tb.append(getParamCkAttrs4PrivateKey());
  }

  /**
   * Build template from factory for BDH key pair generation. <br/>
   * 
   * @param keyType
   *          Key type from CKK_* definition.
   * @return The built template.
   */
  protected TemplateBuilder buildPrivateKeyTemplate(int keyType) {
    TemplateBuilder tb = new TemplateBuilder();
    ((PeltelinProvider)getProvider()).getTemplateFactory()
        .getAttributes(TemplateFactory.Operation.GENERATE, CKO_PRIVATE_KEY, keyType, tb);
    return tb;
  }

  /**
   * Return disassembly parameter set by parameters separately, for updated PKCS#11 template.
   * 
   * @return New template builder.
   */
  private TemplateBuilder getParamCkAttrs4PublicKey() {
    if (this.parameterBdh == null) {
      // Parameters set OID
      return TemplateBuilder.build(-1912602606L, getParameter().getParamSetOid().toString());
    }
    TemplateBuilder tb = new TemplateBuilder();
    // These four attribute codes match the ones createPublicKey reads back when the OID is null.
    tb.append(-1912602605L, parameterBdh.getParamL());
    tb.append(-1912602604L, parameterBdh.getParamR());
    tb.append(-1912602603L, parameterBdh.getParamP());
    tb.append(-1912602602L, parameterBdh.getParamG());
    tb.append(CKA_SUBJECT, getSubjectEnc());
    return tb;
  }

  private TemplateBuilder getParamCkAttrs4PrivateKey() {
    // May carry a null value when the explicit parameters have no subject name.
    return TemplateBuilder.build(CKA_SUBJECT, getSubjectEnc());
  }

  @Override
  public PublicKeyAbstr createPublicKey(KeyPairHandle kpHandle, ObjectIdentifier paramSetOid, byte[] keyIdentifier)
      throws PKCS11Exception {
    // A null OID tells the overload below to read the domain parameters from the generated token
    // object instead of using a parameter set.
    return createPublicKey(kpHandle, parameterBdh != null ? null : paramSetOid, keyIdentifier,
        getParameter().getKeySubjectName());
  }

  protected PublicKeyAbstr createPublicKey(KeyPairHandle kpHandle, ObjectIdentifier paramSetOid,
      byte[] keyIdentifier, X500Name keySubjectName) throws PKCS11Exception {
    // Read before branching because both branches need the raw public value.
    byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(),
        kpHandle.getPublicKey(), CKA_VALUE);
    PublicKeyAbstr pubKey;
    if (paramSetOid == null) {
      // Read params separately.
      KeyParamsListBdh params = new KeyParamsListBdh();
      // L and R are read as ints and P and G as byte blobs, mirroring how
      // getParamCkAttrs4PublicKey wrote them.
      int paramL = Pkcs11Tool.getAttributeValueInt(getCryptoki(), getSession(),
          kpHandle.getPublicKey(), -1912602605L);
      int paramR = Pkcs11Tool.getAttributeValueInt(getCryptoki(), getSession(),
          kpHandle.getPublicKey(), -1912602604L);
      byte[] paramP = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(),
          kpHandle.getPublicKey(), -1912602603L);
      byte[] paramG = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(), getSession(),
          kpHandle.getPublicKey(), -1912602602L);
      params = new KeyParamsListBdh();
      params.setPrmL(paramL);
      params.setPrmR(paramR);
      params.setPrmP(paramP);
      params.setPrmG(paramG);
      PublicKeyBdh result = new PublicKeyBdh(this.getVirtualSlotId(), params, keyValue, keyIdentifier);
      result.setRoundedBitsize(true);
      pubKey = result;
    }
    else {
      pubKey = createPublicKey(keyValue, paramSetOid, keyIdentifier);
    }
    return pubKey;
  }

  @Override
  protected byte[] getSubjectEnc() {
    // With explicit parameters, the subject comes only from that object; a null subject gives null
    // rather than the base class value.
    if (parameterBdh != null) {
      X500Name subject = parameterBdh.getKeySubjectName();
      if (subject != null) {
        try {
          return subject.getEncoded();
        }
        catch (IOException e) {
          // The IOException is wrapped in an unchecked exception with its cause kept, because this
          // override declares no checked exceptions.
          ProviderException e1 = new ProviderException(e.getMessage());
          e1.initCause(e);
          throw e1;
        }
      }
      else {
        return null;
      }
    }
    return super.getSubjectEnc();
  }
}
