package by.peltelin.crypto.util;

import by.peltelin.crypto.AvPKIExtensions;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.PKIXExtensions;

/**
 * Used to parse x509 extensions information.
 */
public class ExtensionValueParser
{
	/**
	 * Parse X509v3 Subject Key Identifier Extension value.
	 *
	 * @param cert
	 * @return keyIdentifier byte array
	 * @throws CertificateParsingException
	 */
	public static byte[] parseSubjectKeyIdentifierExtension(X509Certificate cert) throws CertificateParsingException {

		byte[] result = null;
		try {
			// getExtensionValue returns the extension's value still wrapped in its DER OCTET
			// STRING, or null when the certificate has no such extension; null passes through and
			// yields a null result.
			byte[] subjectKeyIdExtValue = cert.getExtensionValue(PKIXExtensions.SubjectKey_Id.toString());

			result = parseSubjectKeyIdentifierExtension(subjectKeyIdExtValue);
		} catch(IOException e) {
            // The IOException is rewrapped so callers only handle the checked certificate
            // exception, with the original kept as the cause.
            CertificateParsingException e1 = new CertificateParsingException(e.getMessage());
            e1.initCause(e);
            throw e1;
		}
		return result;
	}

	/**
	 * Parse X509v3 Authority Key Identifier Extension value of the X509Certificate or exeption.
	 *
	 * @param cert
	 * @return keyIdentifier byte array
	 * @throws CertificateParsingException
	 */
	public static byte[] parseAuthorityKeyIdentifierExtension(X509Certificate cert) throws CertificateParsingException {

		byte[] result = null;
		// 1. RFC
		result = parseAuthorityKeyIdentifierExtensionRfc(cert);

		// The RFC extension takes precedence. The NMC one is read only when the RFC one is absent
		// or has no keyIdentifier. A parse failure in the RFC extension throws, and the NMC one is
		// not tried.
		if (result == null) {
			// 2. NMC
			result = parseAuthorityKeyIdentifierExtensionNmc(cert);
		}
		return result;
	}


	/**
	 * Parse X509v3 Authority Key Identifier Extension value of the X509Certificate defined by RFC.
	 *
	 * @param cert
	 * @return byte array
	 * @throws CertificateParsingException
	 */
	public static byte[] parseAuthorityKeyIdentifierExtensionRfc(X509Certificate cert) throws CertificateParsingException
	{
		byte[] result = null;
		try {
			byte[] authorityKeyIdExtValue = cert.getExtensionValue(PKIXExtensions.AuthorityKey_Id.toString());

			result = parseAuthorityKeyIdentifierExtension(authorityKeyIdExtValue);
		} catch(IOException e) {
            CertificateParsingException e1 = new CertificateParsingException(e.getMessage());
            e1.initCause(e);
            throw e1;
		}
		return result;
	}

	/**
	 * Parse X509v3 Authority Key Identifier Extension value of the X509Certificate defined by NMC RK.
	 *
	 * @param cert
	 * @return null if not found
	 * byte array
	 * @throws CertificateParsingException
	 */
	public static byte[] parseAuthorityKeyIdentifierExtensionNmc(X509Certificate cert) throws CertificateParsingException
	{
		byte[] result = null;
		try {
			byte[] authorityKeyIdExtValue = cert.getExtensionValue(AUTHORITY_KEY_ID_NMC.toString());

			result = parseAuthorityKeyIdentifierExtension(authorityKeyIdExtValue);
		} catch(IOException e) {
            CertificateParsingException e1 = new CertificateParsingException(e.getMessage());
            e1.initCause(e);
            throw e1;
		}
		return result;
	}

	/**
	 * Parse X509v3 Authority Key Identifier Extension value of the CRL or exeption.
	 *
	 * @param crl
	 * @return null if not found
	 * byte array
	 * @throws CRLException
	 */
	public static byte[] parseAuthorityKeyIdentifierExtension(X509CRL crl) throws CRLException {

		byte[] result = null;
		// 1. RFC
		result = parseAuthorityKeyIdentifierExtensionRfc(crl);
		// Same precedence as for certificates: the NMC extension is consulted only on a null RFC
		// result.
		if (result == null) {
			// 2. NMC RK
			result = parseAuthorityKeyIdentifierExtensionNmc(crl);
		}
		return result;
	}

	/**
	 * Parse X509v3 Authority Key Identifier Extension value of the CRL defined by RFC.
	 *
	 * @param crl
	 * @return null if not found
	 * byte array
	 * @throws CRLException
	 */
	public static byte[] parseAuthorityKeyIdentifierExtensionRfc(X509CRL crl) throws CRLException
	{
		byte[] result = null;
		try {
			byte[] authorityKeyIdExtValue = crl.getExtensionValue(PKIXExtensions.AuthorityKey_Id.toString());
			result = parseAuthorityKeyIdentifierExtension(authorityKeyIdExtValue);
		} catch (IOException e) {
			// The IOException is rewrapped as CRLException, keeping the original as the cause.
			CRLException e1 = new CRLException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		return result;
	}

	/**
	 * Parse X509v3 Authority Key Identifier Extension value of the X509CRL defined by NMC.
	 *
	 * @param crl
	 * @return null if not found
	 * byte array
	 * @throws CRLException
	 */
	public static byte[] parseAuthorityKeyIdentifierExtensionNmc(X509CRL crl) throws CRLException	 {

		byte[] result = null;
		try {
			byte[] authorityKeyIdExtValue = crl.getExtensionValue(AUTHORITY_KEY_ID_NMC.toString());

			result = parseAuthorityKeyIdentifierExtension(authorityKeyIdExtValue);
		} catch (IOException e) {
			CRLException e1 = new CRLException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		return result;
	}

	private static byte[] parseSubjectKeyIdentifierExtension(
			byte[] subjectKeyIdExt) throws IOException {

		byte[] result = null;

		if (subjectKeyIdExt == null)
			return result;

		// Parse SubjectKeyIdentifier#KeyIdentifier => SubjectKeyIdentifier:OCTET STRING#OCTET STRING
		DerValue subjectKeyIdExtDerValue = new DerValue(subjectKeyIdExt);

		// Outer layer: the OCTET STRING returned by getExtensionValue, whose content is the
		// extension's own DER encoding.
		byte[] extnValue = subjectKeyIdExtDerValue.getOctetString();
		if (extnValue == null) {
			throw new IOException(UtilExcptMessages.EVP_EXTNVAL_NULL);
		}

		DerInputStream extnValueDerValue = new DerInputStream(extnValue);
		// Inner layer: SubjectKeyIdentifier is itself an OCTET STRING, whose content is the key
		// identifier.
		result = extnValueDerValue.getOctetString();

		if (result == null) {
			throw new IOException(UtilExcptMessages.EVP_SUBKEYID_OCTETSTR_VAL_NULLL);
		}

		return result;
	}

	private static byte[] parseAuthorityKeyIdentifierExtension(
			byte[] authorityKeyIdExt) throws IOException {

		byte[] result = null;

		if (authorityKeyIdExt == null)
			return result;

		// Parse KeyIdentifier from [0] in AuthorityKeyIdentifier => SEQUENCE#OCTET STRING
		DerValue authorityKeyIdExtDerValue = new DerValue(authorityKeyIdExt);

		byte[] extnValue = authorityKeyIdExtDerValue.getOctetString();
		if (extnValue == null) {
			throw new IOException(UtilExcptMessages.EVP_EXTNVAL_NULL);
		}

		DerInputStream extnValueDerValue = new DerInputStream(extnValue);
		// AuthorityKeyIdentifier is a SEQUENCE of optional tagged fields; only its first element
		// is examined.
		DerValue[] keyIdentifierSequence = extnValueDerValue.getSequence(1);

		// An empty SEQUENCE throws instead of returning null, so it does not trigger the NMC
		// fallback.
		if (keyIdentifierSequence.length < 1) {
			throw new IOException(UtilExcptMessages.EVP_KEYID_SECUENCE_INVALID_LEN);
		}

		// keyIdentifier is the optional [0] field. Any other first tag returns null, which lets
		// the combined methods fall back to the NMC extension.
		if (!keyIdentifierSequence[0].isContextSpecific((byte) 0)) {
			return result;
		}

		// The [0] tag is implicit, so the content bytes are the key identifier itself, without tag
		// or length.
		result = keyIdentifierSequence[0].getDataBytes();

		if (result == null) {
			throw new IOException(UtilExcptMessages.EVP_KEYID_OCTETSTR_VAL_NULL);
		}

		return result;
	}

	/**
	 * Extensions are looked up by the dotted string form of this identifier.
	 */
	public static final ObjectIdentifier AUTHORITY_KEY_ID_NMC = AvPKIExtensions.NmcAuthorityKeyId;

	/**
	 * Static-only utility: construction is limited to subclasses and the package, and cloning is
	 * refused.
	 */
	protected ExtensionValueParser() {}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
