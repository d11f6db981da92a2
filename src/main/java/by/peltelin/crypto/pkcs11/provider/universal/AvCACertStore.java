/*
 * Serves certificates and CRLs that native code loads from the JNI library, which the constructor
 * loads. Each engineGet call has a native method fill a fresh HashSet, then removes the entries
 * the selector rejects; a null selector returns everything loaded. generateCertificate and
 * generateCRL parse encoded bytes with one shared, lazily created X.509 CertificateFactory and add
 * the results to a given collection. Parse and other errors are swallowed in these two methods, so
 * bad input adds nothing and throws nothing.
 */
package by.peltelin.crypto.pkcs11.provider.universal;

import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.util.NativeLibraryLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.ProviderException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AvCACertStore extends CertStoreSpi {
	
	/**
	 * Created on first use by either generate method and then shared by both.
	 */
	private CertificateFactory cf;

	/**
	 * Creates a <code>CertStoreSpi</code> object using the parameters specified
	 * in <code>params</code>.
	 *
	 * @param params the initialization parameters (may be <code>null</code>)
	 * @throws InvalidAlgorithmParameterException
	 *             if the initialization parameters are inappropriate for this
	 *             <code>CertStoreSpi</code>
	 */
	public AvCACertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
		super(params);
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".new(" + params + ")");
		}
		// load lib
		NativeLibraryLoader libraryLoader;
		// The native methods below need this library loaded before they are called; an IOException
		// becomes an unchecked ProviderException, so creating the store fails at once.
		try {
			libraryLoader = NativeLibraryLoader.getInstance("avjceprov");
			libraryLoader.loadLibrary("AvUniversalJNI");
		} catch (IOException e) {
			throw new ProviderException(e.getMessage(), e);
		}
	}

	/**
	 * Fills the given set in place; errors surface as CertStoreException.
	 */
	private native void loadMSCertificates(Set<X509Certificate> result) throws CertStoreException;

	private native void loadMSCRLs(Set<X509CRL> result) throws CertStoreException;

	@SuppressWarnings("unchecked")
	private void generateCertificate(byte[] data, Collection<Certificate> certCollection) {
		try {
			if (cf == null) {
				cf = CertificateFactory.getInstance("X.509");
			}
			Collection<? extends Certificate> c = (Collection<? extends Certificate>) cf.generateCertificates(new ByteArrayInputStream(data));
			if (Util.isDebug()) {
				for (Certificate cert : c) {
					Util.debug((X509Certificate) cert);
				}
			}
			// All certificates found in the data are added; the parse error and Throwable handlers
			// below make sure nothing escapes to the caller.
			certCollection.addAll(c);
		} catch (CertificateException e) {
			if (Util.isDebug()) {
				Util.log("cert parse error");
				e.printStackTrace();
			}
		} catch (Throwable t) {
			if (Util.isDebug()) {
				Util.log("unexpected error");
				t.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void generateCRL(byte[] data, Collection<CRL> crlCollection) {
		try {
			if (cf == null) {
				cf = CertificateFactory.getInstance("X.509");
			}
			Collection<? extends CRL> c = (Collection<? extends CRL>) cf.generateCRLs(new ByteArrayInputStream(data));
			if (Util.isDebug()) {
				for (CRL crl : c) {
					Util.debug((X509CRL) crl);
				}
			}
			crlCollection.addAll(c);
		} catch (CertificateException e) {
			if (Util.isDebug()) {
				Util.log("crl parse error");
				e.printStackTrace();
			}
		} catch (Throwable t) {
			if (Util.isDebug()) {
				Util.log("unexpected error");
				t.printStackTrace();
			}
		}
	}

	@Override
	public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) throws CertStoreException {
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".engineGetCertificates(" + Util.getClassName(selector) + ")");
		}
		// A HashSet collapses duplicates, since Certificate.equals compares encoded forms.
		Set<X509Certificate> result = new HashSet<X509Certificate>();
		loadMSCertificates(result);
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetCertificates(" + Util.getClassName(selector) + "): loaded entries count: " + result.size());
		}
		if (Util.isDebug()) {
			Util.log("apply selector: " + Util.toString(selector));
		}
		if (selector != null) {
			// Iterator.remove drops entries during iteration without a
			// ConcurrentModificationException.
			for (Iterator<X509Certificate> iterator = result.iterator(); iterator.hasNext();) {
				X509Certificate next = iterator.next();
				if (Util.isDebug()) {
					Util.debug(next);
				}
				boolean match = selector.match(next);
				if (Util.isDebug()) {
					Util.log("selector match: " + match);
				}
				if (!match) {
					iterator.remove();
				}
			}
		}
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".engineGetCertificates(), result: " + result.size());
		}
		return result;
	}

	@Override
	public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) throws CertStoreException {
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".engineGetCRLs(" + Util.getClassName(selector) + ")");
		}
		// Same flow as engineGetCertificates: native fill into a fresh set, then selector
		// filtering.
		Set<X509CRL> result = new HashSet<X509CRL>();
		loadMSCRLs(result);
		if (Util.isDebug()) {
			Util.log(getClass().getName() + ".engineGetCRLs(" + Util.getClassName(selector) + "): loaded entries count: " + result.size());
		}
		if (Util.isDebug()) {
			Util.log("apply selector: " + Util.toString(selector));
		}
		if (selector != null) {
			for (Iterator<X509CRL> iterator = result.iterator(); iterator.hasNext();) {
				X509CRL next = iterator.next();
				if (Util.isDebug()) {
					Util.debug(next);
				}
				boolean match = selector.match(next);
				if (Util.isDebug()) {
					Util.log("selector match: " + match);
				}
				if (!match) {
					iterator.remove();
				}
			}
		}
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".engineGetCRLs(), result: " + result.size());
		}
		// A new mutable set is returned on each call, so changes made by the caller do not affect
		// later calls.
		return result;
	}

}
