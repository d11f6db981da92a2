/*
 * Builds a certificate path for an X.509 attribute certificate. engineBuild checks the parameters,
 * finds candidate public-key issuers from the attribute certificate's issuer field, and hands each
 * one to build. build recurses upward, using the shared certs list as the current chain, until
 * Util.findTrustAnchor returns an anchor for the top certificate. It then checks the attribute
 * certificate's signature and validates the chain with the "PKIXAttr" validator. Failed branches
 * store their exception in lastBuildException, which engineBuild reports when no candidate
 * succeeds.
 */
package by.peltelin.crypto.certpath;

import by.peltelin.certstore.GeneralCertPathException;
import by.peltelin.certstore.Util;
import by.peltelin.certstore.X509CertSelector;
import by.peltelin.crypto.x509.GeneralNames;
import by.peltelin.crypto.x509.IssuerSerial;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.x509.CRLReasonCodeExtension;

public class PKIXAttrCertPathBuilder extends CertPathBuilderSpi {
	private static final String CERTIFICATE_REVOKED_MSG = "Certificate has been revoked, reason:";
	private static final int ORGANISATION_ORDER = 0x10;
	private static final int KEY_USE_INABILITY = 0x11;
	private static final int INCORRECT_ATTRIBUTES = 0x12;

	/**
	 * Holds the failure from the most recently abandoned branch; it is instance state that
	 * engineBuild reads after the loop over issuers.
	 */
	private GeneralCertPathException lastBuildException;

	public PKIXAttrCertPathBuilder() {
	}

	public CertPathBuilderResult engineBuild(CertPathParameters parameters) throws CertPathBuilderException, InvalidAlgorithmParameterException {
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".engineBuild(" + Util.getClassName(parameters) + ")");
		}
		if (!(parameters instanceof PKIXBuilderParameters)) {
			throw new InvalidAlgorithmParameterException("Parameters must be an instance of " + PKIXBuilderParameters.class.getName());
		}

		PKIXBuilderParameters xparams = (PKIXBuilderParameters) parameters;

		CertSelector targetCertConstraints = xparams.getTargetCertConstraints();
		// A null constraint also fails this check, and the selector must be this package's
		// X509CertSelector, which carries the attribute certificate.
		if (!(targetCertConstraints instanceof X509CertSelector)) {
			throw new InvalidAlgorithmParameterException("Parameters must have targetCertConstraints field with type " + X509CertSelector.class.getName());
		}
		X509CertSelector selector = (X509CertSelector) targetCertConstraints;

		X509AttributeCertificate attributeCertificate = selector.getAttributeCertificate();
		if (attributeCertificate == null) {
			throw new InvalidAlgorithmParameterException("Parameters must have targetCertConstraints field attribute certificae field");
		}

		try {
			X509CertSelector issuerSelector = new X509CertSelector();
			GeneralNames issuerName = attributeCertificate.getIssuer().getIssuerName();
			X500Principal x500Principal = Util.getX500Principal(issuerName);
			// If the issuer name maps to an X.500 principal, candidates are matched by subject.
			// Otherwise the base certificate id is used to match by issuer name plus serial
			// number.
			if (x500Principal != null) {
				try {
					issuerSelector.setSubject(x500Principal.getEncoded());
				} catch (IOException e) {
					throw new CertPathBuilderException(e.getMessage(), e);
				}
			} else {
				IssuerSerial baseCertificateId = attributeCertificate.getIssuer().getBaseCertificateId();
				if (baseCertificateId == null) {
					throw new InvalidAlgorithmParameterException("Could not determine attribute certificate issuer reference");
				}
				x500Principal = Util.getX500Principal(baseCertificateId.getIssuer());
				try {
					issuerSelector.setIssuer(x500Principal.getEncoded());
				} catch (IOException e) {
					throw new CertPathBuilderException(e.getMessage(), e);
				}
				issuerSelector.setSerialNumber(baseCertificateId.getSerial().getNumber());
			}
			Set<X509Certificate> issuers = Util.findCerts(issuerSelector, xparams);
			if (issuers.isEmpty()) {
				throw new CertPathBuilderException("Public key issuer certificate for attribute certificate cannot be found");
			}
			// Shared by every recursive build call: index 0 is the attribute certificate's issuer,
			// and each later entry is the issuer of the one before it.
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			// The first issuer candidate whose chain validates wins; the remaining candidates are
			// not tried.
			for (X509Certificate issuer : issuers) {
				CertPathBuilderResult result = build(attributeCertificate, issuer, xparams, certs);
				if (result != null) {
					return result;
				}
			}
			if (lastBuildException == null) {
				throw new CertPathBuilderException("Unable to build certificate path");
			}
			throw new CertPathBuilderException("All possible chains were unable to verify, last error folows", lastBuildException);
		} catch (GeneralCertPathException e) {
			throw new CertPathBuilderException(e.getMessage(), e);
		}
	}

	private CertPathBuilderResult build(X509AttributeCertificate attributeCertificate, X509Certificate issuer, PKIXBuilderParameters xparams, List<X509Certificate> certs) throws CertPathBuilderException {
		// The certificate is already in the current branch, so adding it again would make a cycle.
		if (certs.contains(issuer)) {
			// Avoid java.security.cert.CertPathValidatorException: Loop detected.
			return null;
		}
		// -1 means no limit. With a maximum of 2, a list of size 3 gives 2 > 2, false, so a fourth
		// certificate is added; at size 4, 3 > 2 stops the branch.
		if (xparams.getMaxPathLength() != -1 && certs.size() - 1 > xparams.getMaxPathLength()) {
			return null;
		}
		// On every null return after this point the certificate is removed again at the end, so
		// certs only holds the branch being explored.
		certs.add(issuer);

		CertificateFactory cf;
		CertPathValidator cpv;

		try {
			cf = CertificateFactory.getInstance("X509");
			cpv = CertPathValidator.getInstance("PKIXAttr");
		} catch (Exception e) {
			// CertificateException, NoSuchAlgorithmException
			throw new CertPathBuilderException(e.getMessage(), e);
		}

		try {
			// When an anchor is found, certs already forms a complete chain and is validated as it
			// stands.
			TrustAnchor ta = Util.findTrustAnchor(issuer, xparams.getTrustAnchors(), xparams.getSigProvider());
			if (ta != null) {
				CertPath cp;
				try {
					// certs is ordered from the attribute certificate's issuer upward, so
					// verifyCert takes the issuer key from the first element.
					cp = cf.generateCertPath(certs);

					verifyCert(attributeCertificate, cp);
				} catch (CertificateException e) {
					throw new GeneralCertPathException(e.getMessage(), e);
				}

				PKIXCertPathValidatorResult result;
				try {
					try {
						result = (PKIXCertPathValidatorResult) cpv.validate(cp, xparams);
					} catch (ArrayIndexOutOfBoundsException e) {
						StackTraceElement[] stackTrace = e.getStackTrace();
						// Try decode CRL issue
						if (stackTrace.length > 0) {
							StackTraceElement ste = stackTrace[0];
							if (ste.getClassName().equalsIgnoreCase(CRLReasonCodeExtension.class.getName()) && ste.getMethodName().equalsIgnoreCase("toString")) {
								// A non-numeric message makes parseInt throw, and the outer catch
								// then wraps that exception instead.
								int code = e.getMessage() == null ? 0 : Integer.parseInt(e.getMessage());
								CertPathValidatorException cpve = new CertPathValidatorException(revReasonToString(code), e, cp, -1);
								throw new GeneralCertPathException(cpve.getMessage(), cpve);
							}
						}
						throw new GeneralCertPathException(e.getMessage(), e);
					}
				} catch (Exception e) {
					// [CertPathValidatorException], [InvalidAlgorithmParameterException]
					throw new GeneralCertPathException("Cert path could not be verified", e);
				}

				return new PKIXCertPathBuilderResult(cp, result.getTrustAnchor(), result.getPolicyTree(), result.getPublicKey());
			}
			// No anchor was found, so the search looks for certificates whose subject equals the
			// current certificate's issuer and tries each one as the next link.
			X509CertSelector selector = new X509CertSelector();
			try {
				selector.setSubject(issuer.getIssuerX500Principal().getEncoded());
			} catch (IOException e) {
				throw new GeneralCertPathException(e.getMessage(), e);
			}
			Set<X509Certificate> issuers = Util.findCerts(selector, xparams);
			if (issuers.isEmpty()) {
				throw new GeneralCertPathException("Issuer certificate for certificate from path cannot be found");
			}
			for (X509Certificate issuerX : issuers) {
				// A self-signed certificate that is not a trust anchor cannot lead any further.
				if (issuerX.getSubjectX500Principal().equals(issuerX.getIssuerX500Principal())) {
					// Skip self-signed (root CA) certificates
					continue;
				}
				CertPathBuilderResult result = build(attributeCertificate, issuerX, xparams, certs);
				if (result != null) {
					return result;
				}
			}
		} catch (GeneralCertPathException e) {
			if (Util.isDebug()) {
				Util.log("got an exception during build");
				e.printStackTrace();
			}
			lastBuildException = e;
		}
		certs.remove(issuer);
		return null;
	}

	private void verifyCert(X509AttributeCertificate attributeCertificate, CertPath cp) throws GeneralCertPathException {
		List<?extends Certificate> certificates = cp.getCertificates();

		if (certificates.isEmpty()) {
			throw new GeneralCertPathException("certpath certificates list is empty");
		}

		// The first certificate in the path must hold the key that signed the attribute
		// certificate.
		Certificate issuer = certificates.iterator().next();

		try {
			attributeCertificate.verify(issuer.getPublicKey());
		} catch (Exception e) {
			throw new GeneralCertPathException("unable to verify attribute certificate signature", e);
		}
	}

	/**
	 * For example, 0x11 gives "Certificate has been revoked, reason:Key Use Inability", while 0,
	 * used for a null message, gives "Unrecognized reason code (0)".
	 */
	private String revReasonToString(int code) {
		switch (code) {
			case ORGANISATION_ORDER :
				return CERTIFICATE_REVOKED_MSG + "Organisattion Order";
			case KEY_USE_INABILITY :
				return CERTIFICATE_REVOKED_MSG + "Key Use Inability";
			case INCORRECT_ATTRIBUTES :
				return CERTIFICATE_REVOKED_MSG + "Invalid Attributes";
			default :
				return "Unrecognized reason code (" + code + ")";
		}
	}
}
