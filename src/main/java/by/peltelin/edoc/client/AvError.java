package by.peltelin.edoc.client;

/** Последняя ошибка проверки электронного документа.
 */
public class AvError {

	private String message;
	/** Причина ошибки, если она есть. */
	private final Throwable cause;

	public AvError(String message) {
		this(message, null);
	}

	public AvError(String message, Throwable cause) {
		this.message = message;
		this.cause = cause;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
