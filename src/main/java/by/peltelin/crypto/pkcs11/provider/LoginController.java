package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.ProviderException;

/**
 * Class to login to keystore.
 */
public class LoginController implements PKCS11Constants {

	/**
	 * Action interface for PKCS#11 actions.
	 */
	public interface PKCS11Action {
		public boolean handleException(PKCS11Exception ex);
	}

	/**
	 * Abstract class to embed PKCS#11 actions with return type.
	 */
	public abstract static class Action implements PKCS11Action {
		public abstract Object doAction() throws PKCS11Exception;

		@Override
		public boolean handleException(PKCS11Exception ex) {
			return true; // caller will be notified
		}
	}

	/**
	 * Abstract class to embed PKCS#11 actions without return type.
	 */
	public abstract static class VoidAction implements PKCS11Action {
		public abstract void doAction() throws PKCS11Exception;

		@Override
		public boolean handleException(PKCS11Exception ex) {
			return true; // caller will be notified
		}
	}

	/**
	 * Action with return type that can hold an exception.
	 */
	public abstract static class LoginExceptionAction extends Action {

		private Exception exception;

		public Exception getException() {
			return exception;
		}

		public void setException(Exception ex) {
			exception = ex;
		}

	}

	/**
	 * Action without return type that can hold an exception.
	 */
	public abstract static class LoginExceptionVoidAction extends VoidAction {

		private Exception exception;

		public Exception getException() {
			return exception;
		}

		public void setException(Exception ex) {
			exception = ex;
		}

	}

	/**
	 * Does a PKCS#11 action with return type and expects transparent exception handling.
	 * 
	 * @param pkcs11Common
	 *            the token.
	 * @param action
	 *            the action to perform.
	 * @return the result.
	 * @throws ProviderException
	 *             on PKCS#11 exception.
	 */
	public static Object doReleasableAction(Pkcs11Common pkcs11Common, Action action) throws ProviderException {

		return doAction(pkcs11Common, true, action);
	}

	/**
	 * Does a PKCS#11 action without return type and expects transparent exception handling.
	 * 
	 * @param pkcs11Common
	 *            the token.
	 * @param action
	 *            the action to perform.
	 * @throws ProviderException
	 *             on PKCS#11 exception.
	 */
	public static void doReleasableAction(Pkcs11Common pkcs11Common, VoidAction action) throws ProviderException {

		doAction(pkcs11Common, true, action);
	}

	/**
	 * Does a PKCS#11 action with return type and expects transparent exception handling.
	 * 
	 * @param pkcs11Common
	 *            the token.
	 * @param action
	 *            the action to perform.
	 * @return the result.
	 * @throws ProviderException
	 *             on PKCS#11 exception.
	 */
	public static Object doUnreleasableAction(Pkcs11Common pkcs11Common, Action action) throws ProviderException {

		return doAction(pkcs11Common, false, action);
	}

	/**
	 * Does a PKCS#11 action without return type and expects transparent exception handling.
	 * 
	 * @param pkcs11Common
	 *            the token.
	 * @param action
	 *            the action to perform.
	 * @throws ProviderException
	 *             on PKCS#11 exception.
	 */
	public static void doUnreleasableAction(Pkcs11Common pkcs11Common, VoidAction action) throws ProviderException {

		doAction(pkcs11Common, false, action);
	}

	/**
	 * Does a PKCS#11 action with return type. If any PKCS#11 exception occurs it will be transmitted to the JCA interface as a {@link ProviderException}.
	 * 
	 * @param pkcs11Common
	 *            the token.
	 * @param release
	 *            the resource release flag.
	 * @param action
	 *            the action to perform.
	 * @return the result.
	 * @throws ProviderException
	 *             on PKCS#11 exception.
	 */
	public static Object doAction(Pkcs11Common pkcs11Common, boolean release, Action action) {
		boolean wasError = false;
		try {
			// call the action
			return action.doAction();
		} catch(PKCS11Exception ex) {
			if (!isNotLoggedIn(ex)) {
				// not login related exception, so report the error to the
				// caller
				wasError = true;
				if (handleException(action, ex)) {
					PKIUtil.throwProviderException(ex);
				}
				return null;
			} else {
				if (Util.isDebug()) {
					Util.log("LoginController.doActionR, action requires token" + " login");
				}
				try {
					pkcs11Common.login(null);
					// after the login, re-call the action
					return action.doAction();
				} catch (PKCS11Exception ex2) {
					// What? Cannot login to the token?
					wasError = true;
					if (handleException(action, ex2)) {
						PKIUtil.throwProviderException(ex2);
					}
					return null;
				}
			}
		} finally {
			if (wasError || release) {
				pkcs11Common.release();
			}
		}
	}

	/**
	 * Does a PKCS#11 action without return type. If any PKCS#11 exception occurs it will be transmitted to the JCA interface as a {@link ProviderException}.
	 * 
	 * @param pkcs11Common
	 *            the token.
	 * @param release
	 *            the resource release flag.
	 * @param action
	 *            the action to perform.
	 * @throws ProviderException
	 *             on PKCS#11 exception.
	 */
	public static void doAction(Pkcs11Common pkcs11Common, boolean release, VoidAction action) {
		boolean wasError = false;
		try {
			try {
				// call the action
				action.doAction();
				return;
			} catch(PKCS11Exception ex) {
				if (!isNotLoggedIn(ex)) {
					// not login related exception, so report the error to the
					// caller
					wasError = true;
					if (handleException(action, ex)) {
						PKIUtil.throwProviderException(ex);
					}
					return;
				} else {
					if (Util.isDebug()) {
						Util.log("LoginController.doActionV, action requires token" + " login");
					}
					try {
						pkcs11Common.login(null);
						// after the login, re-call the action
						action.doAction();
						return;
					} catch (PKCS11Exception ex2) {
						// What? Cannot login to the token?
						wasError = true;
						if (handleException(action, ex2)) {
							PKIUtil.throwProviderException(ex2);
						}
						return;
					}
				}
			}
		} finally {
			if (wasError || release) {
				pkcs11Common.release();
			}
		}
	}

	/**
	 * Checks whether the given PKCS#11 exception is due to login absence in token. if exception requires login returns <tt>true</tt>.
	 * 
	 * @param exception
	 *            the exception to be checked.
	 * @return the login status.
	 */
	private static boolean isNotLoggedIn(Exception exception) {
		if (exception instanceof PKCS11Exception) {
			PKCS11Exception pe = (PKCS11Exception) exception;
			if (pe.getErrorCode() == CKR_USER_NOT_LOGGED_IN) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exception handler.
	 * 
	 * @param action
	 *            the action.
	 * @param exception
	 *            the exception.
	 * @return the status.
	 */
	private static boolean handleException(PKCS11Action action, PKCS11Exception exception) {
		boolean result = action.handleException(exception);
		if (Util.isDebug() && !result) {
			Util.log("exception below ignored by caller");
			exception.printStackTrace();
		}
		return result;
	}

}
