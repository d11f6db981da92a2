package by.peltelin.crypto.x509;

import java.io.IOException;

import sun.security.util.DerValue;
import sun.security.x509.GeneralNameInterface;

/**
 * A general name (RFC 5280) as held by attribute certificates.
 */
public class GeneralName extends sun.security.x509.GeneralName {

    public GeneralName(GeneralNameInterface name) {
        super(name);
    }

    public GeneralName(DerValue encName) throws IOException {
        super(encName);
    }
}
