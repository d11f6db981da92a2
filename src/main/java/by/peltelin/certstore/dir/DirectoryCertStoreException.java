package by.peltelin.certstore.dir;

import java.security.ProviderException;

/**
 * Thrown to indicate that a DirectoryCertStore or SingleDirectoryCertStore exception occurs.
 * 
 */
public class DirectoryCertStoreException extends ProviderException {
	private static final long serialVersionUID = 8502621677287272374L;

	public DirectoryCertStoreException() {
    	super();
    }

    /**
     * Construct a new exception with a string description of the event. 
     * @param msg string
     */
    public DirectoryCertStoreException(String msg) {
        super(msg);
    }

    /**
     * Construct a new exception with <code>Throwable</code> description of the event. 
     * @param t cause of the exception
     */
    public DirectoryCertStoreException(Throwable t) {
        super(t.getMessage());
        initCause(t);
    }
}
