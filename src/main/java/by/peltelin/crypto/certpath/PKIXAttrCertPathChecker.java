package by.peltelin.crypto.certpath;

import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.util.Collection;

/**
 * An additional check of an attribute certificate, carried in {@link AvPKIXParameters}.
 */
public abstract class PKIXAttrCertPathChecker implements Cloneable {

	/**
	 * Checks the attribute certificate against its issuer's certification path.
	 */
	public abstract void check(X509AttributeCertificate attrCert, CertPath certPath, Collection<String> unresolvedCritExts)
			throws CertPathValidatorException;

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
