package by.peltelin.crypto.provider;

/**
 * Provide destroy method for secret data wiping.
 */
public interface Destroyable {
	/**
	 * Clears secret data.
	 */
	public void destroy();
}
