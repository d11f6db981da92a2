/*
 * Entries of the token key store, each standing for one token object. The base class holds the
 * CKA_ID fixed at construction, the object handle, the label that serves as the alias, and the
 * subject as DER bytes. Static helpers build PKCS#11 search templates, with and without an id. The
 * certificate, private key and secret key subclasses each have a TEMPLATE that matches every token
 * object of their class and carry the data specific to their kind.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import sun.security.x509.X500Name;

/**
 * A token object seen by the token key store: its id, handle, label (the alias) and subject.
 */
public abstract class TokenKeyStoreEntry implements PKCS11Constants {

	/** CKC_X_509 */
	private static final long CERTIFICATE_TYPE_X509 = 0L;

	/**
	 * Kept as given, not copied; TokenKeyStoreEntryList finds entries by comparing this array's
	 * content.
	 */
	private final byte[] id;

	/**
	 * Stays 0 until setHandle is called.
	 */
	private long handle;

	private String label;

	private byte[] subject;

	protected TokenKeyStoreEntry(byte[] id) {
		this.id = id;
	}

	public byte[] getId() {
		return id;
	}

	public long getHandle() {
		return handle;
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}

	/**
	 * A new alias each call; with a null label it equals no other alias, so the entry cannot be
	 * found by alias.
	 */
	public TokenKeyStoreEntryAlias getAlias() {
		return new TokenKeyStoreEntryAlias(label);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSubject(byte[] subject) {
		this.subject = subject;
	}

	/**
	 * The DER bytes are parsed on every call, so malformed bytes surface here as IOException; null
	 * means no subject was set.
	 */
	public X500Name getSubjectX500() throws IOException {
		return subject == null ? null : new X500Name(subject);
	}

	/**
	 * Template of the token objects of the given class with the given id.
	 */
	public static TemplateBuilder buildObjectIdTemplate(long objectClass, byte[] id) {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, objectClass);
		// CKA_TOKEN true restricts a search to persistent token objects, leaving out session
		// objects.
		tb.append(CKA_TOKEN, true);
		tb.append(CKA_ID, id);
		return tb;
	}

	/**
	 * Same as buildObjectIdTemplate without CKA_ID, so it matches all token objects of the class.
	 */
	private static TemplateBuilder buildClassTemplate(long objectClass) {
		TemplateBuilder tb = new TemplateBuilder();
		tb.append(CKA_CLASS, objectClass);
		tb.append(CKA_TOKEN, true);
		return tb;
	}

	@Override
	public String toString() {
		// The id is shown in hex, or as null when absent.
		return Util.getClassName(this) + "[label=" + label + ", handle=" + handle + ", id="
				+ (id == null ? null : ByteArrayUtil.toHexString(id)) + "]";
	}

	/**
	 * A certificate; CKA_PRIVATE marks the trusted ones.
	 */
	public static class CertificateEntry extends TokenKeyStoreEntry {

		/**
		 * Built once when the class loads and shared by all callers.
		 */
		public static final TemplateBuilder TEMPLATE = buildClassTemplate(CKO_CERTIFICATE);

		private X509Certificate certificate;

		public CertificateEntry(byte[] id) {
			super(id);
		}

		public X509Certificate getCertificate() {
			return certificate;
		}

		public void setCertificate(X509Certificate certificate) {
			this.certificate = certificate;
		}

		public static TemplateBuilder buildFullCertificateTemplate(byte[] id, char[] label, boolean trusted,
				X509Certificate certificate) throws CertificateException {
			TemplateBuilder tb = buildClassTemplate(CKO_CERTIFICATE);
			// The constant is 0, the value of CKC_X_509.
			tb.append(CKA_CERTIFICATE_TYPE, CERTIFICATE_TYPE_X509);
			// Per the class comment, CKA_PRIVATE set to true is what marks the certificate as
			// trusted.
			tb.append(CKA_PRIVATE, trusted);
			tb.append(CKA_ID, id);
			// Without a label the object is stored unlabelled, and its entry then has no usable
			// alias.
			if (label != null) {
				tb.append(CKA_LABEL, label);
			}
			// CKA_SUBJECT gets the certificate's DER subject and CKA_VALUE its full DER encoding;
			// getEncoded may throw CertificateException.
			tb.append(CKA_SUBJECT, certificate.getSubjectX500Principal().getEncoded());
			tb.append(CKA_VALUE, certificate.getEncoded());
			return tb;
		}
	}

	/**
	 * A private key with the handle of its public key and its certificate chain.
	 */
	public static class PrivateKeyEntry extends TokenKeyStoreEntry {

		public static final TemplateBuilder TEMPLATE = buildClassTemplate(CKO_PRIVATE_KEY);

		/**
		 * Handle of the public key object paired with this private key.
		 */
		private long publicKeyHandle;

		private X509Certificate[] certificateChain;

		public PrivateKeyEntry(byte[] id) {
			super(id);
		}

		public long getPublicKeyHandle() {
			return publicKeyHandle;
		}

		public void setPublicKeyHandle(long publicKeyHandle) {
			this.publicKeyHandle = publicKeyHandle;
		}

		public X509Certificate[] getCertificateChain() {
			return certificateChain;
		}

		public void setCertificateChain(X509Certificate[] certificateChain) {
			this.certificateChain = certificateChain;
		}

		public X509Certificate getFirstChainCertificate() {
			// Null for a missing or empty chain, otherwise element 0.
			return (certificateChain == null || certificateChain.length == 0) ? null : certificateChain[0];
		}
	}

	/**
	 * A secret key.
	 */
	public static class SecretKeyEntry extends TokenKeyStoreEntry {

		public static final TemplateBuilder TEMPLATE = buildClassTemplate(CKO_SECRET_KEY);

		public SecretKeyEntry(byte[] id) {
			super(id);
		}
	}
}
