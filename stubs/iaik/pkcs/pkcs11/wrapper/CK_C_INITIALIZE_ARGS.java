// Stand-in for the IAIK PKCS#11 wrapper's CK_C_INITIALIZE_ARGS structure (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 CK_C_INITIALIZE_ARGS: flags and the module's reserved argument.
 */
public class CK_C_INITIALIZE_ARGS {

  public long flags;
  public Object pReserved;
}
