// Stand-in for the IAIK PKCS#11 wrapper's iaik.pkcs.pkcs11.TokenException (not available from a registry).
package iaik.pkcs.pkcs11;

/**
 * A failure reported by a token.
 */
public class TokenException extends Exception {

  private static final long serialVersionUID = 1L;

  public TokenException(String message) {
    super(message);
  }
}
