/*
 * Builds in memory a small PKI signed with 256-bit EC keys and SHA256withECDSA, and writes it into
 * a folder layout that the store tests read. The instance is created once and shared through
 * get(). All validity dates are offsets from now, and the constructor's order matters: the three
 * certificates come first because the ACs' holder fields use the holder's serial, public key and
 * encoding. The AA's CRL lists serial 104, which is the serial given to revokedAc. provider()
 * installs the provider that tests and stores look up by name.
 */
package by.peltelin.certstore;

import by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider;
import by.peltelin.crypto.x509.X509AttributeCertificate;
import by.peltelin.crypto.x509.X509AttributeCertificateImpl;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AttCertIssuer;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.Holder;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.ObjectDigestInfo;
import org.bouncycastle.asn1.x509.V2AttributeCertificateInfoGenerator;
import org.bouncycastle.asn1.x509.V2Form;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The test PKI shared by the tests and the example: a root CA, an attribute authority (AA) and a holder, their CRLs,
 * and attribute certificates (ACs) naming the holder in each Holder form, plus a revoked and an expired one.
 */
public final class TestPki {

    /**
     * Both values are milliseconds: HOUR is 3,600,000 and DAY is 86,400,000.
     */
    public static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    /**
     * The one attribute type that every AC carries, with the single UTF8 value "operator".
     */
    public static final ASN1ObjectIdentifier ROLE = new ASN1ObjectIdentifier("2.5.4.72");

    /**
     * Milliseconds are dropped, e.g. 12_345 becomes 12_000, so dates written into certificates,
     * which encode whole seconds, decode back to exactly these values.
     */
    public final Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
    public final X500Name caName = new X500Name("CN=Test Root CA,O=Peltelin Test,C=BY");
    public final X500Name aaName = new X500Name("CN=Test AA,O=Peltelin Test,C=BY");
    public final X500Name holderName = new X500Name("CN=Test Holder,O=Peltelin Test,C=BY");
    /**
     * Field initializers run before the constructor body, so all three key pairs exist by the time
     * the certificates are signed.
     */
    public final KeyPair caKeys = keys(), aaKeys = keys(), holderKeys = keys();
    public final X509Certificate ca, aa, holder;
    /** The CA's current CRL (number 1, empty) and the AA's (number 1, revoking {@link #revokedAc}). */
    public final X509CRL caCrl, aaCrl;
    /** Holder by baseCertificateID, by entityName, by the digest of its public key, by baseCertificateID with an
     * empty directory name as entityName; a revoked one (baseCertificateID); an expired one (digest of the cert). */
    public final X509AttributeCertificate ac, acByName, acByKeyDigest, acEmptyName, revokedAc, expiredAc;

    /**
     * The singleton, created on first use by get(); get() is synchronized, so concurrent first
     * calls build it only once.
     */
    private static TestPki pki;

    public static synchronized TestPki get() throws Exception {
        if (pki == null) {
            pki = new TestPki();
        }
        return pki;
    }

    /**
     * The provider that registers this area's JCA names, {@code AvUniversalProvider}, installed in {@code Security}
     * because the code looks up "AvDirSingle" and "PKIXAttr" without naming a provider.
     */
    public static synchronized Provider provider() {
        // The provider is looked up by name first, so repeated calls never add a second instance
        // to Security; addProvider puts it at the end of the provider list.
        Provider p = Security.getProvider(AvUniversalProvider.NAME);
        if (p == null) {
            p = new AvUniversalProvider();
            Security.addProvider(p);
        }
        return p;
    }

    private TestPki() throws Exception {
        // The CA is self-signed with serial 1 and critical basic constraints marking it as a CA;
        // the AA and holder certificates, serials 2 and 3, are signed by the CA and have no basic
        // constraints.
        ca = cert(caName, caKeys, caName, caKeys.getPublic(), 1, new BasicConstraints(true),
                KeyUsage.keyCertSign | KeyUsage.cRLSign);
        aa = cert(caName, caKeys, aaName, aaKeys.getPublic(), 2, null, KeyUsage.digitalSignature | KeyUsage.cRLSign);
        holder = cert(caName, caKeys, holderName, holderKeys.getPublic(), 3, null, KeyUsage.digitalSignature);
        // The CA's CRL has number 1 and no entries, and is valid from an hour before now to a day
        // after.
        caCrl = crl(caName, caKeys, Extension.cRLNumber, 1, new Date(now.getTime() - HOUR), new Date(now.getTime() + DAY));
        // baseCertificateID is the implicit [0] IssuerSerial naming the CA and the holder's
        // serial, 3.
        DERTaggedObject base = new DERTaggedObject(false, 0, new IssuerSerial(caName, holder.getSerialNumber()));
        // The key digest covers the encoded public key, while the certificate digest covers the
        // whole holder certificate; digestInfo marks them as types 0 and 1.
        byte[] keyDigest = MessageDigest.getInstance("SHA-256").digest(holder.getPublicKey().getEncoded());
        byte[] certDigest = MessageDigest.getInstance("SHA-256").digest(holder.getEncoded());
        // ACs get serials 100 to 105; the first five are valid from now until 30 days later.
        ac = ac(100, 0, 30 * DAY, base);
        acByName = ac(101, 0, 30 * DAY, new DERTaggedObject(false, 1, new GeneralNames(new GeneralName(holderName))));
        acByKeyDigest = ac(102, 0, 30 * DAY, digestInfo(0, keyDigest));
        // This holder carries both the same baseCertificateID and an implicit [1] entity name
        // holding an empty X500Name.
        acEmptyName = ac(103, 0, 30 * DAY, base,
                new DERTaggedObject(false, 1, new GeneralNames(new GeneralName(new X500Name("")))));
        // This holder is identical to ac's; only the serial, 104, differs, and that serial is what
        // the AA's CRL revokes.
        revokedAc = ac(104, 0, 30 * DAY, base);
        // Valid from ten days before now to one day before, so expired at now.
        expiredAc = ac(105, -10 * DAY, -DAY, digestInfo(1, certDigest));
        // The AA's CRL is built here rather than through crl(), because it needs a revoked entry.
        X509v2CRLBuilder b = new X509v2CRLBuilder(aaName, new Date(now.getTime() - HOUR));
        b.setNextUpdate(new Date(now.getTime() + DAY));
        // Serial 104 was revoked an hour before now with reason privilegeWithdrawn.
        b.addCRLEntry(BigInteger.valueOf(104), new Date(now.getTime() - HOUR), CRLReason.privilegeWithdrawn);
        b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE));
        aaCrl = new JcaX509CRLConverter().getCRL(b.build(signer(aaKeys)));
    }

    /** A CRL of the CA with the given number under the given extension OID (the standard one or the NMC variant). */
    public X509CRL crl(ASN1ObjectIdentifier numberOid, long number, Date thisUpdate, Date nextUpdate) throws Exception {
        // Uses the CA's name and keys, so callers can make CA CRLs with their own numbers and
        // dates.
        return crl(caName, caKeys, numberOid, number, thisUpdate, nextUpdate);
    }

    private static X509CRL crl(X500Name issuer, KeyPair keys, ASN1ObjectIdentifier numberOid, long number,
            Date thisUpdate, Date nextUpdate) throws Exception {
        X509v2CRLBuilder b = new X509v2CRLBuilder(issuer, thisUpdate);
        b.setNextUpdate(nextUpdate);
        // The CRL number goes in as a non-critical extension under the given OID; no entries are
        // added.
        b.addExtension(numberOid, false, new CRLNumber(BigInteger.valueOf(number)));
        return new JcaX509CRLConverter().getCRL(b.build(signer(keys)));
    }

    /**
     * Writes the store folder: anchors/ (the CA), certs/ (CA, AA, holder), crls/ (both CRLs), acs/ (the good AC in
     * DER, the AC by name in PEM, and the one by key digest). Returns the folder.
     */
    public Path writeStore(Path dir) throws Exception {
        // anchors holds only the CA, while certs repeats the CA alongside the AA and holder.
        write(dir.resolve("anchors/ca.der"), ca.getEncoded());
        write(dir.resolve("certs/ca.der"), ca.getEncoded());
        write(dir.resolve("certs/aa.der"), aa.getEncoded());
        write(dir.resolve("certs/holder.der"), holder.getEncoded());
        write(dir.resolve("crls/ca.crl"), caCrl.getEncoded());
        write(dir.resolve("crls/aa.crl"), aaCrl.getEncoded());
        write(dir.resolve("acs/ac.der"), ac.getEncoded());
        // Wraps the MIME Base64, whose lines are 76 characters joined by CRLF, between PEM armor
        // lines, encoded as ASCII.
        write(dir.resolve("acs/by-name.pem"), ("-----BEGIN ATTRIBUTE CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(acByName.getEncoded())
                + "\n-----END ATTRIBUTE CERTIFICATE-----\n").getBytes("US-ASCII"));
        write(dir.resolve("acs/by-key-digest.der"), acByKeyDigest.getEncoded());
        return dir;
    }

    public static void write(Path file, byte[] data) throws Exception {
        // Missing parent folders are created first; Files.write with no options creates the file
        // or truncates an existing one.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    private static KeyPair keys() {
        try {
            // Checked exceptions are wrapped in IllegalStateException so this method can run in
            // field initializers.
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(256);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ContentSigner signer(KeyPair keys) throws Exception {
        // A new signer is built for each call, because a ContentSigner collects the data to sign
        // in its own output stream.
        return new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate());
    }

    private X509Certificate cert(X500Name issuer, KeyPair issuerKeys, X500Name subject, PublicKey key, long serial,
            BasicConstraints bc, int keyUsage) throws Exception {
        // Valid from a day before now to 365 days after; key usage is critical, and the subject
        // key identifier is derived from the subject's key.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
                new Date(now.getTime() - DAY), new Date(now.getTime() + 365 * DAY), subject, key);
        if (bc != null) {
            b.addExtension(Extension.basicConstraints, true, bc);
        }
        b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key));
        return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerKeys)));
    }

    private static DERTaggedObject digestInfo(int type, byte[] digest) {
        // ObjectDigestInfo is implicitly tagged [2], with no other-object-type OID and SHA-256 as
        // the algorithm; RFC 5755 uses type 0 for a public key and 1 for a public-key certificate.
        return new DERTaggedObject(false, 2,
                new ObjectDigestInfo(type, null, new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), digest));
    }

    /** An AC issued by the AA (v2Form issuerName), valid from now+from to now+to, with a role attribute and AKI. */
    private X509AttributeCertificate ac(long serial, long from, long to, ASN1Encodable... holderFields) throws Exception {
        // One signer is used for both the signature field inside the info and the outer algorithm,
        // so the two algorithm identifiers match.
        ContentSigner signer = signer(aaKeys);
        V2AttributeCertificateInfoGenerator g = new V2AttributeCertificateInfoGenerator();
        // The given fields are wrapped in a SEQUENCE and parsed as a Holder; for example, base
        // alone gives a holder with only baseCertificateID, and base plus [1] gives both fields.
        g.setHolder(Holder.getInstance(new DERSequence(holderFields)));
        g.setIssuer(AttCertIssuer.getInstance(new V2Form(new GeneralNames(new GeneralName(aaName)))));
        g.setSignature(signer.getAlgorithmIdentifier());
        g.setSerialNumber(new ASN1Integer(serial));
        g.setStartDate(new ASN1GeneralizedTime(new Date(now.getTime() + from)));
        g.setEndDate(new ASN1GeneralizedTime(new Date(now.getTime() + to)));
        g.addAttribute(new Attribute(ROLE, new DERSet(new DERUTF8String("operator"))));
        g.setExtensions(new Extensions(new Extension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(aaKeys.getPublic()).getEncoded())));
        AttributeCertificateInfo info = g.generateAttributeCertificateInfo();
        // The DER of the info is written to the signer's stream and the stream is closed before
        // getSignature() is called.
        try (OutputStream out = signer.getOutputStream()) {
            out.write(info.getEncoded(ASN1Encoding.DER));
        }
        // The outer AttributeCertificate is assembled from the info, the algorithm and the
        // signature, then parsed back from DER into this package's AC type.
        return new X509AttributeCertificateImpl(new AttributeCertificate(info, signer.getAlgorithmIdentifier(),
                new DERBitString(signer.getSignature())).getEncoded(ASN1Encoding.DER));
    }
}
