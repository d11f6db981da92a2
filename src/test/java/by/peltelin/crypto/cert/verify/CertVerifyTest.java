package by.peltelin.crypto.cert.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class CertVerifyTest {

	@Test
	void eachFaultOfTheSignerCertificateGivesItsCode() throws Exception {
		KeyPair root = TestPki.keyPair(), ca = TestPki.keyPair(), bare = TestPki.keyPair(), other = TestPki.keyPair();
		X509Certificate rootCert = TestPki.cert("CN=Root", root.getPublic(), null, root.getPrivate(), -10, 100, true);
		X509Certificate caCert = TestPki.cert("CN=CA", ca.getPublic(), rootCert, root.getPrivate(), -10, 100, true);
		X509Certificate bareCa = TestPki.cert("CN=CA without CRL", bare.getPublic(), rootCert, root.getPrivate(), -10, 100, true);
		X509Certificate otherRoot = TestPki.cert("CN=Other root", other.getPublic(), null, other.getPrivate(), -10, 100, true);
		X509Certificate valid = TestPki.cert("CN=Valid", ca.getPublic(), caCert, ca.getPrivate(), -1, 100, false);
		X509Certificate revoked = TestPki.cert("CN=Revoked", ca.getPublic(), caCert, ca.getPrivate(), -1, 100, false);
		PKIXBuilderParameters params = new PKIXBuilderParameters(Collections.singleton(new TrustAnchor(rootCert, null)), null);
		params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(caCert,
				bareCa, TestPki.crl(rootCert, root.getPrivate()), TestPki.crl(caCert, ca.getPrivate(), revoked)))));
		CertVerify verify = new CertVerify(params, true);
		Date now = new Date();

		assertEquals(0, verify.verify(valid, now).getResultCode());
		assertEquals(2, verify.verify(valid, new Date(now.getTime() - 2 * TestPki.DAY)).getResultCode());
		assertEquals(3, verify.verify(TestPki.cert("CN=Expired", ca.getPublic(), caCert, ca.getPrivate(), -10, -1, false), now)
				.getResultCode());
		assertEquals(4, verify.verify(revoked, now).getResultCode());
		assertEquals(5, verify.verify(TestPki.cert("CN=Unchained", ca.getPublic(), otherRoot, other.getPrivate(), -1, 100, false),
				now).getResultCode());
		assertEquals(8, verify.verify(TestPki.cert("CN=No CRL", ca.getPublic(), bareCa, bare.getPrivate(), -1, 100, false), now)
				.getResultCode());
		assertEquals(0, new CertVerify(params, false).verify(revoked, now).getResultCode());
	}
}
