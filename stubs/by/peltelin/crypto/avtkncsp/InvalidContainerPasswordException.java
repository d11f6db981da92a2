// Stand-in for the AvToken/AvPass CSP wrapper (AvTknCSPWrapper): a key container refused its password.
package by.peltelin.crypto.avtkncsp;

/**
 * The password of a key container was wrong.
 */
public class InvalidContainerPasswordException extends TokenException {

    private static final long serialVersionUID = 1L;

    public InvalidContainerPasswordException(String message) {
        super(message);
    }
}
