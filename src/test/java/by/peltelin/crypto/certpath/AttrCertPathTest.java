/*
 * Tests the "PKIXAttr" CertPathBuilder and CertPathValidator on attribute certificates from the
 * fixture PKI. Each test first writes the PKI's files into a temp directory with writeStore.
 * params then builds PKIX parameters that trust only the CA, target the given attribute
 * certificate through the project's X509CertSelector, and read certificates and CRLs from that
 * directory through an "AvDir" CertStore. Tests delete or corrupt single files to provoke specific
 * refusals. They check the messages either directly or along the cause chain that causes joins.
 */
package by.peltelin.crypto.certpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.certstore.TestPki;
import by.peltelin.certstore.X509CertSelector;
import by.peltelin.certstore.dir.DirectoryCertStoreParameters;
import by.peltelin.crypto.x509.X509AttributeCertificate;
import by.peltelin.crypto.x509.X509AttributeCertificateImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AttrCertPathTest {

    @TempDir
    Path dir;

    private final TestPki pki = TestPki.get();

    /**
     * The pki field's initializer runs inside this constructor, so any checked exception it throws
     * has to be declared here.
     */
    AttrCertPathTest() throws Exception {
    }

    /**
     * Each call builds fresh parameters and a fresh store over dir, so one test can change its
     * copy, e.g. the target constraints, without touching the others.
     */
    private PKIXBuilderParameters params(X509AttributeCertificate ac) throws Exception {
        X509CertSelector target = new X509CertSelector();
        target.setAttributeCertificate(ac);
        // The only anchor is the CA, with null name constraints; the CA is therefore never
        // expected inside a returned path.
        PKIXBuilderParameters params = new PKIXBuilderParameters(Set.of(new TrustAnchor(pki.ca, null)), target);
        params.addCertStore(CertStore.getInstance("AvDir", new DirectoryCertStoreParameters(dir.toString()), TestPki.provider()));
        return params;
    }

    /**
     * Joins the message of each throwable along getCause, e.g. "outer / inner / "; a null message
     * is appended as "null", and the trailing separator is kept.
     */
    private static String causes(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (; e != null; e = e.getCause()) {
            sb.append(e.getMessage()).append(" / ");
        }
        return sb.toString();
    }

    @Test
    void builderReturnsTheAttributeAuthoritysPath() throws Exception {
        pki.writeStore(dir);
        PKIXCertPathBuilderResult result =
                (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIXAttr", TestPki.provider()).build(params(pki.ac));
        // The path holds the AA's certificate alone, and the result's public key is the AA's, i.e.
        // the issuer of the attribute certificate.
        assertEquals(List.of(pki.aa), result.getCertPath().getCertificates());
        assertEquals(pki.ca, result.getTrustAnchor().getTrustedCert());
        assertEquals(pki.aa.getPublicKey(), result.getPublicKey());

        CertPathBuilderException e = assertThrows(CertPathBuilderException.class,
                () -> CertPathBuilder.getInstance("PKIXAttr", TestPki.provider()).build(params(pki.revokedAc)));
        // The builder wraps the revocation, so the reason is searched for along the whole cause
        // chain.
        assertTrue(causes(e).contains("revoked, reason: privilege withdrawn"), causes(e));
    }

    @Test
    void builderRefusesAMissingIssuerAForgedSignatureAndATargetWithoutAttributeCertificate() throws Exception {
        pki.writeStore(dir);
        byte[] forged = pki.ac.getEncoded();
        // Flipping one bit near the end of the DER lands in the trailing signature value, so the
        // encoding still parses but the signature check fails.
        forged[forged.length - 5] ^= 1;
        CertPathBuilderException e = assertThrows(CertPathBuilderException.class, () -> CertPathBuilder
                .getInstance("PKIXAttr", TestPki.provider()).build(params(new X509AttributeCertificateImpl(forged))));
        assertTrue(causes(e).contains("unable to verify attribute certificate signature"), causes(e));

        PKIXBuilderParameters noAc = params(pki.ac);
        // An empty selector carries no attribute certificate, and the builder is expected to
        // refuse the parameters themselves before any search.
        noAc.setTargetCertConstraints(new X509CertSelector());
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> CertPathBuilder.getInstance("PKIXAttr", TestPki.provider()).build(noAc));

        // With the AA's certificate file gone, the attribute certificate's issuer cannot be
        // located in the store.
        Files.delete(dir.resolve("certs/aa.der"));
        e = assertThrows(CertPathBuilderException.class,
                () -> CertPathBuilder.getInstance("PKIXAttr", TestPki.provider()).build(params(pki.ac)));
        assertTrue(e.getMessage().contains("cannot be found"), e.getMessage());
    }

    @Test
    void validatorAcceptsAGoodAttributeCertificateAndRefusesARevokedAndAnExpiredOne() throws Exception {
        pki.writeStore(dir);
        // The validator receives an explicit path of the AA alone, the same shape that the builder
        // returned above.
        CertPath aaPath = CertificateFactory.getInstance("X.509").generateCertPath(List.of(pki.aa));
        CertPathValidator validator = CertPathValidator.getInstance("PKIXAttr", TestPki.provider());
        PKIXCertPathValidatorResult good = (PKIXCertPathValidatorResult) validator.validate(aaPath, params(pki.ac));
        assertEquals(pki.ca, good.getTrustAnchor().getTrustedCert());

        CertPathValidatorException revoked =
                assertThrows(CertPathValidatorException.class, () -> validator.validate(aaPath, params(pki.revokedAc)));
        // Unlike the builder, the validator reports the revocation reason in its top-level
        // message.
        assertEquals("Certificate has been revoked, reason: privilege withdrawn", revoked.getMessage());
        CertPathValidatorException expired =
                assertThrows(CertPathValidatorException.class, () -> validator.validate(aaPath, params(pki.expiredAc)));
        assertEquals("Attribute certificate is expired", expired.getMessage());

        // copies of the holder's and the AA's certificates with a broken signature: the good ones are still used
        for (String name : new String[] {"holder", "aa"}) {
            byte[] broken = Files.readAllBytes(dir.resolve("certs/" + name + ".der"));
            broken[broken.length - 5] ^= 1;
            TestPki.write(dir.resolve("certs/" + name + "-broken.der"), broken);
        }
        good = (PKIXCertPathValidatorResult) validator.validate(aaPath, params(pki.ac));
        assertEquals(pki.ca, good.getTrustAnchor().getTrustedCert());
    }

    @Test
    void validatorRefusesWithoutTheIssuersCrlAndWithAHolderItCannotFind() throws Exception {
        pki.writeStore(dir);
        CertPath aaPath = CertificateFactory.getInstance("X.509").generateCertPath(List.of(pki.aa));
        CertPathValidator validator = CertPathValidator.getInstance("PKIXAttr", TestPki.provider());
        // Without the AA's CRL, the issuer's revocation status is unknown, and the validator
        // refuses instead of accepting.
        Files.delete(dir.resolve("crls/aa.crl"));
        CertPathValidatorException e =
                assertThrows(CertPathValidatorException.class, () -> validator.validate(aaPath, params(pki.ac)));
        assertEquals("No CRLs found for attribute certificate issuer", e.getMessage());

        // The CRL stays deleted here, so a holder that cannot be found must be reported ahead of
        // the missing CRL.
        Files.delete(dir.resolve("certs/holder.der"));
        e = assertThrows(CertPathValidatorException.class, () -> validator.validate(aaPath, params(pki.ac)));
        assertTrue(e.getMessage().startsWith("Could not find holder public key certificate"), e.getMessage());
    }
}
