/*
 * Decodes IssuerSerial's issuer names and serial number from a DER SEQUENCE; any issuerUID that
 * follows is left unread. Equality and hashing use the issuer and the numeric value of the serial.
 */
package by.peltelin.crypto.x509;

import java.io.IOException;
import java.util.Objects;

import sun.security.util.DerValue;
import sun.security.x509.SerialNumber;

/**
 * IssuerSerial ::= SEQUENCE { issuer GeneralNames, serial CertificateSerialNumber, issuerUID UniqueIdentifier OPTIONAL }
 */
public class IssuerSerial {

    private final GeneralNames issuer;
    private final SerialNumber serial;

    public IssuerSerial(DerValue val) throws IOException {
        if (val.tag != DerValue.tag_Sequence) {
            throw new IOException("Invalid encoding for IssuerSerial");
        }
        // The issuer must come first and the serial second; reading stops after these two values.
        issuer = new GeneralNames(val.data.getDerValue());
        serial = new SerialNumber(val.data.getDerValue());
        // issuerUID, if present, is not used
    }

    public GeneralNames getIssuer() {
        return issuer;
    }

    public SerialNumber getSerial() {
        return serial;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IssuerSerial)) {
            return false;
        }
        IssuerSerial other = (IssuerSerial) obj;
        // Compares the serials' BigInteger values, so two SerialNumber objects holding the same
        // number count as equal.
        return issuer.equals(other.issuer) && serial.getNumber().equals(other.serial.getNumber());
    }

    @Override
    public int hashCode() {
        return Objects.hash(issuer, serial.getNumber());
    }

    @Override
    public String toString() {
        // The serial is printed in hex, e.g. 255 shows as ff.
        return "IssuerSerial [issuer=" + issuer + ", serial=" + serial.getNumber().toString(16) + "]";
    }
}
