/*
 * Interface for objects that expose their PeltelinProvider and can initialise a virtual slot.
 */
package by.peltelin.crypto.pkcs11.provider;

public interface ProviderDependent {
  /**
   * 
   * @return PeltelinProvider
   */
  PeltelinProvider getProvider();

  void initVirtualSlot();
}
