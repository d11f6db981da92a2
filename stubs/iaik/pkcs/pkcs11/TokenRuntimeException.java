// Stand-in for the IAIK PKCS#11 wrapper's iaik.pkcs.pkcs11.TokenRuntimeException (not available from a registry).
package iaik.pkcs.pkcs11;

/**
 * An unexpected failure inside the wrapper.
 */
public class TokenRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public TokenRuntimeException(String message, Exception cause) {
    super(message, cause);
  }
}
