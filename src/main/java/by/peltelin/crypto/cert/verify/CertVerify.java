/*
 * Checks a certificate at a given date in up to three stages and stops at the first failure. The
 * stages are its own validity dates, a PKIX path build to a trust anchor from the stored
 * parameters, and, when enabled, PKIX validation of that path with revocation checking. Each
 * failure becomes one of the int codes below, wrapped in CertVerifyResult. The shared parameters
 * are copied on each call, so one instance can serve many checks.
 */
package by.peltelin.crypto.cert.verify;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

/** Проверка сертификата на дату: срок действия, цепочка до доверенного сертификата (PKIX) и, по выбору, отзыв
 * по спискам отозванных сертификатов из хранилищ параметров.
 */
public class CertVerify {

	static final int VALID = 0;
	static final int NOT_YET_VALID = 2;
	static final int EXPIRED = 3;
	static final int REVOKED = 4;
	static final int NO_CHAIN = 5;
	static final int NO_REVOCATION_INFO = 8;

	private final PKIXBuilderParameters builderParams;
	private final boolean checkRevocation;

	/**
	 * @param builderParams доверенные сертификаты и хранилища промежуточных сертификатов и списков отзыва.
	 * @param checkRevocation проверять ли отзыв сертификатов цепочки.
	 */
	public CertVerify(PKIXBuilderParameters builderParams, boolean checkRevocation) {
		this.builderParams = builderParams;
		this.checkRevocation = checkRevocation;
	}

	public CertVerifyResult verify(X509Certificate cert, Date date) throws InvalidAlgorithmParameterException {
		try {
			cert.checkValidity(date);
		} catch (CertificateExpiredException e) {
			return new CertVerifyResult(EXPIRED);
		} catch (CertificateNotYetValidException e) {
			return new CertVerifyResult(NOT_YET_VALID);
		}
		try {
			// The copy keeps the stored parameters unchanged while this call adds a store, a
			// target and a date; PKIXParameters.clone copies the store list.
			PKIXBuilderParameters params = (PKIXBuilderParameters) builderParams.clone();
			// The target itself goes into a collection store so that the builder finds it even
			// when no configured store holds it.
			params.addCertStore(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Collections.singleton(cert))));
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(cert);
			params.setTargetCertConstraints(target);
			params.setDate(date);
			// Revocation is off for the build, so missing or failing revocation data cannot be
			// reported as a missing chain.
			params.setRevocationEnabled(false);
			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
			CertPath path;
			try {
				path = builder.build(params).getCertPath();
			} catch (CertPathBuilderException e) {
				// Any build failure maps to NO_CHAIN, whatever its cause.
				return new CertVerifyResult(NO_CHAIN);
			}
			if (checkRevocation) {
				params.setRevocationEnabled(true);
				try {
					CertPathValidator.getInstance("PKIX").validate(path, params);
				} catch (CertPathValidatorException e) {
					return new CertVerifyResult(getResultCode(e.getReason()));
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException(e);
		}
		return new CertVerifyResult(VALID);
	}

	/**
	 * Maps a validator reason to a code; for example, BasicReason.REVOKED gives 4, and reasons not
	 * listed here fall back to NO_CHAIN.
	 */
	private static int getResultCode(CertPathValidatorException.Reason reason) {
		if (reason == BasicReason.REVOKED) {
			return REVOKED;
		} else if (reason == BasicReason.UNDETERMINED_REVOCATION_STATUS) {
			return NO_REVOCATION_INFO;
		} else if (reason == BasicReason.EXPIRED) {
			return EXPIRED;
		} else if (reason == BasicReason.NOT_YET_VALID) {
			return NOT_YET_VALID;
		}
		return NO_CHAIN;
	}
}
