package by.peltelin.certstore;

import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * An attribute certificate store that exists within a <code>Collection</code>. 
 *
 */
public class CollectionAttrCertStore extends AttrCertStoreSpi {

	private CollectionCertStoreParameters params;


	/**
	 * Creates a CollectionAttrCertStore with the specified <code>Collection</code>
	 * 
	 * @param params a <code>CollectionCertStoreParameters</code> specifying the Collection from which 
	 * certificates and CRLs will be retrieved
	 * @exception InvalidAlgorithmParameterException if <code>params</code> is inappropriate for this <code>CertStore</code>
	 * 
	 */
	public CollectionAttrCertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
		super(params);
		if (Util.isDebug()) {
			Util.log(Util.getClassName(this) + ".new(" + params + ")");
		}
		if (!(params instanceof CollectionCertStoreParameters)) {
			throw new InvalidAlgorithmParameterException("Parameter must be a "+
					"by.peltelin.store.dir.CollectionCertStoreParameters"+
			" instance.");
		}

		this.params = (CollectionCertStoreParameters)params;
	}

	/* (non-Javadoc)
	 * @see by.peltelin.certstore.AttrCertStoreSpi#engineGetAttributeCertificates(by.peltelin.certstore.AttrCertSelector)
	 */
	public Collection<? extends X509AttributeCertificate> engineGetAttributeCertificates(AttrCertSelector selector) throws CertStoreException {
		Collection<?> coll = params.getCollection();
		if (coll==null) {
			throw new CertStoreException("Collection is null");
		}
		// The collection may be altered in another thread while it is iterated.
		// So we will try to collect certificates from collection 10 times, ignoring ConcurrentModificationExceptions.
		for (int c=0; c<10; c++) {
			try {
				HashSet<X509AttributeCertificate> result = new HashSet<X509AttributeCertificate>();
				Iterator<?> i = coll.iterator();
				if (selector != null) {
					while (i.hasNext()) {
						Object o = i.next();
						if (o instanceof X509AttributeCertificate) {
							if (selector.match((X509AttributeCertificate) o)) {
								result.add((X509AttributeCertificate)o);
							}
						}
					}
				} else {
					while (i.hasNext()) {
						Object o = i.next();
						if (o instanceof X509AttributeCertificate) {
							result.add((X509AttributeCertificate) o);
						}
					}
				}
				return result;
			} catch (ConcurrentModificationException ex) {
				//try again
			}
		}

		// we were unable to collect data 10 times
		throw new ConcurrentModificationException("Too many ConcurrentModificationExceptions");
	}
}
