// Stand-in for the AvToken/AvPass CSP wrapper (AvTknCSPWrapper): one attached device; none is attached here.
package by.peltelin.crypto.avtkncsp;

/**
 * An AvToken/AvPass device. The stand-in attaches no device, so no instance is ever handed out.
 */
public class Token {

    private final String serialNumber;

    Token(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /** Exports a container's private key under a one-time password; no container exists without a device. */
    public byte[] exportKey(String alias, String containerPassword, byte[] exportPassword) throws TokenException {
        throw new TokenException("AvToken " + serialNumber + " holds no key container " + alias);
    }
}
