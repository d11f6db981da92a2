package by.peltelin.certstore.dir;

import by.peltelin.certstore.Util;
import by.peltelin.certstore.X509CRLSelector;
import by.peltelin.certstore.X509CertSelector;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * This class provides a single directory CertStore implementation of <code>java.security.cert.CertStore</code> interface.
 * 
 * @see by.peltelin.certstore.dir.SingleDirectoryCertStoreParameters SingleDirectoryCertStoreParameters
 * @see by.peltelin.certstore.dir.DirectoryCertStoreConfig DirectoryCertStoreConfig
 * @see java.security.cert.CertStore java.security.cert.CertStore
 */
public class SingleDirectoryCertStore extends CertStoreSpi {
    private SingleDirectoryCertStoreParameters params;

    /**
     * Create <code>SingleDirectoryCertStore</code> CertStore using <code>SingleDirectoryCertStoreParameters</code>. 
     * @param certstoreparameters <code>SingleDirectoryCertStoreParameters</code> instance
     * @throws InvalidAlgorithmParameterException
     */
    public SingleDirectoryCertStore(CertStoreParameters certstoreparameters) throws InvalidAlgorithmParameterException
    {
    	super(certstoreparameters);

    	if (Util.isDebug()) {
    		Util.log(Util.getClassName(this) + ".new(" + certstoreparameters + ")");
    	}

    	if (!(certstoreparameters instanceof SingleDirectoryCertStoreParameters)) {
    		throw new InvalidAlgorithmParameterException("Parameter must be a by.peltelin.store.dir.SingleDirectoryCertStoreParameters instance.");
    	}

    	params = (SingleDirectoryCertStoreParameters) certstoreparameters;
    }

    /** 
     * Returns a collection of X509CRLs which match the specified CRLSelector criteria.
     *
     * @param crlselector A CRLSelector to determine which CRLs should be returned.
     * @return collection of X509CRLs matching the criteria.
     * @throws CertStoreException
     */
    @Override
    public Collection<X509CRL> engineGetCRLs(CRLSelector crlselector) throws CertStoreException {
    	if (Util.isDebug()) {
    		Util.log(Util.getClassName(this) + ".engineGetCRLs(" + Util.getClassName(crlselector) + ")");
    	}

    	try {
    		if (Util.isDebug()) {
    			Util.log("selector: " + X509CRLSelector.toString(crlselector));
    		}

    		X509CRLDirEntry crlsDir = new X509CRLDirEntry(params.getStorePath());

    		List<X509CRL> result = crlsDir.getCRLs(crlselector);

    		if (Util.isDebug()) {
    			Util.log(Util.getClassName(this) + ".engineGetCRLs(), result: " + result.size());
    		}

    		return result;
    	}
    	catch (IOException e) {
    		throw new CertStoreException(e);
    	}
    	catch (CertificateException e) {
    		throw new CertStoreException(e);
    	}
    	catch (CRLException e) {
    		throw new CertStoreException(e);
    	}
    }

    /** 
     * Returns a collection of X509Certificates which match the specified CertSelector criteria.
     *
     * @param certselector A CertSelector to determine which certificates should be returned.
     * @return collection of X509Certificates matching the criteria.
     * @throws CertStoreException
     */
    @Override
    public Collection<X509Certificate> engineGetCertificates(CertSelector certselector) throws CertStoreException
    {
    	if (Util.isDebug()) {
    		Util.log(Util.getClassName(this) + ".engineGetCertificates(" + Util.getClassName(certselector) + ")");
    	}

    	try {
    		if (Util.isDebug()) {
    			Util.log("selector: " + X509CertSelector.toString(certselector));
    		}

    		X509CertDirEntry certsDir = new X509CertDirEntry(params.getStorePath());

    		List<X509Certificate> result = certsDir.getCertificates(certselector);

    		if (Util.isDebug()) {
    			Util.log(Util.getClassName(this) + ".engineGetCertificates(), result: " + result.size());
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
