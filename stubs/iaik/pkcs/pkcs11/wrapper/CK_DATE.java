// Stand-in for the IAIK PKCS#11 wrapper's CK_DATE structure (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 CK_DATE: year (4 chars), month and day (2 chars each).
 */
public class CK_DATE {

  public char[] year;
  public char[] month;
  public char[] day;
}
