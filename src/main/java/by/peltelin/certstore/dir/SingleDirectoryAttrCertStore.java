/*
 * CertStore back end that serves attribute certificates from the one directory named in
 * SingleDirectoryCertStoreParameters.
 */
package by.peltelin.certstore.dir;

import by.peltelin.certstore.AttrCertSelector;
import by.peltelin.certstore.AttrCertStoreSpi;
import by.peltelin.certstore.Util;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.List;

public class SingleDirectoryAttrCertStore extends AttrCertStoreSpi {
	/**
	 * Set once in the constructor; the store path used by every query comes from here.
	 */
	private SingleDirectoryCertStoreParameters params;

	public SingleDirectoryAttrCertStore(CertStoreParameters certstoreparameters) throws InvalidAlgorithmParameterException {
		super(certstoreparameters);

		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".new(" + certstoreparameters + ")");
		}

		// Only SingleDirectoryCertStoreParameters is accepted; any other parameter type, including
		// null, is rejected with InvalidAlgorithmParameterException.
		if (!(certstoreparameters instanceof SingleDirectoryCertStoreParameters)) {
			throw new InvalidAlgorithmParameterException("Parameter must be a by.peltelin.store.dir.SingleDirectoryCertStoreParameters instance.");
		}

		params = (SingleDirectoryCertStoreParameters) certstoreparameters;
	}

  @Override
  public Collection<? extends X509AttributeCertificate> engineGetAttributeCertificates(AttrCertSelector selector) throws CertStoreException {
    if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".engineGetAttributeCertificates(" + Util.getClassName(selector) + ")");
		}

		try {
			if (Util.isDebug()) {
				Util.log("selector: " + selector);
			}

      // A new directory entry is built for the store path on every call, so results follow the
      // directory's current contents. The selector decides which certificates go into the returned
      // list.
      X509AttrCertDirEntry certsDir = new X509AttrCertDirEntry(params.getStorePath());

			List<X509AttributeCertificate> result = certsDir.getCertificates(selector);

			if (Util.isDebug()) {
				Util.log(Util.getClassName(this) + ".engineGetAttributeCertificates(), result: " + result.size());
			}

			return result;
		}
		catch (CertificateException e) {
			throw new CertStoreException(e);
		}
    catch (IOException e) {
      throw new CertStoreException(e);
    }
  }
}
