/*
 * Checked exception signalling that a builder failed to build an object, with an optional cause.
 */
package by.peltelin.crypto.utils;

/** Ошибка при построении объекта построителем.
 */
public class BuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public BuilderException(String message) {
		super(message);
	}

	public BuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
