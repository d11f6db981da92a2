/*
 * Holds an ordered list of GeneralName, filled by decoding a DER SEQUENCE or by add, and compares
 * and hashes by that list.
 */
package by.peltelin.crypto.x509;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sun.security.util.DerValue;

/**
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 */
public class GeneralNames {

    private final List<GeneralName> names = new ArrayList<GeneralName>();

    public GeneralNames() {
    }

    /**
     * Decodes a SEQUENCE OF GeneralName (an implicitly tagged one must have its tag reset to SEQUENCE first).
     */
    public GeneralNames(DerValue derVal) throws IOException {
        if (derVal.tag != DerValue.tag_Sequence) {
            throw new IOException("Invalid encoding for GeneralNames");
        }
        // Reads until the sequence is exhausted, so an empty SEQUENCE gives an empty list. Order
        // is kept, and equality depends on it.
        while (derVal.data.available() != 0) {
            add(new GeneralName(derVal.data.getDerValue()));
        }
    }

    /**
     * Returns this so calls can chain, as Holder's ENTITY_NAME_X500NAME_EMPTY does.
     */
    public GeneralNames add(GeneralName name) {
        names.add(name);
        return this;
    }

    public List<GeneralName> names() {
        return names;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof GeneralNames) && names.equals(((GeneralNames) obj).names);
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        return names.toString();
    }
}
