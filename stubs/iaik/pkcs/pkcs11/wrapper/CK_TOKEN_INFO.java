// Stand-in for the IAIK PKCS#11 wrapper's CK_TOKEN_INFO structure (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 CK_TOKEN_INFO (the fields the callers read).
 */
public class CK_TOKEN_INFO {

  public char[] label;
  public char[] manufacturerID;
  public char[] model;
  public char[] serialNumber;
  public long flags;
  public long ulMaxRwSessionCount;

  public String toString() {
    return "label: " + new String(label) + Constants.NEWLINE
        + "manufacturerID: " + new String(manufacturerID) + Constants.NEWLINE
        + "model: " + new String(model) + Constants.NEWLINE
        + "serialNumber: " + new String(serialNumber) + Constants.NEWLINE
        + "flags: 0x" + Long.toHexString(flags) + Constants.NEWLINE
        + "ulMaxRwSessionCount: " + ulMaxRwSessionCount;
  }
}
