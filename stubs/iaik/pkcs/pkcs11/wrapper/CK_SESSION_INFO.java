// Stand-in for the IAIK PKCS#11 wrapper's CK_SESSION_INFO structure (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 CK_SESSION_INFO.
 */
public class CK_SESSION_INFO {

  public long slotID;
  public long state;
  public long flags;
  public long ulDeviceError;
}
