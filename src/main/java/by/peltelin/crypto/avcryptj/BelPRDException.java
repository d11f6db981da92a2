package by.peltelin.crypto.avcryptj;

/**
 * General exception for BelPRD algorithm
 */
public class BelPRDException extends Exception {

	private static final long serialVersionUID = 7823462548846199613L;

	/**
	 * Create new exception.
	 */
	public BelPRDException() {
		super();
	}

	/**
	 * Create new exception.
	 */
	public BelPRDException(String s) {
		super(s);
	}

	/**
	 * Create new exception.
	 */
	public BelPRDException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Create new exception.
	 */
	public BelPRDException(String s, Throwable throwable) {
		super(s, throwable);
	}
}
