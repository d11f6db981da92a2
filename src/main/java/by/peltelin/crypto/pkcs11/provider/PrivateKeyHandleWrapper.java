package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.PrivateKey;

/**
 * Wrapper that keeps a private key together with its token object handle.
 */
public class PrivateKeyHandleWrapper implements HandleWrapper {
  
  /**
   * handle of the object on the token
   */
  private long handle;
  
  /**
   * private key instance
   */
  private PrivateKey privateKey;

  /**
   * @param handle handle to be used with PKCS#11 token
   * @param privateKey associated private key
   */
  public PrivateKeyHandleWrapper(long handle, PrivateKey privateKey) {
    this.handle = handle;
    this.privateKey = privateKey;
  }

  /**
   * @return associated private key
   */
  public PrivateKey getPrivateKey() {
    return this.privateKey;
  }
  
  /**
   * @return get handle to be used with PKCS#11 token
   */
  public long getHandle() {
    return this.handle;
  }
}
