package by.peltelin.crypto.pkcs11.provider;

import java.lang.reflect.Constructor;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.text.MessageFormat;
import java.util.HashMap;

import sun.security.util.ObjectIdentifier;

/**
 * The base public key factory.
 */
public abstract class AbstractPublicKeyFactory implements PublicKeyFactory {
  /** The algorithm oid to public key class map. */
  private final HashMap<ObjectIdentifier, String> map = new HashMap<ObjectIdentifier, String>();
  
  /** The virtual slot identifier. */
  private final long virtualSlotId;

  /**
   * The ctor.
   * 
   * @param virtualSlotId the virtual slot identifier
   */
  public AbstractPublicKeyFactory(final long virtualSlotId) {
    this.virtualSlotId = virtualSlotId;
  }

  /**
   * Registers a public key class mapped to the algorithm oid.
   * 
   * @param oid the public key algorithm object identifier
   * @param className the public key class to create for the algorithm OID
   */
  protected void register(final ObjectIdentifier oid, final String className) {
    map.put(oid, className);
  }
  
  /**
   * {@inheritDoc}
   */
  public PublicKeyAbstr create(final ObjectIdentifier keyAlgOid) throws NoSuchAlgorithmException {
    if (Util.isDebug()) {
      Util.log(getClass().getName() + " for oid: " + keyAlgOid + ", virtualSlotId: " + virtualSlotId);
    }
    
    if (keyAlgOid == null) {
      throw new ProviderException("Key pair algorithm OID is null.");
    }
    
    if (!map.containsKey(keyAlgOid)) {
      throw new NoSuchAlgorithmException(MessageFormat.format("Unknown key pair algorithm OID {0}.", keyAlgOid.toString()));
    }

    String className = map.get(keyAlgOid);

    try {
      if (Util.isDebug()) {
        Util.log("resolving public key class: " + className);
      }
            
      Class<?> clazz = Class.forName(className);
      if (!PublicKeyAbstr.class.isAssignableFrom(clazz)) {
        throw new NoSuchAlgorithmException("public key class " + className + " should inherit " + PublicKeyAbstr.class.getName());
      }

      Constructor<?> constructor = null;
      Object[] args = new Object[] {};
      
      // instantiate a key with virtual slot id in a constructor if possible
      try {
        if (Util.isDebug()) {
          Util.log("looking for VSI constructor");
        }
        
        constructor = clazz.getDeclaredConstructor(Long.TYPE);
        args = new Object[] { new Long(virtualSlotId) };
      } catch (NoSuchMethodException e) {
        if (Util.isDebug()) {
          Util.log("VSI constructor not available, cause: ");
          e.printStackTrace();
        }
        
        constructor = clazz.getDeclaredConstructor();
      }
      
      if (!constructor.isAccessible()) {
        constructor.setAccessible(true);
      }
      
      if (Util.isDebug()) {
        Util.log(getClass().getName() + " creating public key instance: " + className);
      }
      
      Object instance = constructor.newInstance(args);
      return (PublicKeyAbstr) instance;
    } catch (ClassNotFoundException e) {
      NoSuchAlgorithmException nsae = new NoSuchAlgorithmException("public key class " + className + " not found");
      nsae.initCause(e);
      throw nsae;
    } catch (Exception e) {
      NoSuchAlgorithmException nsae = new NoSuchAlgorithmException("cannot create public key instance " + className);
      nsae.initCause(e);
      throw nsae;
    }
  }
}
