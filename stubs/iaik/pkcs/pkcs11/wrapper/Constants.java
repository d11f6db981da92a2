// Stand-in for the IAIK PKCS#11 wrapper's iaik.pkcs.pkcs11.wrapper.Constants (not available from a registry).
package iaik.pkcs.pkcs11.wrapper;

/**
 * Constants of the wrapper's string forms.
 */
public class Constants {

  public static final String NEWLINE = System.getProperty("line.separator");
}
