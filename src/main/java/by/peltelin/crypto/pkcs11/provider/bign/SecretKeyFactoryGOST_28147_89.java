/*
 * Converts GOST 28147-89 key specifications into provider secret keys and back, using a PKCS#11
 * token reached through one shared Pkcs11Common helper. engineGenerateSecret does one of two
 * things: it wraps an existing token object named by a Pkcs11KeySpec, or it creates a new
 * secret-key object from raw bytes, gives it a generated CKA_ID and returns a key that refers to
 * it. engineGetKeySpec works in the other direction: it reports the slot and id, or reads
 * CKA_VALUE back from the token. Both entry points call initVirtualSlot before using a session,
 * and their token work runs through LoginController.doReleasableAction with pkcs11Common.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.PeltelinProvider;
import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;
import by.peltelin.crypto.pkcs11.provider.LoginController;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Pkcs11ParametersFactory;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Session;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;
import by.peltelin.crypto.pkcs11.provider.Pkcs11VirtualToken;
import by.peltelin.crypto.pkcs11.provider.ProviderDependent;
import by.peltelin.crypto.pkcs11.provider.SecretKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.TemplateBuilder;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.Pkcs11KeySpec;
import by.peltelin.crypto.provider.SecretKeyGostSpec;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public abstract class SecretKeyFactoryGOST_28147_89 extends SecretKeyFactorySpi
    implements
      ProviderDependent,
      BignExtensions,
      PKCS11Constants
{

  /**
   * Holds the cryptoki handle, session and virtual slot that every token call here uses. The
   * accessors below only delegate to it, and the anonymous actions share it too.
   */
  private Pkcs11Common pkcs11Common = new Pkcs11Common(true);

  PKCS11 getCryptoki()
  {
    return pkcs11Common.getCryptoki();
  }

  Pkcs11Session getSession()
  {
    return pkcs11Common.getSession();
  }

  Pkcs11VirtualToken getVirtualToken()
  {
    return pkcs11Common.getVirtualToken();
  }

  long getVirtualSlotId()
  {
    return pkcs11Common.getVirtualSlotId();
  }

  /**
   * initVirtualSlot reads this value and treats zero as a slot not yet chosen.
   */
  long getTheVirtualSlotId()
  {
    return pkcs11Common.getTheVirtualSlotId();
  }

  void setVirtualSlotId(long virtualSlotId)
  {
    pkcs11Common.setVirtualSlotId(virtualSlotId);
  }

  void release()
  {
    pkcs11Common.release();
  }

  @Override
  protected SecretKey engineGenerateSecret(KeySpec keyspec) throws InvalidKeySpecException
  {

    if (Util.isDebug()) Util.log(getClass().getName()
        + ".engineGenerateSecret(" + keyspec +")");

    // The slot must be chosen before anything touches the token.
    initVirtualSlot();

    SecretKey result = null;

    if(keyspec instanceof Pkcs11KeySpec)
    {
      Pkcs11KeySpec skSpec = (Pkcs11KeySpec)keyspec;

      // No token access happens here: the key only names the slot and id held in the spec.
      result = new SecretKeyGOST_28147_89(skSpec.getVirtualSlotId(), skSpec.getId());
    }
    else if(keyspec instanceof SecretKeyGostSpec)
    {
      final SecretKeyGostSpec skSpec = (SecretKeyGostSpec)keyspec;

      // doAction may only throw PKCS11Exception, so a spec error is stored on the action and
      // rethrown once the call returns, leaving the result null.
      LoginController.LoginExceptionAction action = new LoginController.LoginExceptionAction(){

        @Override
        public Object doAction() throws PKCS11Exception
        {
          try {
            return createSecretKey(skSpec);
          }
          catch (InvalidKeySpecException e) {
            setException(e);
          }

          return null;
        }
      };

      result = (SecretKey)LoginController.doReleasableAction(pkcs11Common, action);

      if(action.getException() != null)
          throw (InvalidKeySpecException)action.getException();
    }
    else
    {
      throw new InvalidKeySpecException("Unsupported key specification.");
    }

    return result;
  }

  private SecretKey createSecretKey(SecretKeyGostSpec skSpec)
    throws InvalidKeySpecException, PKCS11Exception
  {
    SecretKeyGOST_28147_89 result = null;

    TemplateBuilder secretKeyTpl = getCkTemplate(skSpec);

    if (Util.isDebug())  Util.log("creating secret key");

    // The object is created without CKA_ID; the id is derived from the new handle and written in a
    // second step.
    long secretKeyHandle = Pkcs11Tool.createObject(getCryptoki(), getSession(), secretKeyTpl.toCkAttributeArray());

    if (Util.isDebug())  Util.log("created secret key handle: " + secretKeyHandle);

    // Generating the id, writing CKA_ID and building the key all happen under one shared lock, so
    // callers holding that lock cannot interleave these steps.
    synchronized(Pkcs11Tool.SECRET_KEY_ID_GENERATOR_LOCK)
    {
      byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), secretKeyHandle);

      if (Util.isDebug())  Util.log("created secret key id: " + ByteArrayUtil.toHexString(id));

      Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secretKeyHandle, CKA_ID, id);

      result =  createSecretKey(secretKeyHandle, id);
    }

    return result;
  }

  private SecretKeyGOST_28147_89 createSecretKey(long secretKeyHandle, byte[] id)
  {
    // With caching on, the returned key also keeps the handle just created; otherwise it holds
    // only the slot and id.
    if (getVirtualToken().isCachingEnabled())
    {
      return new SecretKeyGOST_28147_89Memory(getVirtualSlotId(), secretKeyHandle, id);
    }
    else
    {
      return new SecretKeyGOST_28147_89(getVirtualSlotId(), id);
    }
  }

  private TemplateBuilder getCkTemplate(SecretKeyGostSpec skSpec) throws InvalidKeySpecException
  {

    // Only raw 32-byte values are accepted. A null value or any other length, such as 16 bytes,
    // fails before a template is built.
    if ((skSpec.getValue() == null) || (skSpec.getValue().length != 32))
      throw new InvalidKeySpecException("GOST_28147_89 key value length must be 32 bytes.");

    // The spec's persistence flag sets both CKA_PRIVATE and CKA_TOKEN.
    TemplateBuilder tb = buildCkTemplate(skSpec.isTokenPersistent(), skSpec.isTokenPersistent(), skSpec.getValue());

    try
    {
      // Parameter attributes from the spec's parameter spec are appended after the base template.
      // An invalid parameter spec is rethrown as InvalidKeySpecException, with the original
      // exception as its cause.
      tb.append(Pkcs11ParametersFactory.createKeyGenParameterCkTemplate(skSpec.getParameterSpec()));
    }
    catch (InvalidAlgorithmParameterException e)
    {
      InvalidKeySpecException e1 = new InvalidKeySpecException(e.getMessage());
      e1.initCause(e);
      throw e1;
    }

    return tb;
  }

  private TemplateBuilder buildCkTemplate(boolean isPrivate, boolean isToken, byte[] value)
  {
    TemplateBuilder tb = new TemplateBuilder();

    tb.append(CKA_CLASS, CKO_SECRET_KEY);
    // vendor-specific GOST 28147-89 key type
    tb.append(CKA_KEY_TYPE, -1911554046);
    tb.append(CKA_TOKEN, isToken);
    tb.append(CKA_PRIVATE, isPrivate);
    tb.append(CKA_DECRYPT, true);
    tb.append(CKA_ENCRYPT, true);
    tb.append(CKA_WRAP, true);
    tb.append(CKA_UNWRAP, true);
    // The key is extractable and not sensitive, which PKCS#11 requires for getSecretKeySpec to
    // read CKA_VALUE back later.
    tb.append(CKA_EXTRACTABLE, true);
    tb.append(CKA_SENSITIVE, false);

    tb.append(CKA_SIGN, true);
    tb.append(CKA_VERIFY, true);

    tb.append(CKA_VALUE, value);

    return tb;
  }

  @Override
  protected KeySpec engineGetKeySpec(final SecretKey secretkey, Class specClass)
    throws InvalidKeySpecException
  {
    if (Util.isDebug()) Util.log(getClass().getName()
        + ".engineGetKeySpec(" + Util.getClassName(secretkey) + ", " + specClass + ")");

    initVirtualSlot();

    KeySpec result = null;

    // Only keys of this GOST class are accepted; null or any other key type is rejected.
    if(secretkey != null && secretkey instanceof SecretKeyGOST_28147_89)
    {
      // A spec type matches only when specClass is that type or a subtype of it, so asking for
      // KeySpec itself matches neither branch and is rejected.
      if(Pkcs11KeySpec.class.isAssignableFrom(specClass))
      {
        result = new Pkcs11KeySpec(((SecretKeyGOST_28147_89)secretkey).getVirtualSlotId(),
                                   ((SecretKeyGOST_28147_89)secretkey).getId());
      }
      else if(SecretKeyGostSpec.class.isAssignableFrom(specClass))
      {

        result =
           (KeySpec)LoginController.doReleasableAction(pkcs11Common, new LoginController.Action() {

              @Override
              public Object doAction() throws PKCS11Exception
              {
                return getSecretKeySpec((SecretKeyGOST_28147_89)secretkey);
              }

            });

      }
      else
      {
        throw new InvalidKeySpecException("Unsupported key specification.");
      }

      return result;
    }
    else
    {
       throw new InvalidKeySpecException("Invalid secret key instance.");
    }
  }

  private SecretKeyGostSpec getSecretKeySpec(SecretKeyAbstr secretKey) throws PKCS11Exception
  {
    // Sets the shared slot to the one the key records, before the handle lookup and the CKA_VALUE
    // read.
    setVirtualSlotId(secretKey.getVirtualSlotId());

    long handle = getSecretKeyHandle(secretKey);

    byte[] keyValue = Pkcs11Tool.getAttributeValueBLOB(getCryptoki(),
        getSession(),
        handle,
        CKA_VALUE);

    // The returned spec carries only the raw value; its parameter spec is null.
    SecretKeyGostSpec result = new SecretKeyGostSpec(keyValue, null);

    return result;
  }

  @Override
  protected SecretKey engineTranslateKey(SecretKey secretkey)
      throws InvalidKeyException
  {
    if (Util.isDebug()) Util.log(getClass().getName()
        + ".engineTranslateKey(" + Util.getClassName(secretkey) +")");

    // No key can be translated: every call logs and then throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  private long getSecretKeyHandle(SecretKeyAbstr secretKey) throws PKCS11Exception
  {
    // Session keys already hold a live object handle, so no search is needed.
    if(secretKey instanceof Pkcs11SessionKey)
    {
      return ((Pkcs11SessionKey)secretKey).getPkcs11SessionObject().getHandle();
    }
    else if(secretKey == null)
    {
      throw new ProviderException("Secret key is null.");
    }
    else
    {
      TemplateBuilder secretKeyTpl = secretKey.getCkTemplate();

      // Other keys are looked up by their own template. Exactly one match is required; zero
      // matches or several raise ProviderException.
      long[] secretKeyHandles = Pkcs11Tool.findObjects(getCryptoki(), getSession(), secretKeyTpl.toCkAttributeArray());

      if(secretKeyHandles == null || secretKeyHandles.length == 0)
      {
        throw new ProviderException("Failed to find any secret key on token with the specified id.");
      }
      else if(secretKeyHandles.length > 1)
      {
        throw new ProviderException("Too many secret keys found on token with the specified id.");
      }

      return secretKeyHandles[0];
    }

  }

  /**
   * Each concrete subclass supplies this; initVirtualSlot uses it to choose between the soft and
   * the hardware virtual token.
   */
  public abstract PeltelinProvider getProvider();

  public void initVirtualSlot()
  {
    // Zero means no slot has been chosen, so a slot set earlier, for example by getSecretKeySpec,
    // is kept.
    if(getTheVirtualSlotId() == 0)
    {
      PeltelinProvider provider = getProvider();

      if (provider.isUsingSoftToken())
      {
        pkcs11Common.setVirtualSlotId(provider.getSoftVirtualToken().getVirtualSlotId());
      }
      else
      {
        pkcs11Common.setVirtualSlotId(provider.getVirtualToken().getVirtualSlotId());
      }
    }
  }

}
