package by.peltelin.edoc.client;

/** Ошибка при работе с электронным документом или с сервисом.
 */
public class AvDocException extends Exception {

	private static final long serialVersionUID = 1L;

	public AvDocException(String message) {
		super(message);
	}

	public AvDocException(String message, Throwable cause) {
		super(message, cause);
	}
}
