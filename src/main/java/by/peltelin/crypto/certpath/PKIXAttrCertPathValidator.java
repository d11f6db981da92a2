/*
 * Validates an attribute certificate through the JCA certificate path validator interface, using a
 * supplied path of public key certificates that starts with the attribute certificate's issuer.
 * engineValidate requires PKIXBuilderParameters whose target selector carries the attribute
 * certificate. It then builds a PKIX path for a holder certificate, validates the supplied path
 * with the platform PKIX validator, and checks the path's first certificate as the issuer. It then
 * checks the attribute certificate's validity period and, if revocation is enabled, checks it
 * against CRLs whose signing keys are themselves accepted through PKIX path building.
 */
package by.peltelin.crypto.certpath;

import by.peltelin.certstore.GeneralCertPathException;
import by.peltelin.certstore.Util;
import by.peltelin.certstore.X509CRLSelector;
import by.peltelin.certstore.X509CertSelector;
import by.peltelin.crypto.x509.GeneralNames;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.CertSelector;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.provider.certpath.AdjacencyList;
import sun.security.provider.certpath.BuildStep;
import sun.security.provider.certpath.SunCertPathBuilderException;
import sun.security.x509.PKIXExtensions;
import sun.security.x509.X509CRLEntryImpl;

/**
 * Attribute certificate validator.
 * 
 */
public class PKIXAttrCertPathValidator extends CertPathValidatorSpi {

	/** CRL entry reason code: Unspecified (0) */
	static final int UNSPECIFIED = 0;
	/** CRL entry reason code: Key compromise (1) */
	static final int KEY_COMPROMISE = 1;
	/** CRL entry reason code: CA compromise (2) */
	static final int CA_COMPROMISE = 2;
	/** CRL entry reason code: Affiliation changed (3) */
	static final int AFFLIATION_CHANGED = 3;
	/** CRL entry reason code: Superseded (4) */
	static final int SUPERSEDED = 4;
	/** CRL entry reason code: Cessation of operation (5) */
	static final int CESSATION_OF_OPERATION = 5;
	/** CRL entry reason code: Certificate hold (6) */
	static final int CERTIFICATE_HOLD = 6;
	// 7 is not used
	/** CRL entry reason code: Remove from CRL (8) */
	static final int REMOVE_FROM_CRL = 8;
	/** CRL entry reason code: Privilege withdrawn (9) */
	static final int PRIVILEGE_WITHDRAWN = 9;
	/** CRL entry reason code: AA compromise (10) */
	static final int AA_COMPROMISE = 10;

	/**
	 * Runs the checks in a fixed order, so the first failure decides the error. Holder path
	 * building comes first, then issuer path validation, issuer certificate checks, the validity
	 * period and revocation. The result of the platform validator is what gets returned. Index 0
	 * is used because a JCA certificate path lists its target first, so the first certificate is
	 * the one that signed the attribute certificate.
	 */
	@Override
	public CertPathValidatorResult engineValidate(CertPath certPath, CertPathParameters params) throws CertPathValidatorException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".engineValidate(" + Util.getClassName(params) + ")");
		}
		// The selector subtype is needed because the attribute certificate reaches this method
		// only through the target constraints, never through the path itself.
		if (!(params instanceof PKIXBuilderParameters)) {
			throw new InvalidAlgorithmParameterException("Parameters must be an instance of " + PKIXBuilderParameters.class.getName());
		}
		PKIXBuilderParameters xparams = (PKIXBuilderParameters) params;
		CertSelector targetCertConstraints = xparams.getTargetCertConstraints();
		if (!(targetCertConstraints instanceof X509CertSelector)) {
			throw new InvalidAlgorithmParameterException("Parameters must have targetCertConstraints field with type " + X509CertSelector.class.getName());
		}
		X509CertSelector selector = (X509CertSelector) targetCertConstraints;
		X509AttributeCertificate attributeCertificate = selector.getAttributeCertificate();
		if (attributeCertificate == null) {
			throw new InvalidAlgorithmParameterException("Parameters must have targetCertConstraints field attribute certificae field");
		}
		try {
			// A holder certificate must chain to a trust anchor; if it cannot, validation stops
			// here before the issuer path is looked at.
			buildHolderCertPath(xparams, attributeCertificate);
			CertPathValidatorResult result = validateIssuerCertPath(certPath, xparams);
			int issuerCertIndex = 0;
			X509Certificate issuerCert = (X509Certificate) certPath.getCertificates().get(issuerCertIndex);
			validateIssuerCertificate(certPath, issuerCert, issuerCertIndex);
			// A null date from the parameters means the current time is used.
			checkAttributeCertificateValidity(attributeCertificate, xparams.getDate());
			if (xparams.isRevocationEnabled()) {
				checkRevocation(attributeCertificate, xparams, certPath);
			}
			return result;
		} catch (GeneralCertPathException e) {
			throw new CertPathValidatorException(e.getMessage(), e);
		}
	}

	/**
	 * Checks attribute certificate through revocation objects according to specified parameters.
	 */
	private void checkRevocation(X509AttributeCertificate attributeCertificate, PKIXBuilderParameters xparams, CertPath certPath) throws CertPathValidatorException {
		// Selects CRLs by the validation date and the attribute certificate, and by issuer only
		// when the issuer's general names map to an X.500 principal; otherwise no issuer filter is
		// added.
		X509CRLSelector crlSelector = new X509CRLSelector();
		crlSelector.setDateAndTime(xparams.getDate());
		crlSelector.setAttributeCertificateChecking(attributeCertificate);
		GeneralNames issuerName = attributeCertificate.getIssuer().getIssuerName();
		X500Principal x500Principal = Util.getX500Principal(issuerName);
		if (x500Principal != null) {
			try {
				crlSelector.addIssuerName(x500Principal.getEncoded());
			} catch (IOException e) {
				throw new CertPathValidatorException(e.getMessage(), e);
			}
		}
		Set<X509CRL> crls = Util.findCRLs(xparams, crlSelector);
		// When revocation checking is on, finding no CRL at all fails validation instead of
		// treating the certificate as unrevoked.
		if (crls.isEmpty()) {
			throw new CertPathValidatorException("No CRLs found for attribute certificate issuer");
		}
		Exception lastError = null;
		Set<X509CRL> approvedCRLs = new HashSet<X509CRL>();
		// Each CRL is kept only if at least one properly chained issuer key verifies its
		// signature; a CRL that fails is skipped, but its error is kept for reporting.
		for (X509CRL crl : crls) {
			try {
				Set<PublicKey> checkedKeys = findIssuerValidKeys(crl, certPath, xparams);
				verifyCRL(crl, checkedKeys);
				approvedCRLs.add(crl);
			} catch (GeneralCertPathException e) {
				lastError = e;
			}
		}
		if (approvedCRLs.isEmpty()) {
			if (lastError == null) {
				throw new CertPathValidatorException("Could not find valid CRL");
			}
			throw new CertPathValidatorException(lastError.getMessage(), lastError);
		}
		// Chooses the approved CRL with the latest thisUpdate. For example, if two CRLs have
		// thisUpdate T1 and T2 with T2 later, the one with T2 is used. Because the comparison is
		// strict, a tie keeps whichever CRL the set gave first.
		X509CRL mostActualCRL = null;
		for (X509CRL crl : approvedCRLs) {
			if ((mostActualCRL == null) || crl.getThisUpdate().after(mostActualCRL.getThisUpdate())) {
				mostActualCRL = crl;
			}
		}
		int reasonCode = UNSPECIFIED;
		X509CRLEntryImpl entry = null;
		// Only the chosen CRL is searched, and the lookup uses the attribute certificate's serial
		// number.
		X509CRLEntry e = mostActualCRL.getRevokedCertificate(attributeCertificate.getSerialNumber().getNumber());
		if (e != null) {
			try {
				entry = X509CRLEntryImpl.toImpl(e);
				Integer reason = entry.getReasonCode();
				// An entry without a reason code extension is reported as unspecified.
				reasonCode = (reason == null) ? UNSPECIFIED : reason.intValue();
			} catch (Exception ex) {
				throw new CertPathValidatorException(ex);
			}
			// check for unresolved critical extensions
			Set<String> unresCritExts = entry.getCriticalExtensionOIDs();
			if (unresCritExts != null && !unresCritExts.isEmpty()) {
				unresCritExts.remove(PKIXExtensions.ReasonCode_Id.toString());
				unresCritExts.remove(PKIXExtensions.CertificateIssuer_Id.toString());
				if (!unresCritExts.isEmpty()) {
					throw new CertPathValidatorException(DETERMINE_REVOCATION_STATUS_MSG);
				}
			}
			// Any entry found for the serial fails validation, whatever its reason code.
			throw new CertPathValidatorException("Certificate has been revoked, reason: " + reasonToString(reasonCode));
		}
	}

	/**
	 * Returns a string that describes the revocation reason.
	 * 
	 * @return a human readable description of the revocation reason
	 */
	private static String reasonToString(int reasonCode) {
		// Maps RFC 5280 CRLReason values to text; 7 and any code outside 0 to 10 fall to the
		// default.
		switch (reasonCode) {
			case UNSPECIFIED:
				return "unspecified";
			case KEY_COMPROMISE:
				return "key compromise";
			case CA_COMPROMISE:
				return "CA compromise";
			case AFFLIATION_CHANGED:
				return "affiliation changed";
			case SUPERSEDED:
				return "superseded";
			case CESSATION_OF_OPERATION:
				return "cessation of operation";
			case CERTIFICATE_HOLD:
				return "certificate hold";
			case REMOVE_FROM_CRL:
				return "remove from CRL";
			case PRIVILEGE_WITHDRAWN:
				return "privilege withdrawn";
			case AA_COMPROMISE:
				return "AA compromise";
			default:
				return "unrecognized reason code";
		}
	}

	/**
	 * Verifies the signature of the CRL.
	 */
	private PublicKey verifyCRL(X509CRL crl, Set<PublicKey> checkedKeys) throws GeneralCertPathException {
		// Tries the keys in set iteration order and returns the first one that verifies. If none
		// verifies, the last verification error becomes the cause.
		Exception lastKeyError = null;
		for (PublicKey pk : checkedKeys) {
			try {
				crl.verify(pk);
				return pk;
			} catch (Exception e) {
				lastKeyError = e;
			}
		}
		throw new GeneralCertPathException("Cannot verify CRL", lastKeyError);
	}

	/**
	 * Find valid public keys for verifying certain CRL.
	 * 
	 * @param crl
	 *            CRL instance.
	 * @param certPath
	 *            certificate path.
	 * @param xparams
	 *            parameters.
	 */
	private Set<PublicKey> findIssuerValidKeys(X509CRL crl, CertPath certPath, PKIXBuilderParameters xparams) throws GeneralCertPathException {
		// Candidate CRL signers are certificates whose subject equals the CRL issuer name.
		X509CertSelector crlIssuerSelector = new X509CertSelector();
		try {
			crlIssuerSelector.setSubject(crl.getIssuerX500Principal().getEncoded());
		} catch (IOException e) {
			throw new GeneralCertPathException(e.getMessage(), e);
		}
		Set<X509Certificate> crlIssuers = Util.findCerts(crlIssuerSelector, xparams);
		Set<PublicKey> checkedKeys = new HashSet<PublicKey>();
		GeneralCertPathException lastIssuerError = null;
		for (X509Certificate crlSigner : crlIssuers) {
			X509CertSelector issuerSelector = new X509CertSelector();
			issuerSelector.setCertificate(crlSigner);
			// Works on a clone so that changing the target and revocation flag never alters the
			// caller's parameters; the target becomes exactly this signer.
			PKIXParameters cparams = (PKIXParameters) xparams.clone();
			cparams.setTargetCertConstraints(issuerSelector);
			PKIXBuilderParameters bparams = (PKIXBuilderParameters) cparams;
			// Signers that are not on the validated path are built with revocation enabled, so the
			// provider's own revocation checking applies to them.
			if (certPath.getCertificates().contains(crlSigner)) {
				// signers already on the validated path are built without revocation checking
				bparams.setRevocationEnabled(false);
			} else {
				bparams.setRevocationEnabled(true);
			}
			try {
				CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
				CertPathBuilderResult cpbr = builder.build(cparams);
				// The built path's first certificate is its target, which is the candidate signer.
				X509Certificate cert = (X509Certificate) cpbr.getCertPath().getCertificates().get(0);
				boolean[] keyUsage = cert.getKeyUsage();
				// Bit 6 of key usage is cRLSign. A certificate with no key usage extension (null)
				// is accepted, while a shorter array means the bit is not asserted and the signer
				// is rejected.
				if ((keyUsage != null) && ((keyUsage.length < 7) || !keyUsage[6])) {
					lastIssuerError = new GeneralCertPathException("Issuer certificate key usage extension does not permit CRL signing");
					continue;
				}
				checkedKeys.add(cert.getPublicKey());
			} catch (Exception e) {
				lastIssuerError = new GeneralCertPathException(e.getMessage(), e);
			}
		}
		// A CRL with no usable signer key fails with the last recorded signer error, or a generic
		// one if no candidate was found.
		if (checkedKeys.isEmpty()) {
			if (lastIssuerError == null) {
				throw new GeneralCertPathException("Could not find valid issuer certificate");
			}
			throw lastIssuerError;
		}
		return checkedKeys;
	}

	/**
	 * Without a date the validity period is checked against the current time.
	 */
	private void checkAttributeCertificateValidity(X509AttributeCertificate attributeCertificate, Date date) throws CertPathValidatorException {
		try {
			if (date == null) {
				attributeCertificate.checkValidity();
			} else {
				attributeCertificate.checkValidity(date);
			}
		} catch (CertificateExpiredException e) {
			throw new CertPathValidatorException("Attribute certificate is expired", e);
		} catch (CertificateNotYetValidException e) {
			throw new CertPathValidatorException("Attribute certificate is not yet valid", e);
		}
	}

	/**
	 * Key usage bits 0 and 1 are digitalSignature and nonRepudiation; at least one must be set,
	 * and a missing extension passes.
	 */
	private void validateIssuerCertificate(CertPath certPath, X509Certificate issuerCert, int issuerCertIndex) throws CertPathValidatorException {
		boolean[] keyUsage = issuerCert.getKeyUsage();
		if ((keyUsage != null) && !keyUsage[0] && !keyUsage[1]) {
			throw new CertPathValidatorException("Attribute certificate issuer public key cannot be used to validate digital signatures", null, certPath, issuerCertIndex);
		}
		// getBasicConstraints returns -1 only for non-CA certificates, so any CA certificate is
		// rejected as the attribute certificate issuer.
		if (issuerCert.getBasicConstraints() != -1) {
			throw new CertPathValidatorException("Attribute certificate should not be able to issue public key certificates", null, certPath, issuerCertIndex);
		}
	}

	/**
	 * Target constraints are cleared on a clone so the platform validator applies no selector to
	 * the path's first certificate. The caller's selector carries the attribute certificate
	 * instead of describing that certificate.
	 */
	private CertPathValidatorResult validateIssuerCertPath(CertPath certPath, PKIXBuilderParameters xparams) throws CertPathValidatorException, InvalidAlgorithmParameterException {
		CertPathValidator cpv;
		try {
			cpv = CertPathValidator.getInstance("PKIX");
		} catch (NoSuchAlgorithmException e) {
			throw new CertPathValidatorException(e.getMessage(), e);
		}
		PKIXBuilderParameters cparams = (PKIXBuilderParameters) xparams.clone();
		cparams.setTargetCertConstraints(null);
		return cpv.validate(certPath, cparams);
	}

	/**
	 * Every holder certificate found is tried, and the loop does not stop on success. The result
	 * is therefore the last successful build, and builderException is the last failure.
	 */
	private CertPath buildHolderCertPath(PKIXBuilderParameters xparams, X509AttributeCertificate attributeCertificate) throws GeneralCertPathException, CertPathValidatorException, InvalidAlgorithmParameterException {
		X509CertSelector holderSelector = new X509CertSelector();
		holderSelector.setAttributeCertificate(attributeCertificate);
		Set<X509Certificate> holderCerts = Util.findCerts(holderSelector, xparams);
		if (holderCerts.isEmpty()) {
			throw new CertPathValidatorException("Could not find holder public key certificate " + "for specified attribute certificate");
		}
		CertPathBuilderException builderException = null;
		CertPathBuilderResult result = null;
		for (X509Certificate holderCert : holderCerts) {
			X509CertSelector hselector = new X509CertSelector();
			hselector.setCertificate(holderCert);
			PKIXBuilderParameters holderParams = (PKIXBuilderParameters) xparams.clone();
			holderParams.setTargetCertConstraints(hselector);
			CertPathBuilder cpb;
			try {
				cpb = CertPathBuilder.getInstance("PKIX");
			} catch (NoSuchAlgorithmException e) {
				throw new CertPathValidatorException(e.getMessage(), e);
			}
			try {
				try {
					result = cpb.build(holderParams);
				} catch (SunCertPathBuilderException e) {
					// If any build step failed because revocation status could not be determined,
					// validation is aborted at once with that message, skipping any remaining
					// holder candidates.
					AdjacencyList al = e.getAdjacencyList();
					if (al != null) {
						Iterator<BuildStep> it = al.iterator();
						while (it.hasNext()) {
							BuildStep next = it.next();
							if ((next.getThrowable() != null) && isRevocationUnavailable(next.getThrowable())) {
								throw new CertPathValidatorException(next.getThrowable().getMessage(), e);
							}
						}
					}
					throw e;
				}
			} catch (CertPathBuilderException e) {
				builderException = e;
			}
		}
		// Throws only when no holder certificate produced a path.
		if ((result == null) && (builderException != null)) {
			throw new CertPathValidatorException(builderException.getMessage(), builderException);
		}
		return result.getCertPath();
	}

	/**
	 * Returns whether the throwable reports that the revocation status could not be determined.
	 */
	private boolean isRevocationUnavailable(Throwable e) {
		// Matching is by message prefix, so any change to the shared constant or to
		// checkRevocation's message changes what is detected.
		return (e instanceof CertPathValidatorException) && (e.getMessage() != null) && e.getMessage().startsWith(DETERMINE_REVOCATION_STATUS_MSG);
	}

	/**
	 * Used both to raise and to recognise errors where revocation status cannot be determined.
	 */
	private static final String DETERMINE_REVOCATION_STATUS_MSG = "Could not determine revocation status";
}
