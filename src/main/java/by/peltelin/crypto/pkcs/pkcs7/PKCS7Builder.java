/*
 * Builds a detached PKCS#7 SignedData message. The fluent setters only store what they are given,
 * in any order; build() checks that digest algorithms, at least one signer and the data are
 * present, turns the digest names into algorithm identifiers, and has each SignerInfoBuilder sign
 * the data with the first digest name. It then encodes SignedData with the signer certificates and
 * a data ContentInfo that carries no content, and parses the encoding back into a PKCS7.
 */
package by.peltelin.crypto.pkcs.pkcs7;

import by.peltelin.crypto.utils.BuilderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs.ContentInfo;
import sun.security.x509.AlgorithmId;

/** Построитель сообщения PKCS#7 SignedData над отделёнными данными (содержимое типа data не включается).
 */
public class PKCS7Builder {

	/**
	 * Every name here is listed among the message's digest algorithms, but only element 0 is used
	 * for signing.
	 */
	private String[] digestAlgs;
	private final List<SignerInfoBuilder> signers = new ArrayList<SignerInfoBuilder>();
	private byte[] detachedData;

	private PKCS7Builder() {
	}

	public static PKCS7Builder newBuilder() {
		return new PKCS7Builder();
	}

	/** Алгоритмы хэширования; каждая сторона подписывает первым из них. */
	public PKCS7Builder hashedWith(String[] digestAlgs) {
		this.digestAlgs = digestAlgs;
		return this;
	}

	public PKCS7Builder signedBy(SignerInfoBuilder signer) {
		signers.add(signer);
		return this;
	}

	public PKCS7Builder forDetachedData(byte[] detachedData) {
		this.detachedData = detachedData;
		return this;
	}

	public PKCS7 build() throws BuilderException {
		// A null or empty array is rejected; an empty signer list is rejected next, but an empty
		// data array passes and is signed like any other.
		if (digestAlgs == null || digestAlgs.length == 0) {
			throw new BuilderException("Digest algorithm is not specified.");
		}
		if (signers.isEmpty()) {
			throw new BuilderException("Signer is not specified.");
		}
		if (detachedData == null) {
			throw new BuilderException("Data to sign is not specified.");
		}
		try {
			AlgorithmId[] digestIds = new AlgorithmId[digestAlgs.length];
			for (int i = 0; i < digestAlgs.length; i++) {
				// An unknown name throws NoSuchAlgorithmException, a GeneralSecurityException, so
				// it surfaces as "PKCS#7 signing failed", not as an encoding error.
				digestIds[i] = AlgorithmId.get(digestAlgs[i]);
			}
			X509Certificate[] certificates = new X509Certificate[signers.size()];
			sun.security.pkcs.SignerInfo[] signerInfos = new sun.security.pkcs.SignerInfo[signers.size()];
			// certificates[i] and signerInfos[i] come from the same signer, so both arrays keep
			// the order in which signedBy was called.
			for (int i = 0; i < signers.size(); i++) {
				certificates[i] = signers.get(i).getCertificate();
				signerInfos[i] = signers.get(i).build(digestAlgs[0], detachedData);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A null content in the ContentInfo is what leaves the signed data out of the message.
			new sun.security.pkcs.PKCS7(digestIds, new ContentInfo(ContentInfo.DATA_OID, null), certificates, signerInfos)
					.encodeSignedData(out);
			// Reparsing the fresh encoding can throw IOException, which is reported as an encoding
			// failure.
			return new PKCS7(out.toByteArray());
		} catch (IOException e) {
			throw new BuilderException("PKCS#7 encoding failed.", e);
		} catch (GeneralSecurityException e) {
			throw new BuilderException("PKCS#7 signing failed.", e);
		}
	}
}
