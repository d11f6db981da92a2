package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.ProviderException;

/**
 * The AvMemoryTokenProvider.
 */
public class AvMemoryTokenProvider extends PeltelinProvider {
  /** Use serialVersionUID for interoperability. */
  private static final long serialVersionUID = 6622071161327975088L;

  /** The provider name. */
  public static final String NAME = "AvMemoryToken";
  
  /** The provider info. */
  static final String INFO = "PELTELIN Security Provider with AvMemoryToken support";
  
  /** The provider instance. */
  private static AvMemoryTokenProvider instance;
  
  private static long virtualSlotId = 0;
  
  /**
   * The ctor.
   * 
   * @throws ProviderException when a provider exception occurs
   */
  public AvMemoryTokenProvider() throws ProviderException {
    super(NAME, 1.2, INFO);
    if (instance == null) {
      instance = this;
    }
    setTemplateFactory(new DefaultTemplateFactory());
  }
  
  static long getVirtualSlotId() {
    return virtualSlotId;
  }
  
  /**
   * {@inheritDoc}
   */
  protected void load(final NativeLibraryLoader libraryLoader)
      throws IOException, PKCS11Exception {
    super.load(libraryLoader);
    String pkcs11Lib = libraryLoader.loadLibrary("avcryptokimt");
    
    AvMemoryTokenKeyStoreConfig config = AvMemoryTokenKeyStoreConfig.getDefault();
    
    Pkcs11VirtualToken virtualToken = createToken(pkcs11Lib, 1, config.toInitParameter());
    virtualToken.setPublicKeyFactory(new DefaultPublicKeyFactory(virtualToken.getVirtualSlotId()));
        
    setVirtualToken(virtualToken);
    virtualSlotId = getVirtualToken().getVirtualSlotId();
  }

  /**
   * {@inheritDoc}
   */
  protected void install() {
    super.install();
    
    // install a secure random
    put("SecureRandom.BelPrd", "by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProvider$SecureRandom");
    
    // keystore
    put("KeyStore.AvMemoryToken", "by.peltelin.crypto.pkcs11.provider.AvMemoryTokenKeyStore");
    
    put("KeyGenerator.GOST_28147_89", "by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProvider$KeyGenerator");
    put("KeyFactory.Bdh", "by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProvider$KeyFactory");
    put("SecretKeyFactory.GOST_28147_89", "by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProvider$SecretKeyFactory");
    
    put("KeyAgreement.Bdh/Oneway", "by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProvider$KeyAgreementOneWay");
    put("KeyAgreement.Bdh/NoAuth", "by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProvider$KeyAgreementNoAuth");
  }

  /**
   * The implementation of SecureRandom class that uses an instance of AvMemoryTokenProvider.
   */
  public static class SecureRandom extends SecureRandomBelPrd {
    /** Use serialVersionUID for interoperability. */
    private static final long serialVersionUID = -3234383729178144004L;

    /**
     * {@inheritDoc}
     */
    public PeltelinProvider getProvider() {
      return instance;
    }
  }

  /**
   * The KeyGenerator implementation that uses an instance of AvMemoryTokenProvider.
   */
  public static class KeyGenerator extends KeyGeneratorGOST_28147_89 {
    /**
     * {@inheritDoc}
     */
    public PeltelinProvider getProvider() {
      return instance;
    }
  }

  /**
   * The KeyFactory implementation that uses an instance of AvMemoryTokenProvider.
   */
  public static class KeyFactory extends KeyFactoryBDH {
    /**
     * {@inheritDoc}
     */
    public PeltelinProvider getProvider() {
      return instance;
    }
  }
  
  /**
   * The SecretKeyFactory implementation that uses an instance of AvMemoryTokenProvider.
   */
  public static class SecretKeyFactory extends SecretKeyFactoryGOST_28147_89 {
    /**
     * {@inheritDoc}
     */
    public PeltelinProvider getProvider() {
      return instance;
    }
  }

  /**
   * The KeyAgreementOneWay implementation that uses an instance of AvMemoryTokenProvider.
   */
  public static class KeyAgreementOneWay extends KeyAgreementBDHOneWay {
    /**
     * {@inheritDoc}
     */
    public PeltelinProvider getProvider() {
      return instance;
    }
  }
  
  /**
   * The KeyAgreementNoAuth implementation that uses an instance of AvMemoryTokenProvider.
   */
  public static class KeyAgreementNoAuth extends KeyAgreementBDHNoAuth {
    /**
     * {@inheritDoc}
     */
    public PeltelinProvider getProvider() {
      return instance;
    }
  }
}
