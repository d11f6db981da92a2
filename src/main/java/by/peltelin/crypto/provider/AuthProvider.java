package by.peltelin.crypto.provider;

import java.security.Provider;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Abstract provider with login support for PKCS#11 slots.
 */
public abstract class AuthProvider extends Provider implements Pkcs11SlotIntf {
	private static final long serialVersionUID = -5161985674671080460L;

	protected AuthProvider(String name, double version, String info) {
		super(name, version, info);
	}

	/**
	 * Perform the actual authentication using the provided CallbackHandler.
	 * 
	 * @param subject
	 *            the Subject that will be populated with the credentials
	 * @param handler
	 *            used to communicate with the current caller
	 * @throws LoginException
	 *             if the login operation fails
	 */
	public abstract void login(Subject subject,
			javax.security.auth.callback.CallbackHandler handler)
			throws LoginException;

	/**
	 * Logout the user.
	 * 
	 * @throws LoginException
	 *             if the logout operation fails
	 */
	public abstract void logout() throws LoginException;

	/**
	 * Logout the user on the specified PKCS#11 slot ID.
	 * 
	 * @param slotId
	 *            the PKCS#11 slot ID
	 * @throws LoginException
	 *             if the logout operation fails
	 */
	public abstract void logout(int slotId) throws LoginException;

	/**
	 * Set the CallbackHandler which should be used to communicate with the
	 * current caller.
	 * 
	 * @param handler
	 *            used to communicate with the current caller
	 */
	public abstract void setCallbackHandler(
			javax.security.auth.callback.CallbackHandler handler);

	/**
	 * Clean up and release resources used by the AuthProvider.
	 */
	public abstract void close();

	/**
	 * Changes the password of the given slot.
	 */
	public abstract void setPassword(long slotID, char[] oldPasswd,
			char[] newPasswd);

	/**
	 * 
	 * @param slotID
	 *            PKCS#11 slot ID
	 * @return information about PKCS#11 token
	 */
	public abstract Pkcs11TokenInfo getPkcs11TokenInfo(int slotID);
}
