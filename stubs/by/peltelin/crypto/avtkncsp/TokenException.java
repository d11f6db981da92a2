// Stand-in for the AvToken/AvPass CSP wrapper (AvTknCSPWrapper): its error.
package by.peltelin.crypto.avtkncsp;

/**
 * A failure of the AvToken/AvPass library or device.
 */
public class TokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenException(String message) {
        super(message);
    }
}
