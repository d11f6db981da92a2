package by.peltelin.certstore;

import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.util.Collection;

/**
 * The Service Provider Interface (SPI) for the AttrCertStore class.
 * 
 */
public abstract class AttrCertStoreSpi {
    /**
     * Creates an AttrCertStoreSpi with the specified parameters.
     * 
     * @param params
     *            the initialization parameters (maybe {@code null})
     * @exception InvalidAlgorithmParameterException
     *                if the specified initialization parameters are inappropriate for this AttrCertStoreSpi
     */
    public AttrCertStoreSpi(CertStoreParameters params) throws InvalidAlgorithmParameterException {
    }

    /**
     * Returns a Collection of attribute certificates that match the specified selector.
     * 
     * @param selector
     *            A AttrCertSelector used to select which attribute certificates should be returned
     * @return A {@code Collection} of attribute certificates that match the specified selector (never {@code null})
     * @exception CertStoreException
     *                if an exception occurs
     */
    public abstract Collection<? extends X509AttributeCertificate> engineGetAttributeCertificates(AttrCertSelector selector)
            throws CertStoreException;
}
