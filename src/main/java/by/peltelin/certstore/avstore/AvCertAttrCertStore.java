/*
 * Answers attribute certificate lookups for a CertStore provider from an XML storage file whose
 * path comes from AvCertStoreParameters. The constructor accepts only that parameter type. Each
 * lookup builds a new AvStoreX509AttrCertList from the path, which parses the file and keeps
 * attribute certificate rows, and then applies the selector. If the path is marked as the default
 * location and no regular file is there, the lookup returns an empty list instead of failing.
 * Certificate and I/O errors are wrapped in CertStoreException.
 */
package by.peltelin.certstore.avstore;

import by.peltelin.certstore.AttrCertSelector;
import by.peltelin.certstore.AttrCertStoreSpi;
import by.peltelin.certstore.Util;
import by.peltelin.crypto.x509.X509AttributeCertificate;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Attribute certificate store that uses the Peltelin XML data storage format.
 * 
 */
public class AvCertAttrCertStore extends AttrCertStoreSpi {

    private AvCertStoreParameters params;

    public AvCertAttrCertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
        super(params);
        if (Util.isDebug()) {
            Util.log(Util.getClassName(this) + ".new(" + params + ")");
        }
        // A null argument also fails instanceof, so it is rejected here too, but only after the
        // superclass constructor and the debug log have already seen it.
        if (!(params instanceof AvCertStoreParameters)) {
            throw new InvalidAlgorithmParameterException("Parameter must be a by.peltelin.store.avstore.AvCertAttrCertStore instance.");
        }
        this.params = ((AvCertStoreParameters) params);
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
            String storePath = params.getStorePath();
            final List<X509AttributeCertificate> result;
            // Only the default location is allowed to be missing; for any other path a missing
            // file makes the list constructor throw IOException, which is rethrown below as
            // CertStoreException.
            if ((params.isDefaultAppData()) && !AvStoreX509AttrCertList.isFileExists(new File(storePath))) {
                if (Util.isDebug()) {
                    Util.log("default APP_DATA file does not exist");
                }
                // This is the shared immutable empty list, so callers cannot add to the result in
                // this case.
                result = Collections.emptyList();
            }
            else {
                //load avstore
                AvStoreX509AttrCertList store = new AvStoreX509AttrCertList(storePath);
                // A new list object is made on every call, so the file is parsed again each time
                // and the list's modified-time check never carries over between calls.
                result = store.getCertificates(selector);
            }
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
