package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

public class ProviderFactory {

  private static final String AVHSM_PROVIDER_CLASS =
    "by.peltelin.crypto.pkcs11.provider.avhsm.AvHSMProvider";

  private static final String AVBIGN_PROVIDER_CLASS =
    "by.peltelin.crypto.pkcs11.provider.avbign.AvBignProvider";

  private static final String AVFT_PROVIDER_CLASS =
    "by.peltelin.crypto.pkcs11.provider.avfiletoken.AvFileTokenProvider";

  private static final String AVMT_PROVIDER_CLASS =
    "by.peltelin.crypto.pkcs11.provider.AvMemoryTokenProvider";

  private static final String AVTOKEN_PROVIDER_CLASS =
    "by.peltelin.crypto.pkcs11.provider.avtoken.AvTokenProvider";
  
  private static final String AVUA_PROVIDER_CLASS =
      "by.peltelin.crypto.pkcs11.provider.avua.AvUAProvider";
  
  private static final String AVUNIVERSAL_PROVIDER_CLASS =
      "by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider";

  /**
   * Add AvToken provider.
   * 
   * @return Returns AvToken provider.
   * @throws ProviderException on error
   */
  public static PeltelinProvider addAvTokenProvider() throws ProviderException {
    return addProvider("AvToken",
        AVTOKEN_PROVIDER_CLASS, null);
  }

  /**
   * Add AvMemoryToken provider.
   * 
   * @return Returns AvMemoryToken provider.
   * @throws ProviderException on error
   * @deprecated Should be used only for debugging purpose.
   */
  @Deprecated
  public static PeltelinProvider addAvMemoryTokenProvider()
      throws ProviderException {
    return addProvider("AvMemoryToken",
        AVMT_PROVIDER_CLASS, null);
  }

  /**
   * Add AvFileToken provider.
   * 
   * @param providerConfig name of provider's configuration file
   * @return Returns AvFileToken provider.
   * @throws ProviderException on error
   * @deprecated Should be used only for debugging purpose.
   */
  @Deprecated
  public static PeltelinProvider addAvFileTokenProvider(final String providerConfig)
      throws ProviderException {
    if (providerConfig == null) {
      throw new IllegalArgumentException("providerConfig should not be null");
    }
    return addProvider("AvFileToken",
        AVFT_PROVIDER_CLASS, providerConfig);
  }

  /**
   * Add AvBign provider.
   * 
   * @param providerConfig name of provider's configuration file
   * @return Returns AvBign provider.
   * @throws ProviderException on error
   */
  public static PeltelinProvider addAvBignProvider(final String providerConfig)
      throws ProviderException {
    if (providerConfig == null) {
      throw new IllegalArgumentException("providerConfig should not be null");
    }

    return addProvider("AvBign",
        AVBIGN_PROVIDER_CLASS, providerConfig);
  }
  
  /**
   * Add AvBign provider.
   * 
   * @return Returns AvBign provider.
   * @throws ProviderException on error
   */
  public static PeltelinProvider addAvBignProvider()
      throws ProviderException {
    return addProvider("AvBign",
        AVBIGN_PROVIDER_CLASS, null);
  }

  /**
   * Add AvHSM provider.
   *
   * @param providerConfig name of provider's configuration file
   * @return Returns AvHSM provider.
   * @throws ProviderException on error
   */
  public static PeltelinProvider addAvHSMProvider(final String providerConfig)
      throws ProviderException {
    if (providerConfig == null) {
      throw new IllegalArgumentException("providerConfig should not be null");
    }
    return addProvider("AvHSM",
        AVHSM_PROVIDER_CLASS, providerConfig);
  }
  
  /**
   * Add AvUA provider.
   *
   * @param providerConfig name of provider's configuration file
   * @return Returns AvUA provider.
   * @throws ProviderException on error
   */
  public static PeltelinProvider addAvUAProvider(final String providerConfig)
      throws ProviderException {
    if (providerConfig == null) {
      throw new IllegalArgumentException("providerConfig should not be null");
    }
    return addProvider("AvUA",
        AVUA_PROVIDER_CLASS, providerConfig);
  }

  /**
   * Add AvUA provider.
   *
   * @return Returns AvUA provider.
   * @throws ProviderException on error
   */
  public static PeltelinProvider addAvUAProvider()
      throws ProviderException {
    return addProvider("AvUA",
        AVUA_PROVIDER_CLASS, null);
  }
  
  /**
   * Add AvUniversal provider.
   * 
   * @return Returns AvUniversal provider.
   * @throws ProviderException on error
   */
  public static PeltelinProvider addAvUniversalProvider()
      throws ProviderException {
    return addProvider("AvUniversal",
        AVUNIVERSAL_PROVIDER_CLASS, null);
  }

  /**
   * Enumerates PKCS#11 tokens of the installed AvToken, AvBign and AvHSM
   * providers.
   * 
   * @return array of tokens found.
   */
  public Enumerator.Token[] enumerateTokens() throws IOException {
    final List<Enumerator.Token> result = new ArrayList<>();
    boolean isAvTokenChecked = false;
    boolean isAvBignChecked = false;
    boolean isAvHSMChecked = false;
    for (Provider prov : Security.getProviders()) {
      if (prov.getClass().getName().equals(
          AVTOKEN_PROVIDER_CLASS) && !isAvTokenChecked) {

        try {
          final Enumerator enumerator =
              Enumerator.getInstance("AvToken", prov);
          result.addAll(enumerator.enumerate());
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        }
        isAvTokenChecked = true;

      } else if (prov.getClass().getName().equals(
          AVBIGN_PROVIDER_CLASS) && !isAvBignChecked) {

        try {
          final Enumerator enumerator =
              Enumerator.getInstance("AvBign", prov);
          result.addAll(enumerator.enumerate());
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        }
        isAvBignChecked = true;

      } else if (prov.getClass().getName().equals(
          AVHSM_PROVIDER_CLASS) && !isAvHSMChecked) {

        try {
          final Enumerator enumerator =
              Enumerator.getInstance("AvHSM", prov);
          result.addAll(enumerator.enumerate());
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        }
        isAvHSMChecked = true;
      }
    }
    return result.toArray(new Enumerator.Token[0]);
  }

  /**
   * Add security provider.
   * 
   * @param name provider's name
   * @param className provider's class name
   * @param providerConfig name of provider's configuration file
   * @return Returns provider.
   * @throws ProviderException on error
   */
  private static PeltelinProvider addProvider(final String name, 
      final String className, final String providerConfig)
      throws ProviderException {
    Provider provider = Security.getProvider(
        getProviderName(name, providerConfig));

    if (provider == null) {
      try {
        final Class<?> clazz = Class.forName(className);
        final Constructor<?> constructor = getProviderConstructor(clazz,
            providerConfig);
        provider = newProvider(constructor, providerConfig);
        Security.addProvider(provider);
      } catch (Exception e) {
        final ProviderException pe = new ProviderException(e.getMessage());
        pe.initCause(e);
        throw pe;
      }
    }

    return ((PeltelinProvider) provider);
  }

  /**
   * Create new provider's instance
   * 
   * @param constructor provider's constructor instance
   * @param providerConfig provider configuration
   * @return provider instance
   */
  private static Provider newProvider(Constructor<?> constructor, 
      String providerConfig)
      throws InstantiationException, IllegalAccessException,
      InvocationTargetException {
    
    return (Provider) constructor.newInstance(providerConfig == null 
            ? new Object[0] : new Object[] { providerConfig });
  }

  /**
   * Get constructor for a provider instance
   * 
   * @param clazz class
   * @param providerConfig provider configuration
   * @return constructor for a provider instance
   */
  private static Constructor<?> getProviderConstructor(
      Class<?> clazz, String providerConfig)
      throws NoSuchMethodException {
    
    return clazz.getConstructor(providerConfig == null 
        ? new Class[0] : new Class[] { String.class });
  }

  /**
   * integrate provider name and 
   * provider configuration file name to form provider's name
   * 
   * @param name name
   * @param providerConfig providerConfig file name
   * @return provider's name
   */
  private static String getProviderName(
      String name, final String providerConfig) {
    return providerConfig == null ? name : name + "-" + providerConfig;
  }
}
