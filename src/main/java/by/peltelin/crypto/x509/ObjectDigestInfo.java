/*
 * Decodes ObjectDigestInfo from a DER SEQUENCE into the object type number, the digest algorithm
 * and the digest bits, and compares values by all three.
 */
package by.peltelin.crypto.x509;

import java.io.IOException;
import java.util.Arrays;

import sun.security.util.BitArray;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

/**
 * ObjectDigestInfo ::= SEQUENCE { digestedObjectType ENUMERATED { publicKey (0), publicKeyCert (1),
 * otherObjectTypes (2) }, otherObjectTypeID OBJECT IDENTIFIER OPTIONAL, digestAlgorithm AlgorithmIdentifier,
 * objectDigest BIT STRING }
 */
public class ObjectDigestInfo {

    private final int digestedObjectType;
    private final AlgorithmId digestAlgorithm;
    private final BitArray objectDigest;

    public ObjectDigestInfo(DerValue val) throws IOException {
        if (val.tag != DerValue.tag_Sequence) {
            throw new IOException("Invalid encoding for ObjectDigestInfo");
        }
        digestedObjectType = val.data.getEnumerated();
        DerValue next = val.data.getDerValue();
        // The optional otherObjectTypeID is recognised by its OBJECT IDENTIFIER tag and skipped,
        // so the value after it is parsed as the algorithm.
        if (next.tag == DerValue.tag_ObjectId) {
            // otherObjectTypeID is not used
            next = val.data.getDerValue();
        }
        digestAlgorithm = AlgorithmId.parse(next);
        // Read as an unaligned bit string, so a digest whose length is not a multiple of eight
        // bits is kept exactly.
        objectDigest = val.data.getUnalignedBitString();
    }

    public int getDigestedObjectType() {
        return digestedObjectType;
    }

    public AlgorithmId getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public BitArray getObjectDigest() {
        return objectDigest;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ObjectDigestInfo)) {
            return false;
        }
        ObjectDigestInfo other = (ObjectDigestInfo) obj;
        return digestedObjectType == other.digestedObjectType && digestAlgorithm.equals(other.digestAlgorithm)
                && objectDigest.equals(other.objectDigest);
    }

    @Override
    public int hashCode() {
        // Equal objects share both type and digest, so leaving the algorithm out still keeps
        // hashes consistent with equals. For example, type 1 with a digest array hash h gives 1 ^
        // h.
        return digestedObjectType ^ Arrays.hashCode(objectDigest.toByteArray());
    }

    @Override
    public String toString() {
        // The digest bits are left out of the text.
        return "ObjectDigestInfo [type=" + digestedObjectType + ", algorithm=" + digestAlgorithm + "]";
    }
}
