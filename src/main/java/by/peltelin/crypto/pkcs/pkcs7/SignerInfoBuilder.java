/*
 * Collects one signer's private key, certificate and optional signing time; PKCS7Builder calls
 * build(digestAlg, data) to get the signer info. build hashes the data, puts the content type,
 * signing time and hash into an attribute set, signs that set's DER encoding with the key, and
 * identifies the signer by the certificate's issuer and serial number.
 */
package by.peltelin.crypto.pkcs.pkcs7;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/** Построитель информации о подписавшей стороне: подписанные атрибуты (тип содержимого, время подписи, хэш данных)
 * и подпись над ними алгоритмом "&lt;хэш&gt;With&lt;алгоритм ключа&gt;".
 */
public class SignerInfoBuilder {

	private PrivateKey key;
	private X509Certificate certificate;
	/**
	 * When null, build stamps the current time at the moment it is called.
	 */
	private Date signingTime;

	private SignerInfoBuilder() {
	}

	public static SignerInfoBuilder newBuilder() {
		return new SignerInfoBuilder();
	}

	/**
	 * Both values must be set before build, which reads the key's algorithm and the certificate's
	 * issuer and serial number.
	 */
	public SignerInfoBuilder withCredentials(PrivateKey key, X509Certificate certificate) {
		this.key = key;
		this.certificate = certificate;
		return this;
	}

	public SignerInfoBuilder withSigningTime(Date signingTime) {
		this.signingTime = signingTime;
		return this;
	}

	X509Certificate getCertificate() {
		return certificate;
	}

	/** Подписывает данные.
	 * @param digestAlg имя алгоритма хэширования.
	 * @param data подписываемые данные.
	 */
	sun.security.pkcs.SignerInfo build(String digestAlg, byte[] data) throws IOException, GeneralSecurityException {
		// The data is hashed here in full; the signature below covers this hash only through the
		// messageDigest attribute.
		byte[] digest = MessageDigest.getInstance(digestAlg).digest(data);
		PKCS9Attributes attrs = new PKCS9Attributes(new PKCS9Attribute[] {
				new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
				new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, signingTime != null ? signingTime : new Date()),
				new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digest) });
		// For example, digest "SHA256" and an RSA key give "SHA256WithRSA"; JCA algorithm lookup
		// ignores case, so this finds the standard signature.
		String sigAlg = digestAlg + "With" + key.getAlgorithm();
		Signature signature = Signature.getInstance(sigAlg);
		signature.initSign(key);
		// The signature input is the DER encoding of the attribute set, not the data itself.
		signature.update(attrs.getDerEncoding());
		// The final null means the signer info has no unauthenticated attributes.
		return new sun.security.pkcs.SignerInfo(X500Name.asX500Name(certificate.getIssuerX500Principal()),
				certificate.getSerialNumber(), AlgorithmId.get(digestAlg), attrs, AlgorithmId.get(sigAlg),
				signature.sign(), null);
	}
}
