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
 * This class provides a directory CertStore implementation of <code>java.security.cert.CertStore</code> interface.
 * 
 * @see by.peltelin.certstore.dir.DirectoryCertStoreParameters DirectoryCertStoreParameters
 * @see by.peltelin.certstore.dir.DirectoryCertStoreConfig DirectoryCertStoreConfig
 * @see by.peltelin.certstore.dir.SingleDirectoryCertStore SingleDirectoryCertStore
 * @see java.security.cert.CertStore java.security.cert.CertStore
 */
public class DirectoryCertStore extends CertStoreSpi {
    private DirectoryCertStoreParameters params;

    private X509CertDirEntry certsDir;
    private X509CRLDirEntry crlsDir;

    /**
     * Create <code>DirectoryCertStore</code> CertStore using <code>DirectoryCertStoreParameters</code>. 
     * @param certstoreparameters <code>DirectoryCertStoreParameters</code> instance
     * @throws InvalidAlgorithmParameterException
     */
    public DirectoryCertStore(CertStoreParameters certstoreparameters)
        throws InvalidAlgorithmParameterException {
        super(certstoreparameters);

        if (Util.isDebug()) {
            Util.log(Util.getClassName(this) + ".new(" + certstoreparameters + ")");
        }

        if (certstoreparameters == null) {
            params = new DirectoryCertStoreParameters(DirectoryCertStoreConfig.getInstance().getStorePath());
        }
        else if (!(certstoreparameters instanceof DirectoryCertStoreParameters)) {
            throw new InvalidAlgorithmParameterException("Parameter must be a by.peltelin.store.dir.DirectoryCertStoreParameters instance.");
        }
        else {
            params = (DirectoryCertStoreParameters) certstoreparameters;
        }

        try {
            load();
        }
        catch (CertificateException e) {
            InvalidAlgorithmParameterException e1 = new InvalidAlgorithmParameterException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        catch (CRLException e) {
            InvalidAlgorithmParameterException e1 = new InvalidAlgorithmParameterException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        catch (IOException e) {
            InvalidAlgorithmParameterException e1 = new InvalidAlgorithmParameterException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Open the certificates and crl's directories.
     * 
     * @throws CertificateException
     * @throws CRLException
     * @throws IOException
     */
    private void load() throws CertificateException, CRLException, IOException {
        certsDir = new X509CertDirEntry(params.getCertsPath());
        crlsDir = new X509CRLDirEntry(params.getCRLsPath());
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
    public Collection<X509Certificate> engineGetCertificates(CertSelector certselector) throws CertStoreException {
        if (Util.isDebug()) {
            Util.log(Util.getClassName(this) + ".engineGetCertificates(" + Util.getClassName(certselector) + ")");
        }

        try {
            if (Util.isDebug()) {
                Util.log("selector: " + X509CertSelector.toString(certselector));
            }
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
