/*
 * Checked exception thrown by the Bhf hashing calls; every constructor passes its message and
 * cause straight to Exception.
 */
package by.peltelin.crypto.avcryptj;

class BHFException extends Exception {

	private static final long serialVersionUID = 7124097286914456412L;

	BHFException() {
		super();
	}

	BHFException(String message) {
		super(message);
	}

	BHFException(String message, Throwable throwable) {
		super(message, throwable);
	}

	BHFException(Throwable throwable) {
		super(throwable);
	}
}
