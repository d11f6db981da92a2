package by.peltelin.crypto.pkcs.pkcs7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import by.peltelin.crypto.cert.verify.TestPki;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;

import sun.security.pkcs.PKCS9Attribute;

class PKCS7BuilderTest {

	@Test
	void detachedSignatureVerifiesOnlyOverItsDataAndCarriesSignerAndSigningTime() throws Exception {
		KeyPair pair = TestPki.keyPair();
		X509Certificate cert = TestPki.cert("CN=Signer", pair.getPublic(), null, pair.getPrivate(), -1, 1, false);
		byte[] data = "<issuance/>".getBytes(StandardCharsets.UTF_8);
		Date time = new Date(1700000000000L);
		PKCS7 built = PKCS7Builder.newBuilder().hashedWith(new String[] { "SHA256" })
				.signedBy(SignerInfoBuilder.newBuilder().withCredentials(pair.getPrivate(), cert).withSigningTime(time))
				.forDetachedData(data).build();

		PKCS7 parsed = new PKCS7(built.getEncoded());
		SignerInfo signer = parsed.getSignerInfos()[0];
		assertEquals(cert, signer.getCertificate(parsed));
		assertNotNull(parsed.verify(signer, data));
		assertNull(parsed.verify(signer, "<issuance></issuance>".getBytes(StandardCharsets.UTF_8)));
		assertEquals(time, signer.getAuthenticatedAttributes().getAttribute(PKCS9Attribute.SIGNING_TIME_OID).getValue()
				.getUTCTime());
	}
}
