// Stand-in for the IAIK PKCS#11 wrapper's CK_ATTRIBUTE structure (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 CK_ATTRIBUTE: attribute type and value.
 */
public class CK_ATTRIBUTE {

  public long type;
  public Object pValue;
}
