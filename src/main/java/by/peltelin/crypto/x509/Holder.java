/*
 * Decodes a Holder from DER, or builds one with createV2, and compares holders by all three
 * optional fields. The constructor dispatches each element by its context tag number to
 * IssuerSerial, GeneralNames or ObjectDigestInfo. createV2 assigns the fields directly, and any of
 * them may be null.
 */
package by.peltelin.crypto.x509;

import java.io.IOException;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

import sun.security.util.DerValue;
import sun.security.x509.X500Name;

/**
 * Holder ::= SEQUENCE { baseCertificateID [0] IssuerSerial OPTIONAL, entityName [1] GeneralNames OPTIONAL,
 * objectDigestInfo [2] ObjectDigestInfo OPTIONAL } (implicit tags)
 */
public class Holder {

    /** An entity name holding one directory name with an empty X.500 name. */
    public static final GeneralNames ENTITY_NAME_X500NAME_EMPTY =
            new GeneralNames().add(new GeneralName(X500Name.asX500Name(new X500Principal(""))));

    private IssuerSerial baseCertificateId;
    private GeneralNames entityName;
    private ObjectDigestInfo objectDigestInfo;

    /**
     * Used only by createV2, which fills in the fields.
     */
    private Holder() {
    }

    public Holder(DerValue val) throws IOException {
        if (val.tag != DerValue.tag_Sequence) {
            throw new IOException("Invalid encoding for Holder");
        }
        // A field that is absent stays null, and a repeated tag overwrites the earlier value.
        while (val.data.available() != 0) {
            DerValue v = val.data.getDerValue();
            // Any element not tagged [0], [1] or [2] fails the decode.
            boolean known = v.isContextSpecific((byte) 0) || v.isContextSpecific((byte) 1)
                    || v.isContextSpecific((byte) 2);
            if (!known) {
                throw new IOException("Invalid Holder field, tag " + v.tag);
            }
            // The low five bits give the tag number. For example, a constructed [1] arrives as
            // 0xA1, and 0xA1 & 0x1f = 1 selects entityName.
            int n = v.tag & 0x1f;
            // Each field is an implicitly tagged SEQUENCE, and the nested decoders reject anything
            // not tagged SEQUENCE, so the tag is reset first.
            v.resetTag(DerValue.tag_Sequence);
            if (n == 0) {
                baseCertificateId = new IssuerSerial(v);
            } else if (n == 1) {
                entityName = new GeneralNames(v);
            } else {
                objectDigestInfo = new ObjectDigestInfo(v);
            }
        }
    }

    public static Holder createV2(IssuerSerial baseCertificateId, GeneralNames entityName,
            ObjectDigestInfo objectDigestInfo) {
        Holder holder = new Holder();
        holder.baseCertificateId = baseCertificateId;
        holder.entityName = entityName;
        holder.objectDigestInfo = objectDigestInfo;
        return holder;
    }

    public IssuerSerial getBaseCertificateId() {
        return baseCertificateId;
    }

    public GeneralNames getEntityName() {
        return entityName;
    }

    public ObjectDigestInfo getObjectDigestInfo() {
        return objectDigestInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Holder)) {
            return false;
        }
        Holder other = (Holder) obj;
        return Objects.equals(baseCertificateId, other.baseCertificateId) && Objects.equals(entityName, other.entityName)
                && Objects.equals(objectDigestInfo, other.objectDigestInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseCertificateId, entityName, objectDigestInfo);
    }

    @Override
    public String toString() {
        return "Holder [baseCertificateID=" + baseCertificateId + ", entityName=" + entityName + ", objectDigestInfo="
                + objectDigestInfo + "]";
    }
}
