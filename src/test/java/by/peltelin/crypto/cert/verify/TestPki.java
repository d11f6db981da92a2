package by.peltelin.crypto.cert.verify;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.x509.AlgorithmId;
import sun.security.x509.BasicConstraintsExtension;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNames;
import sun.security.x509.IPAddressName;
import sun.security.x509.SubjectAlternativeNameExtension;
import sun.security.x509.X500Name;
import sun.security.x509.X509CRLEntryImpl;
import sun.security.x509.X509CRLImpl;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

/** Test PKI on JDK RSA: certificates (CA ones with basic constraints, others with IP 127.0.0.1) and CRLs. */
public final class TestPki {

	public static final long DAY = 24L * 3600 * 1000;
	private static final String ALG = "SHA256withRSA";
	private static final SecureRandom RANDOM = new SecureRandom();

	private TestPki() {
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate valid from now + fromDays to now + toDays; self-signed when issuer is null. */
	public static X509Certificate cert(String dn, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
			int fromDays, int toDays, boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		X509CertInfo info = new X509CertInfo();
		info.set(X509CertInfo.VERSION, new CertificateVersion(CertificateVersion.V3));
		info.set(X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber(new BigInteger(63, RANDOM)));
		info.set(X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId(AlgorithmId.get(ALG)));
		info.set(X509CertInfo.SUBJECT, new X500Name(dn));
		info.set(X509CertInfo.ISSUER, issuer == null ? new X500Name(dn) : X500Name.asX500Name(issuer.getSubjectX500Principal()));
		info.set(X509CertInfo.KEY, new CertificateX509Key(key));
		info.set(X509CertInfo.VALIDITY, new CertificateValidity(new Date(now + fromDays * DAY), new Date(now + toDays * DAY)));
		CertificateExtensions extensions = new CertificateExtensions();
		if (ca) {
			extensions.set(BasicConstraintsExtension.NAME, new BasicConstraintsExtension(true, -1));
		} else {
			GeneralNames names = new GeneralNames().add(new GeneralName(new IPAddressName("127.0.0.1")));
			extensions.set(SubjectAlternativeNameExtension.NAME, new SubjectAlternativeNameExtension(names));
		}
		info.set(X509CertInfo.EXTENSIONS, extensions);
		X509CertImpl cert = new X509CertImpl(info);
		cert.sign(issuerKey, ALG);
		return new X509CertImpl(cert.getEncoded()); // parsed, as certificates are met
	}

	/** A CRL of the issuer, valid for a day, listing the given certificates as revoked. */
	public static X509CRL crl(X509Certificate issuer, PrivateKey issuerKey, X509Certificate... revoked) throws Exception {
		Date now = new Date();
		X509CRLEntry[] entries = new X509CRLEntry[revoked.length];
		for (int i = 0; i < revoked.length; i++) {
			entries[i] = new X509CRLEntryImpl(revoked[i].getSerialNumber(), new Date(now.getTime() - DAY));
		}
		X509CRLImpl crl = new X509CRLImpl(X500Name.asX500Name(issuer.getSubjectX500Principal()),
				new Date(now.getTime() - DAY), new Date(now.getTime() + DAY), entries);
		crl.sign(issuerKey, ALG);
		return crl;
	}
}
