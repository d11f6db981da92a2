// Stand-in for the IAIK PKCS#11 wrapper's CK_MECHANISM structure (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 CK_MECHANISM: the mechanism and its parameter structure.
 */
public class CK_MECHANISM {

  public long mechanism;
  public Object pParameter;
}
