/*
 * Checked exception for certificate path search failures; each constructor passes its message and
 * cause straight to Exception unchanged.
 */
package by.peltelin.certstore;

public class GeneralCertPathException extends Exception {

	private static final long serialVersionUID = 1525909885249235606L;

	public GeneralCertPathException() {
		super();
	}

	public GeneralCertPathException(String message) {
		super(message);
	}

	public GeneralCertPathException(Throwable cause) {
		super(cause);
	}

	public GeneralCertPathException(String message, Throwable cause) {
		super(message, cause);
	}

}
