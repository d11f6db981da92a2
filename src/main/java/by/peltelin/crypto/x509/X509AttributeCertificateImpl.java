/*
 * Reads an X.509 v2 attribute certificate from PEM text or raw DER and exposes its parsed fields.
 * The constructor strips any PEM armour, keeps the DER bytes and hands them to parse, which walks
 * the outer SEQUENCE and then acinfo in a fixed order. Every field is set once during
 * construction. Afterwards the getters, checkValidity and verify only read that state. Equality,
 * hashing and getEncoded all use the stored DER bytes.
 */
package by.peltelin.crypto.x509;

import by.peltelin.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.Extension;
import sun.security.x509.SerialNumber;

/**
 * An X.509 v2 attribute certificate read from its DER encoding (or PEM "ATTRIBUTE CERTIFICATE"), RFC 5755:
 * AttributeCertificate ::= SEQUENCE { acinfo AttributeCertificateInfo, signatureAlgorithm AlgorithmIdentifier,
 * signatureValue BIT STRING }.
 */
public class X509AttributeCertificateImpl implements X509AttributeCertificate {

    /**
     * DER bytes of the whole certificate: as given, or as decoded from PEM. Because equals and
     * hashCode use these bytes, the PEM and DER forms of one certificate compare equal.
     */
    private final byte[] encoded;
    /**
     * Exact DER encoding of acinfo, tag and length included. verify checks the signature over
     * these raw bytes, which is why they are kept rather than re-encoded from the parsed fields.
     */
    private byte[] infoEncoded;
    private AlgorithmId sigAlg;
    private byte[] signature;
    private Holder holder;
    private AttrCertIssuer issuer;
    private SerialNumber serialNumber;
    private Date notBefore;
    private Date notAfter;
    /**
     * Attributes keyed by the dotted OID string, in encoding order. A repeated OID keeps its first
     * position but holds the later value.
     */
    private final Map<String, DerValue> attributes = new LinkedHashMap<String, DerValue>();
    private CertificateExtensions extensions;

    public X509AttributeCertificateImpl(InputStream in) throws IOException, CertificateParsingException {
        this(in.readAllBytes());
    }

    public X509AttributeCertificateImpl(byte[] data) throws IOException, CertificateParsingException {
        // ISO-8859-1 maps each byte to exactly one char. Binary DER therefore decodes without
        // error, and string indices equal byte offsets.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int begin = text.indexOf("-----BEGIN ATTRIBUTE CERTIFICATE-----");
        if (begin >= 0) {
            // The Base64 body starts at the line end after the BEGIN marker and stops at the END
            // marker. A missing line end, or an END marker before it, is rejected. Input without a
            // BEGIN marker is taken as DER as it stands.
            int start = text.indexOf('\n', begin);
            int end = text.indexOf("-----END ATTRIBUTE CERTIFICATE-----");
            if (start < 0 || end < start) {
                throw new CertificateParsingException("Invalid PEM attribute certificate");
            }
            data = Base64.decode(text.substring(start, end));
        }
        encoded = data;
        try {
            parse(new DerValue(data));
        } catch (IOException | RuntimeException e) {
            throw new CertificateParsingException("Invalid attribute certificate: " + e.getMessage(), e);
        }
    }

    private void parse(DerValue val) throws IOException, CertificateParsingException {
        if (val.tag != DerValue.tag_Sequence) {
            throw new CertificateParsingException("Attribute certificate is not a SEQUENCE");
        }
        // Each read consumes the next element of the outer SEQUENCE, so the order acinfo,
        // signatureAlgorithm, signatureValue must stay as written.
        DerValue info = val.data.getDerValue();
        infoEncoded = info.toByteArray();
        sigAlg = AlgorithmId.parse(val.data.getDerValue());
        signature = val.data.getBitString();

        // acinfo must be a SEQUENCE whose first element is INTEGER 1, the v2 version number. Any
        // other value, for example 0, is rejected.
        if (info.tag != DerValue.tag_Sequence || info.data.getInteger() != 1) {
            throw new CertificateParsingException("Only v2 attribute certificates are supported");
        }
        holder = new Holder(info.data.getDerValue());
        issuer = new AttrCertIssuer(info.data.getDerValue());
        // The signature AlgorithmIdentifier inside acinfo is read only to step past it. verify
        // uses the outer sigAlg.
        AlgorithmId.parse(info.data.getDerValue());
        serialNumber = new SerialNumber(info.data.getDerValue());
        DerValue validity = info.data.getDerValue();
        // validity is a SEQUENCE of two GeneralizedTime values, notBefore followed by notAfter.
        notBefore = validity.data.getGeneralizedTime();
        notAfter = validity.data.getGeneralizedTime();
        DerValue attrs = info.data.getDerValue();
        while (attrs.data.available() != 0) {
            DerValue attr = attrs.data.getDerValue();
            // Each Attribute is a SEQUENCE whose first element is the type OID. The map key comes
            // from that OID, and the value is the whole Attribute.
            attributes.put(attr.toDerInputStream().getOID().toString(), attr);
        }
        // Handles the optional trailing fields. A SEQUENCE element is taken as the extensions, and
        // any other tag is read and skipped. If several SEQUENCEs appear, the last one is kept.
        while (info.data.available() != 0) {
            DerValue next = info.data.getDerValue();
            if (next.tag == DerValue.tag_Sequence) {
                extensions = new CertificateExtensions(new DerInputStream(next.toByteArray()));
            }
            // issuerUniqueID (BIT STRING) is not used
        }
    }

    public SerialNumber getSerialNumber() {
        return serialNumber;
    }

    public Holder getHolder() {
        return holder;
    }

    public AttrCertIssuer getIssuer() {
        return issuer;
    }

    public Date getNotBefore() {
        // Returns a copy, so callers cannot change the stored date.
        return new Date(notBefore.getTime());
    }

    public Date getNotAfter() {
        return new Date(notAfter.getTime());
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        // Both bounds are inclusive because before and after are strict comparisons. A date equal
        // to notAfter passes; one millisecond later throws CertificateExpiredException.
        if (date.before(notBefore)) {
            throw new CertificateNotYetValidException("NotBefore: " + notBefore);
        }
        if (date.after(notAfter)) {
            throw new CertificateExpiredException("NotAfter: " + notAfter);
        }
    }

    /**
     * Returns the whole Attribute DerValue (type and values), or null when the OID is absent.
     */
    public Object getAttibute(String oid) throws IOException {
        return attributes.get(oid);
    }

    /**
     * Linear scan for the OID. Returns null when there is no extensions field or the OID is not
     * present.
     */
    public Extension getExtension(ObjectIdentifier oid) {
        if (extensions != null) {
            for (Extension ext : extensions.getAllExtensions()) {
                if (ext.getExtensionId().equals(oid)) {
                    return ext;
                }
            }
        }
        return null;
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public void verify(PublicKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // The JCA algorithm name comes from the outer signature AlgorithmId. The check runs over
        // the raw acinfo bytes, and a mismatch throws rather than returning false.
        Signature sig = Signature.getInstance(sigAlg.getName());
        sig.initVerify(key);
        sig.update(infoEncoded);
        if (!sig.verify(signature)) {
            throw new SignatureException("Signature does not match.");
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof X509AttributeCertificate)
                && Arrays.equals(encoded, ((X509AttributeCertificate) obj).getEncoded());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }

    @Override
    public String toString() {
        // The serial number is shown in hexadecimal.
        return "X509AttributeCertificate [serial=" + serialNumber.getNumber().toString(16) + ", holder=" + holder
                + ", issuer=" + issuer + ", notBefore=" + notBefore + ", notAfter=" + notAfter + ", attributes="
                + attributes.keySet() + ", signatureAlgorithm=" + sigAlg + "]";
    }
}
