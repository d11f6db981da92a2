package by.peltelin.edoc.client;

/** Вход с личным ключом не выполнен или не удался.
 */
public class AvLoginException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AvLoginException(String message) {
		super(message);
	}

	public AvLoginException(String message, Throwable cause) {
		super(message, cause);
	}
}
