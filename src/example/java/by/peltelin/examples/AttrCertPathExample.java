package by.peltelin.examples;

import by.peltelin.certstore.TestPki;
import by.peltelin.certstore.Util;
import by.peltelin.certstore.X509CertSelector;
import by.peltelin.certstore.dir.DirectoryCertStoreParameters;
import by.peltelin.crypto.x509.X509AttributeCertificate;
import by.peltelin.crypto.x509.X509AttributeCertificateImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;

/**
 * Builds and validates an attribute certificate's path: trust anchors from a folder, the certificates and CRLs from a
 * directory store. Arguments: [store folder with anchors/, certs/, crls/] [attribute certificate file]; without
 * them, the test PKI is written to a temporary folder and its good attribute certificate is used.
 */
public class AttrCertPathExample {

    public static void main(String[] args) throws Exception {
        Path store = args.length > 0 ? Paths.get(args[0]) : TestPki.get().writeStore(Files.createTempDirectory("avstore"));
        Path acFile = args.length > 1 ? Paths.get(args[1]) : store.resolve("acs/ac.der");
        // The provider with the names CertStore.AvDirSingle/AvDir and CertPathBuilder/CertPathValidator.PKIXAttr
        Provider provider = TestPki.provider();

        X509AttributeCertificate ac = new X509AttributeCertificateImpl(Files.readAllBytes(acFile));
        X509CertSelector target = new X509CertSelector();
        target.setAttributeCertificate(ac);
        PKIXBuilderParameters params =
                new PKIXBuilderParameters(Util.loadTrustAnchorsFromDirectory(store.resolve("anchors").toString()), target);
        params.addCertStore(CertStore.getInstance("AvDir", new DirectoryCertStoreParameters(store.toString()), provider));

        PKIXCertPathBuilderResult built =
                (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIXAttr", provider).build(params);
        CertPathValidator.getInstance("PKIXAttr", provider).validate(built.getCertPath(), params);

        System.out.println("Attribute certificate " + ac.getSerialNumber().getNumber().toString(16) + " from " + acFile);
        for (Object cert : built.getCertPath().getCertificates()) {
            System.out.println("  issued by " + ((X509Certificate) cert).getSubjectX500Principal());
        }
        System.out.println("  anchor    " + built.getTrustAnchor().getTrustedCert().getSubjectX500Principal());
        System.out.println("valid");
    }
}
