/*
 * Decodes the AttCertIssuer CHOICE from DER and compares issuers by all three fields. A bare
 * SEQUENCE is read as the v1Form. A [0] value is read as the v2Form, whose members are told apart
 * by tag and decoded into GeneralNames, IssuerSerial or ObjectDigestInfo. Any other tag fails with
 * IOException.
 */
package by.peltelin.crypto.x509;

import java.io.IOException;
import java.util.Objects;

import sun.security.util.DerValue;

/**
 * AttCertIssuer ::= CHOICE { v1Form GeneralNames, v2Form [0] V2Form }, V2Form ::= SEQUENCE { issuerName
 * GeneralNames OPTIONAL, baseCertificateID [0] IssuerSerial OPTIONAL, objectDigestInfo [1] ObjectDigestInfo OPTIONAL }
 */
public class AttrCertIssuer {

    private GeneralNames issuerName;
    private IssuerSerial baseCertificateId;
    private ObjectDigestInfo objectDigestInfo;

    public AttrCertIssuer(DerValue val) throws IOException {
        // The v1Form leaves baseCertificateId and objectDigestInfo null.
        if (val.tag == DerValue.tag_Sequence) {
            issuerName = new GeneralNames(val);
            return;
        }
        if (!val.isContextSpecific((byte) 0)) {
            throw new IOException("Invalid encoding for AttCertIssuer");
        }
        // The implicit [0] tag is replaced by SEQUENCE so the contents read as the V2Form
        // sequence.
        val.resetTag(DerValue.tag_Sequence);
        // Members may come in any order, and a repeated member overwrites the earlier one; an
        // empty V2Form leaves all three fields null.
        while (val.data.available() != 0) {
            DerValue v = val.data.getDerValue();
            if (v.tag == DerValue.tag_Sequence) {
                issuerName = new GeneralNames(v);
            } else if (v.isContextSpecific((byte) 0)) {
                // The [0] and [1] members are implicitly tagged sequences, so their tags are reset
                // before the nested decoders check for SEQUENCE.
                v.resetTag(DerValue.tag_Sequence);
                baseCertificateId = new IssuerSerial(v);
            } else if (v.isContextSpecific((byte) 1)) {
                v.resetTag(DerValue.tag_Sequence);
                objectDigestInfo = new ObjectDigestInfo(v);
            } else {
                throw new IOException("Invalid V2Form field, tag " + v.tag);
            }
        }
    }

    public GeneralNames getIssuerName() {
        return issuerName;
    }

    public IssuerSerial getBaseCertificateId() {
        return baseCertificateId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AttrCertIssuer)) {
            return false;
        }
        AttrCertIssuer other = (AttrCertIssuer) obj;
        return Objects.equals(issuerName, other.issuerName) && Objects.equals(baseCertificateId, other.baseCertificateId)
                && Objects.equals(objectDigestInfo, other.objectDigestInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issuerName, baseCertificateId, objectDigestInfo);
    }

    @Override
    public String toString() {
        return "AttrCertIssuer [issuerName=" + issuerName + ", baseCertificateID=" + baseCertificateId
                + ", objectDigestInfo=" + objectDigestInfo + "]";
    }
}
