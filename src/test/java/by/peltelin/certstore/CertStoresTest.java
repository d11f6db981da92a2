/*
 * Checks the certificate stores and selectors against the shared test PKI. Each store test writes
 * the PKI's files into a fresh temporary folder, or builds an in-memory collection or XML file. It
 * then opens a store, either through its JCA name with TestPki.provider() or by constructing it
 * directly, and compares what the store returns with the PKI's own objects. The selector tests
 * match attribute certificates by holder in each of its forms, by validity date, by authority key
 * id, by attributes and by serial. All tests share the one TestPki instance, so they see the same
 * keys, certificates and dates.
 */
package by.peltelin.certstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.certstore.avstore.AvCertAttrCertStore;
import by.peltelin.certstore.avstore.AvCertStoreParameters;
import by.peltelin.certstore.dir.DirectoryCertStoreParameters;
import by.peltelin.certstore.dir.SingleDirectoryAttrCertStore;
import by.peltelin.certstore.dir.SingleDirectoryCertStoreParameters;
import by.peltelin.crypto.x509.Holder;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.util.ObjectIdentifier;

class CertStoresTest {

    /**
     * JUnit gives each test its own empty temporary folder, and writeStore fills it, so no test
     * sees another test's files.
     */
    @TempDir
    Path dir;

    /**
     * TestPki.get() builds the PKI once and then returns the same object, so keys are generated
     * and certificates signed only once per run.
     */
    private final TestPki pki = TestPki.get();

    /**
     * This constructor exists only to declare the checked exception that TestPki.get() can throw
     * in the field initializer.
     */
    CertStoresTest() throws Exception {
    }

    /**
     * Selects certificates whose subject equals the given certificate's subject; the CA, AA and
     * holder names all differ, so at most one of them matches.
     */
    private static java.security.cert.X509CertSelector subject(java.security.cert.X509Certificate cert) {
        java.security.cert.X509CertSelector sel = new java.security.cert.X509CertSelector();
        sel.setSubject(cert.getSubjectX500Principal());
        return sel;
    }

    /**
     * Selects CRLs whose issuer name is the given certificate's subject.
     */
    private static java.security.cert.X509CRLSelector issuer(java.security.cert.X509Certificate cert) {
        java.security.cert.X509CRLSelector sel = new java.security.cert.X509CRLSelector();
        sel.addIssuer(cert.getSubjectX500Principal());
        return sel;
    }

    @Test
    void directoryStoreReturnsMatchingCertificatesAndCrlsAndRereadsAChangedFolder() throws Exception {
        pki.writeStore(dir);
        CertStore store = CertStore.getInstance("AvDir", new DirectoryCertStoreParameters(dir.toString()), TestPki.provider());
        // The AA certificate is the only one stored with the AA's subject name.
        assertEquals(List.of(pki.aa), store.getCertificates(subject(pki.aa)));
        // A null selector returns every certificate in the store, here the CA, AA and holder
        // certificates.
        assertEquals(3, store.getCertificates(null).size());
        // The AA's CRL is the only stored CRL with the AA's name as issuer.
        assertEquals(List.of(pki.aaCrl), store.getCRLs(issuer(pki.aa)));

        Path extra = dir.resolve("certs/extra.der");
        TestPki.write(extra, pki.holder.getEncoded());
        // The certs folder's modification time is set five seconds ahead, so the change counts as
        // newer than the store's earlier read; the next query then finds four certificates.
        dir.resolve("certs").toFile().setLastModified(System.currentTimeMillis() + 5000);
        assertEquals(4, store.getCertificates(null).size());

        // The extra file now holds a CRL inside the certs folder, and the store built on separate
        // certs and crls folders must refuse to construct.
        Files.write(extra, pki.caCrl.getEncoded());
        assertThrows(InvalidAlgorithmParameterException.class, () -> CertStore.getInstance("AvDir",
                new DirectoryCertStoreParameters(dir.resolve("certs").toString(), dir.resolve("crls").toString()),
                TestPki.provider()));
    }

    @Test
    void singleFolderStoreReturnsCertificatesCrlsAndTrustAnchors() throws Exception {
        pki.writeStore(dir);
        CertStore certs = CertStore.getInstance("AvDirSingle",
                new SingleDirectoryCertStoreParameters(dir.resolve("certs").toString()), TestPki.provider());
        assertEquals(List.of(pki.holder), certs.getCertificates(subject(pki.holder)));
        CertStore crls = CertStore.getInstance("AvDirSingle",
                new SingleDirectoryCertStoreParameters(dir.resolve("crls").toString()), TestPki.provider());
        // The crls folder holds both CRLs, and the issuer selector picks out only the CA's.
        assertEquals(List.of(pki.caCrl), crls.getCRLs(issuer(pki.ca)));

        // The anchors folder holds only the CA certificate, so exactly one anchor is expected.
        Set<TrustAnchor> anchors = Util.loadTrustAnchorsFromDirectory(dir.resolve("anchors").toString());
        assertEquals(pki.ca, anchors.iterator().next().getTrustedCert());
        assertEquals(1, anchors.size());
        // A store over a folder of certificates only must fail a CRL query rather than return an
        // empty result.
        assertThrows(CertStoreException.class, () -> certs.getCRLs(null));
    }

    @Test
    void attributeCertificateStoresReturnTheMatchingAttributeCertificates() throws Exception {
        pki.writeStore(dir);
        // byHolder matches any AC naming the holder certificate, and byName matches only the AC
        // equal to acByName.
        X509AttrCertSelector byHolder = new X509AttrCertSelector();
        byHolder.setHolderCertificate(pki.holder);
        X509AttrCertSelector byName = new X509AttrCertSelector();
        byName.setAttributeCertificate(pki.acByName);

        SingleDirectoryAttrCertStore folder =
                new SingleDirectoryAttrCertStore(new SingleDirectoryCertStoreParameters(dir.resolve("acs").toString()));
        // The three ACs are stored as DER, PEM and DER. They are compared as a set because the
        // folder store's order is not asserted.
        assertEquals(Set.of(pki.ac, pki.acByName, pki.acByKeyDigest), new HashSet<>(folder.engineGetAttributeCertificates(null)));
        assertEquals(List.of(pki.acByName), folder.engineGetAttributeCertificates(byName));

        // The collection mixes two ACs with a certificate and a CRL, and only the ACs come back.
        // Both of them name the holder, one by baseCertificateID and one by certificate digest, so
        // an expired AC still matches byHolder.
        CollectionAttrCertStore collection = new CollectionAttrCertStore(new CollectionCertStoreParameters(
                List.of(pki.ac, pki.expiredAc, pki.holder, pki.caCrl)));
        assertEquals(Set.of(pki.ac, pki.expiredAc), collection.engineGetAttributeCertificates(null));
        assertEquals(Set.of(pki.ac, pki.expiredAc), collection.engineGetAttributeCertificates(byHolder));

        // The packet holds two rows of type 9 carrying ACs and one row of type 1 carrying the
        // holder certificate. Only the type-9 rows come back, and the List comparison also
        // requires them in document order.
        Path xml = dir.resolve("PeltelinStore.xml");
        Files.writeString(xml, "<DATAPACKET Version=\"2.0\"><METADATA><FIELDS>"
                + "<FIELD attrname=\"CertType\" fieldtype=\"i4\"/><FIELD attrname=\"Blob\" fieldtype=\"bin.hex\" SUBTYPE=\"Binary\" WIDTH=\"0\"/>"
                + "</FIELDS><PARAMS/></METADATA><rowdata>" + row(9, pki.ac) + row(9, pki.acByName)
                + "<ROW CertType=\"1\" Blob=\"" + Base64.getEncoder().encodeToString(pki.holder.getEncoded()) + "\"/>"
                + "</rowdata></DATAPACKET>");
        AvCertAttrCertStore avstore = new AvCertAttrCertStore(new AvCertStoreParameters(xml.toString()));
        assertEquals(List.of(pki.ac, pki.acByName), avstore.engineGetAttributeCertificates(null));
        assertEquals(List.of(pki.acByName), avstore.engineGetAttributeCertificates(byName));
    }

    /** A ROW whose Blob is Base64 with line breaks, as the avstore writes it. */
    private static String row(int type, X509AttributeCertificate ac) {
        // The MIME encoder breaks its output into lines of 76 characters separated by CRLF, so the
        // store must decode Base64 that contains line breaks.
        return "<ROW CertType=\"" + type + "\" Blob=\"" + Base64.getMimeEncoder().encodeToString(ac.getEncoded()) + "\"/>";
    }

    @Test
    void avstoreRefusesAMissingFileAndMisplacedElements() throws Exception {
        // A missing file must raise CertStoreException, either when the store is built or on the
        // first read, since the lambda covers both steps.
        assertThrows(CertStoreException.class, () -> new AvCertAttrCertStore(
                new AvCertStoreParameters(dir.resolve("none.xml").toString())).engineGetAttributeCertificates(null));
        Path xml = dir.resolve("bad.xml");
        // METADATA nested inside ROWDATA is out of place, and reading this file must fail.
        Files.writeString(xml, "<DATAPACKET><ROWDATA><METADATA/></ROWDATA></DATAPACKET>");
        assertThrows(CertStoreException.class, () -> new AvCertAttrCertStore(
                new AvCertStoreParameters(xml.toString())).engineGetAttributeCertificates(null));
    }

    @Test
    void selectorMatchesTheHolderCertificateInEachHolderForm() throws Exception {
        X509AttrCertSelector sel = new X509AttrCertSelector();
        sel.setHolderCertificate(pki.holder);
        // All four ACs name the holder: by issuer and serial, by entity name, by public-key digest
        // and by certificate digest.
        for (X509AttributeCertificate ac : List.of(pki.ac, pki.acByName, pki.acByKeyDigest, pki.expiredAc)) {
            assertTrue(sel.match(ac), ac.toString());
        }
        // The AA certificate differs from the holder in serial, name and key, so no form of holder
        // matches it.
        sel.setHolderCertificate(pki.aa);
        for (X509AttributeCertificate ac : List.of(pki.ac, pki.acByName, pki.acByKeyDigest, pki.expiredAc)) {
            assertFalse(sel.match(ac), ac.toString());
        }

        // This package's certificate selector works in the other direction: given an AC, it picks
        // the certificates that the AC names as holder.
        X509CertSelector holderCerts = new X509CertSelector();
        holderCerts.setAttributeCertificate(pki.acByName);
        assertTrue(holderCerts.match(pki.holder));
        assertFalse(holderCerts.match(pki.aa));
    }

    @Test
    void selectorMatchesHolderValidityAuthorityKeyAndAttributes() throws Exception {
        X509AttrCertSelector sel = new X509AttrCertSelector();
        // acByName's holder carries only an entity name, while ac carries only a
        // baseCertificateID, so ac must not match.
        sel.setHolder(pki.acByName.getHolder());
        assertTrue(sel.match(pki.acByName));
        assertFalse(sel.match(pki.ac));

        Holder base = pki.ac.getHolder();
        // A holder with only a baseCertificateID matches acEmptyName too, because both ACs share
        // that ID. The empty directory name in acEmptyName's entity name is tolerated until the
        // disallow flag is set.
        sel.setHolder(Holder.createV2(base.getBaseCertificateId(), null, null));
        assertTrue(sel.match(pki.ac));
        assertTrue(sel.match(pki.acEmptyName));
        sel.setDisallowHolderEntityNameEmptyX500Name(true);
        assertFalse(sel.match(pki.acEmptyName));

        sel = new X509AttrCertSelector();
        // The current time falls inside ac's 30-day window from pki.now, while expiredAc ended a
        // day before pki.now.
        sel.setAttributeCertificateValid(new Date());
        assertTrue(sel.match(pki.ac));
        assertFalse(sel.match(pki.expiredAc));

        // Every AC carries the authority key identifier built from the AA's public key, so the
        // identifier from the CA's key must not match.
        sel.setAuthorityKeyId(new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(pki.aaKeys.getPublic()).getKeyIdentifier());
        assertTrue(sel.match(pki.ac));
        sel.setAuthorityKeyId(new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(pki.caKeys.getPublic()).getKeyIdentifier());
        assertFalse(sel.match(pki.ac));

        sel = new X509AttrCertSelector();
        sel.addAttribute(ObjectIdentifier.of(TestPki.ROLE.getId()));
        assertTrue(sel.match(pki.ac));
        // The AC carries only the ROLE attribute, so adding a second OID that it lacks makes the
        // match fail; every added attribute must be present.
        sel.addAttribute(ObjectIdentifier.of("2.5.4.55"));
        assertFalse(sel.match(pki.ac));
        sel = new X509AttrCertSelector();
        // revokedAc has serial 104, and ac has serial 100.
        sel.setSerialNumber(pki.revokedAc.getSerialNumber().getNumber());
        assertTrue(sel.match(pki.revokedAc));
        assertFalse(sel.match(pki.ac));
    }
}
