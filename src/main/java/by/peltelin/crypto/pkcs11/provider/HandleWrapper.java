/*
 * Gives the PKCS#11 object handle that an implementing wrapper holds.
 */
package by.peltelin.crypto.pkcs11.provider;

public interface HandleWrapper
{
	public abstract long getHandle();
}
