/*
 * Unchecked provider exception raised when the database certificate store settings cannot be used.
 */
package by.peltelin.certstore.db;

public class DatabaseCertStoreException extends java.security.ProviderException {

	private static final long serialVersionUID = 6973718911914524312L;

	public DatabaseCertStoreException() {
	}

	public DatabaseCertStoreException(String arg0) {
		super(arg0);
	}

}
