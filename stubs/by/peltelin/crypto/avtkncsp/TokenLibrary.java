// Stand-in for the AvToken/AvPass CSP wrapper (AvTknCSPWrapper): the library finds no device here.
package by.peltelin.crypto.avtkncsp;

/**
 * The AvToken/AvPass library: initialisation and the attached devices. No device is attached to this machine.
 */
public final class TokenLibrary {

    private TokenLibrary() {
    }

    public static void init() throws TokenException {
    }

    /** The attached devices: none. */
    public static Token[] enumerate() throws TokenException {
        return new Token[0];
    }

    /** The device holding a key container: there is none to search. */
    public static Token findToken(String alias) throws TokenException {
        throw new TokenException("No AvToken/AvPass device holds the key container " + alias);
    }
}
