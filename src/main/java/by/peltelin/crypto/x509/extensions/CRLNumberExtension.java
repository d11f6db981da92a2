package by.peltelin.crypto.x509.extensions;

import java.io.IOException;
import java.math.BigInteger;

import sun.security.util.ObjectIdentifier;

/**
 * A CRL number extension under its standard OID (2.5.29.20) or another one that carries the same INTEGER
 * (e.g. the NMC variant, 2.5.29.12).
 */
public class CRLNumberExtension extends sun.security.x509.CRLNumberExtension {

    public CRLNumberExtension(ObjectIdentifier id, Boolean critical, Object value) throws IOException {
        super(id, critical, value, NAME, "CRL Number");
    }

    public BigInteger getNumber() throws IOException {
        return get(NUMBER);
    }
}
