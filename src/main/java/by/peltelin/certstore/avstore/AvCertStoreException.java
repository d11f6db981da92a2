package by.peltelin.certstore.avstore;

import java.security.ProviderException;

/**
 * This exception indicates that an error occurred in the Peltelin certificate store.
 * 
 */
public class AvCertStoreException extends ProviderException {

    private static final long serialVersionUID = 1034528946524860422L;

    /**
     * Constructs an AvCertStoreException with no detail message. 
     */
    public AvCertStoreException() {
        super();
    }

    public AvCertStoreException(String msg) {
        super(msg);
    }

    public AvCertStoreException(Throwable t) {
        super(t.getMessage());
        initCause(t);
    }
}
