package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Pkcs11TokenInfo;

import iaik.pkcs.pkcs11.wrapper.CK_SESSION_INFO;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.ProviderException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Pkcs11VirtualToken implements PKCS11Constants {

	static final int DEFAULT_MAX_RW_SESSIONS_COUNT = 10_000;

	/**
	 * Zero or a negative value means derive this limit from the token's max RW session count; see
	 * the pool constructor.
	 */
	static final int maxOperationSessionCount = Integer.getInteger("by.peltelin.crypto.provider.p11smgr.operation", 0);

	static final int maxObjectSessionCount = Integer.getInteger("by.peltelin.crypto.provider.p11smgr.object", 0);

	private final PKCS11 pkcs11;

	private final long slotId;

	private final String libraryPath;

	private final long virtualSlotId;

	private final Pkcs11SessionPool sessionPool;

	private boolean isLoggedIn;

	private String defaultPassword;

	private PublicKeyFactory publicKeyFactory;

	private boolean cachingEnabled;

	private CK_TOKEN_INFO cachedInfo;

	Pkcs11VirtualToken(PKCS11 pkcs11, String libraryPath, long slotId, long virtualSlotId) throws PKCS11Exception {
		this.pkcs11 = pkcs11;
		this.libraryPath = libraryPath;
		this.slotId = slotId;
		this.virtualSlotId = virtualSlotId;

		this.defaultPassword = "password";

		// The pool is built last because its constructor reads token info through getInfo(), which
		// needs the library path and slot id already set. That constructor throws
		// ProviderException if the session limits are invalid, so a bad limit makes this token's
		// construction fail.
		this.sessionPool = new Pkcs11SessionPool(this);
	}

	public final PKCS11 getPkcs11() {
		return pkcs11;
	}

	public String getLibraryPath() {
		return libraryPath;
	}

	public final long getSlotId() {
		return slotId;
	}

	public final long getVirtualSlotId() {
		return virtualSlotId;
	}

	public int getSessionCount() {
		return sessionPool.getSessionCount();
	}

	public void setPublicKeyFactory(PublicKeyFactory publicKeyFactory) {
		this.publicKeyFactory = publicKeyFactory;
	}

	public PublicKeyFactory getPublicKeyFactory() {
		return publicKeyFactory;
	}

	/**
	 * Gets session from pool. If session is not found creates a new one.
	 *
	 * @throws PKCS11Exception If fails.
	 */
	public final Pkcs11Session getOperationSession() throws PKCS11Exception {
		// Throws ProviderException when the operation pool is full and every session is locked.
		return sessionPool.getOperationSession();
	}

	/**
	 * Gets session from pool. If session is not found creates a new one.
	 *
	 * @throws PKCS11Exception If fails.
	 */
	public final Pkcs11Session getObjectSession() throws PKCS11Exception {
		return sessionPool.getObjectSession();
	}

	/**
	 * Indicates whether caching is enabled.
	 *
	 * @return true, if caching is enabled.
	 */
	public final boolean isCachingEnabled() {
		return cachingEnabled;
	}

	final void setCachingEnabled(boolean cachingEnabled) {
		this.cachingEnabled = cachingEnabled;
	}

	/**
	 * Finds locked session.
	 *
	 * @param sessionId Session id.
	 * @throws ProviderException If failed to find operation session.
	 */
	public Pkcs11Session findLockedSession(long sessionId) {
		return sessionPool.findLockedSession(sessionId);
	}

	/**
	 * Releases session.
	 *
	 * @param session Session. Should be locked.
	 */
	public final void releaseSession(Pkcs11Session session) {
		sessionPool.releaseSession(session);
	}

	/**
	 * Checks all session pool elements.
	 */
	public final void checkSessions() {
		sessionPool.checkSessions();
	}

	/**
	 * Checks session.
	 *
	 * @param sessionId Session id.
	 * @throws PKCS11Exception Upon failed call.
	 */
	private void checkSession(long sessionId) throws PKCS11Exception {
		// The result is discarded; only the exception matters to callers.
		pkcs11.C_GetSessionInfo(sessionId);
	}

	/**{@inheritDoc}*/
	@Override
	public String toString() {
		try {
			CK_TOKEN_INFO tokenInfo = getTokenInfo();
			return tokenInfo.toString();
		} catch (PKCS11Exception e) {
			// Returns null instead of throwing when the token cannot be queried.
			return null;
		}
	}

	private CK_TOKEN_INFO getTokenInfo() throws PKCS11Exception {
		// With caching disabled every call queries the token. With caching enabled the first
		// result is kept, and nothing here ever refreshes it.
		if (!cachingEnabled || cachedInfo == null)
			cachedInfo = pkcs11.C_GetTokenInfo(slotId);

		return cachedInfo;
	}

	/**
	 * Gets token info.
	 *
	 * @return Token info.
	 */
	public Pkcs11TokenInfo getInfo() throws PKCS11Exception {
		CK_TOKEN_INFO tokenInfo = getTokenInfo();
		// Built from the real slot id, not the virtual one.
		return new PKCS11TokenInfoImpl(libraryPath, slotId, tokenInfo);
	}

	/**
	 * Initializes token.
	 *
	 * @param slotId slot ID.
	 * @param label Label.
	 * @param soPassword SO password.
	 * @throws PKCS11Exception Upon failed call.
	 */
	public synchronized void initToken(long slotId, String label, char[] soPassword) throws PKCS11Exception {
		// PKCS#11 token labels are a fixed 32 characters, blank-padded. This uses the slotId
		// argument, not this token's slot.
		char[] labelChars = iaik.pkcs.pkcs11.Util.toPaddedCharArray(label, 32, ' ');

		pkcs11.C_InitToken(slotId, soPassword, labelChars);
	}

	public synchronized void initPin(char[] password) throws PKCS11Exception {
		Pkcs11Session session = getObjectSession();

		try {
			long sessionId = session.getSessionId();
			pkcs11.C_InitPIN(sessionId, password);
		} finally {
			releaseSession(session);
		}
	}

	/**
	 * Logs in as user.
	 *
	 * @param password User password.
	 * @throws PKCS11Exception Upon failed call.
	 */
	public void login(char[] password) throws PKCS11Exception {
		loginAs(password, CKU_USER);
	}

	/**
	 * Logs in as given user type.
	 *
	 * @param password User password.
	 * @param whom type of user.
	 * @throws PKCS11Exception Upon failed call.
	 */
	public synchronized void loginAs(char[] password, long whom) throws PKCS11Exception {
		if (Util.isDebug())
			Util.log("loginAs: " + whom);

		Pkcs11Session session = getObjectSession();

		try {
			long sessionId = session.getSessionId();
			CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(sessionId);
			// PKCS#11 login state is shared by all sessions of the application, so C_Login is
			// skipped when this session already shows the requested login. Calling it again would
			// fail with CKR_USER_ALREADY_LOGGED_IN.
			if (checkSessionLoginState(sessionInfo, whom)) {
				if (Util.isDebug())
					Util.log("user is logged in");
			} else {
				if (Util.isDebug())
					Util.log("user is not logged in, do login");
				pkcs11.C_Login(session.getSessionId(), whom, getPassword(password));
			}

			// Set both when the login was already present and after a fresh C_Login.
			isLoggedIn = true;
		} finally {
			releaseSession(session);
		}
	}

	private boolean checkSessionLoginState(CK_SESSION_INFO sessionInfo, long whom) {
		// A user counts as logged in in either the R/W or R/O user state. Any whom other than
		// CKU_USER is checked against the R/W SO state only.
		if (whom == CKU_USER)
			return sessionInfo.state == CKS_RW_USER_FUNCTIONS || sessionInfo.state == CKS_RO_USER_FUNCTIONS;
		else
			return sessionInfo.state == CKS_RW_SO_FUNCTIONS;
	}

	private boolean checkSessionLoginState(CK_SESSION_INFO sessionInfo) {
		return sessionInfo.state == CKS_RW_USER_FUNCTIONS || sessionInfo.state == CKS_RO_USER_FUNCTIONS  ||
				sessionInfo.state == CKS_RW_SO_FUNCTIONS;
	}

	/**
	 * Changes user password.
	 *
	 * @param oldPassword Old password.
	 * @param newPassword New password.
	 * @throws PKCS11Exception Upon failed call.
	 */
	public synchronized void setPassword(char[] oldPassword, char[] newPassword) throws PKCS11Exception {
		Pkcs11Session session = getObjectSession();

		try {
			long sessionId = session.getSessionId();
			CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(sessionId);
			// If a user or SO login is already present, the PIN is changed directly; otherwise the
			// code logs in as user with the old PIN first.
			if (checkSessionLoginState(sessionInfo))
				pkcs11.C_SetPIN(session.getSessionId(), getPassword(oldPassword), newPassword);
			else {
				pkcs11.C_Login(session.getSessionId(), CKU_USER, getPassword(oldPassword));
				pkcs11.C_SetPIN(session.getSessionId(), getPassword(oldPassword), newPassword);
			}
		} finally {
			releaseSession(session);
		}
	}

	/**
	 * Logs out as user.
	 *
	 * @throws PKCS11Exception Upon failed call.
	 */
	public synchronized void logout() throws PKCS11Exception {
		if (Util.isDebug())
			Util.log("logout");

		Pkcs11Session session = getObjectSession();

		try {
			long sessionId = session.getSessionId();
			CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(sessionId);
			// C_Logout is called only when the session shows a user or SO login; isLoggedIn is
			// cleared either way.
			if (checkSessionLoginState(sessionInfo)) {
				if (Util.isDebug())
					Util.log("user is logged in, do logout");
				pkcs11.C_Logout(sessionId);
			} else {
				if (Util.isDebug())
					Util.log("user was not logged in");
			}
			isLoggedIn = false;
		} finally {
			releaseSession(session);
		}
	}

	/**
	 * Logs in as user if not already logged in.
	 *
	 * @param password User password.
	 * @throws PKCS11Exception Upon failed call.
	 */
	public synchronized void ensureLoggedIn(char[] password) throws PKCS11Exception {
		// Relies on the local flag only and does not query the token's login state.
		if (!isLoggedIn)
			login(password);
	}

	/**
	 * Gets serial number of the token.
	 *
	 * @return Serial number of the token.
	 * @throws PKCS11Exception Upon failed call.
	 */
	public String getSerialNumber() throws PKCS11Exception {
		CK_TOKEN_INFO tokenInfo = getTokenInfo();
		// The serial number field is fixed-width and blank-padded, and the padding is kept in the
		// returned string.
		return new String(tokenInfo.serialNumber);
	}

	/**
	 * Get password.
	 *
	 * @param password Password, may be null.
	 * @return Given password if not null or default password.
	 * @throws PKCS11Exception Upon failed call.
	 */
	private char[] getPassword(char[] password) throws PKCS11Exception {
		// A null password falls back to the default password, which is copied into a new array on
		// each call.
		if (password != null)
			return password;

		return defaultPassword.toCharArray();
	}

	/**
	 * Gets default password.
	 *
	 * @return Default password value.
	 */
	public final String getDefaultPassword() {
		return defaultPassword;
	}

	/**
	 * Sets default password.
	 *
	 * @param defaultPassword Default password value.
	 */
	public final void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	/**
	 * Closes all open sessions.
	 *
	 * @throws PKCS11Exception Upon failed call.
	 */
	public final void closeAllSessions() throws PKCS11Exception {
		// Closes every session on the slot at the token, but leaves pool entries in place;
		// closePoolSessions empties the pool.
		pkcs11.C_CloseAllSessions(slotId);
	}

	/**
	 * Closes all open sessions from pool.
	 *
	 * @throws PKCS11Exception Upon failed call.
	 */
	public final void closePoolSessions() throws PKCS11Exception {
		sessionPool.closeAllSessions();
	}

	/**
	 * Closes session.
	 *
	 * @param sessionId Session id.
	 * @throws PKCS11Exception Upon failed call.
	 */
	public final void closeSession(long sessionId) throws PKCS11Exception {
		// Throws ProviderException if the id is not a pooled operation session. The finally block
		// drops the id from the pool even when closing fails.
		Pkcs11Session session = sessionPool.findLockedSession(sessionId);

		try {
			session.close(this);
		} finally {
			// Locks the map itself, the same monitor every pool method uses for this map.
			synchronized (sessionPool.operationSessionsPool) {
				sessionPool.operationSessionsPool.remove(sessionId);
			}
		}
	}

	/**
	 * Closes pooled sessions and checks whether the token's slot is still present.
	 *
	 * @return true if token is still connected.
	 * @throws PKCS11Exception Upon failed call.
	 */
	public boolean reInitialize() throws PKCS11Exception {
		// The pool is emptied before the slot check, so it ends up empty even when false is
		// returned.
		closePoolSessions();
		if (Util.isDebug())
			Util.log("reconnecting");
		// Passing true lists only slots with a token present, so a removed token yields false.
		long[] slots = pkcs11.C_GetSlotList(true);
		for (long slot : slots) {
			if (slot == slotId)
				return true;
		}
		return false;
	}

	private class Pkcs11SessionPool {

		private final Pkcs11VirtualToken virtualToken;

		private final Map<Long, Pkcs11Session> operationSessionsPool;

		private final Map<Long, Pkcs11Session> objectSessionsPool;

		private final int maxObjectSessions;

		private final int maxOperationSessions;

		/**
		 * Constructor.
		 *
		 * @param virtualToken Virtual token.
		 */
		public Pkcs11SessionPool(Pkcs11VirtualToken virtualToken) throws PKCS11Exception {
			this.virtualToken = virtualToken;

			operationSessionsPool = new HashMap<Long, Pkcs11Session>();
			objectSessionsPool = new HashMap<Long, Pkcs11Session>();

			long maxRwSessionCount = virtualToken.getInfo().getMaxRwSessionCount();

			if (Util.isDebug())
				Util.log("Pkcs11SessionPool(), token.ulMaxRwSessionCount: " + getTokenInfo().ulMaxRwSessionCount +
					", determined maxRwSessionCount: " + maxRwSessionCount);

			// Applying defaults.

			if (maxObjectSessionCount <= 0 && maxOperationSessionCount <= 0) {
				// Neither property is set, so the token's max RW session count is split between
				// the two pools, the odd one going to operation sessions. For example, 11 gives 5
				// object sessions and 6 operation sessions.
				maxObjectSessions = (int)(maxRwSessionCount / 2L);
				maxOperationSessions = (int)(maxRwSessionCount - maxObjectSessions);
			}
			else if (maxObjectSessionCount <= 0) {
				// Only the operation limit is set, so object sessions get the remainder. For
				// example, a total of 10 with 4 operation sessions leaves 6 object sessions; an
				// operation limit of 10 or more leaves 0 or fewer and fails the check below.
				maxOperationSessions = maxOperationSessionCount;
				maxObjectSessions = (int)(maxRwSessionCount - maxOperationSessions);
			}
			else if (maxOperationSessionCount <= 0) {
				maxObjectSessions = maxObjectSessionCount;
				maxOperationSessions = (int)(maxRwSessionCount - maxObjectSessions);
			}
			else {
				maxObjectSessions = maxObjectSessionCount;
				maxOperationSessions = maxOperationSessionCount;
			}

			if (Util.isDebug())
				Util.log("Pkcs11SessionPool(), maxObjectSessions: " + maxObjectSessions +
					", maxOperationSessions: " + maxOperationSessions);

			// Both limits must be positive and together must not exceed the token's RW session
			// count. For example, 6 object and 6 operation sessions against a total of 10 throws.
			if (maxObjectSessions <= 0 || maxOperationSessions <= 0 || maxObjectSessions > maxRwSessionCount ||
				maxOperationSessions > maxRwSessionCount || maxObjectSessions + maxOperationSessions > maxRwSessionCount)
				throw new ProviderException("Invalid PKCS#11 object or operation session boundaries configuration");
		}

		/**
		 * Checks all session pool elements.
		 */
		public void checkSessions() {
			//
			// Operation sessions.
			//

			synchronized (operationSessionsPool) {
				// A stale session, reported as CKR_SESSION_CLOSED or CKR_SESSION_HANDLE_INVALID,
				// is dropped without being closed. CKR_FUNCTION_FAILED is retried once. Any other
				// error leaves the session pooled.
				Iterator<Pkcs11Session> iterator = operationSessionsPool.values().iterator();

				while (iterator.hasNext()) {
					Pkcs11Session next = iterator.next();

					try {
						virtualToken.checkSession(next.getSessionId());
					}
					catch (PKCS11Exception e) {
						// If session closed by token.
						if (isSessionStale(e)) {
							if (Util.isDebug())
								Util.log("operation session is stale, removing, id: " + next.getSessionId());

							// Removal goes through the iterator; removing from the map directly
							// would break the loop with ConcurrentModificationException.
							iterator.remove();

							continue;
						}

						// Retry.
						if (e.getErrorCode() == CKR_FUNCTION_FAILED) {
							if (Util.isDebug())
								Util.log("operation session check failed, retrying, id: " + next.getSessionId());

							try {
								virtualToken.checkSession(next.getSessionId());
							}
							catch (PKCS11Exception e1) {
								// If session closed by token.
								if (isSessionStale(e1)) {
									if (Util.isDebug())
										Util.log("operation session is stale, removing, id: " + next.getSessionId());

									iterator.remove();

									continue;
								}

								if (Util.isDebug()) {
									Util.log("operation session check failed, ignoring, id: " + next.getSessionId());
									e1.printStackTrace();
								}
							}

							// After the retry the session stays pooled, whether the retry
							// succeeded or failed with a non-stale error.
							continue;
						}

						if (Util.isDebug()) {
							Util.log("operation session check failed, ignoring, id: " + next.getSessionId());
							e.printStackTrace();
						}
					}
				}
			}

			//
			// Object sessions.
			//

			synchronized (objectSessionsPool) {
				// This pass follows the same rules as the operation pass above.
				Iterator<Pkcs11Session> iterator = objectSessionsPool.values().iterator();

				while (iterator.hasNext()) {
					Pkcs11Session next = iterator.next();

					try {
						virtualToken.checkSession(next.getSessionId());
					}
					catch (PKCS11Exception e) {
						// If session closed by token.
						if (isSessionStale(e)) {
							if (Util.isDebug())
								Util.log("object session is stale, removing, id: " + next.getSessionId());

							iterator.remove();

							continue;
						}

						// Retry.
						if (e.getErrorCode() == CKR_FUNCTION_FAILED) {
							if (Util.isDebug())
								Util.log("object session check failed, retrying, id: " + next.getSessionId());

							try {
								virtualToken.checkSession(next.getSessionId());
							}
							catch (PKCS11Exception e1) {
								// If session closed by token.
								if (isSessionStale(e1)) {
									if (Util.isDebug())
										Util.log("object session is stale, removing, id: " + next.getSessionId());

									iterator.remove();

									continue;
								}

								if (Util.isDebug()) {
									Util.log("object session check failed, ignoring, id: " + next.getSessionId());
									e1.printStackTrace();
								}
							}

							continue;
						}

						if (Util.isDebug()) {
							Util.log("object session check failed, ignoring, id: " + next.getSessionId());
							e.printStackTrace();
						}
					}
				}
			}
		}

		private boolean isSessionStale(PKCS11Exception e) {
			// If session closed by token.
			return e.getErrorCode() == CKR_SESSION_CLOSED || e.getErrorCode() == CKR_SESSION_HANDLE_INVALID;
		}

		/**
		 * Closes all session from pool.
		 */
		public void closeAllSessions() {
			//
			// Operation sessions.
			//

			synchronized (operationSessionsPool) {
				for (Pkcs11Session session : operationSessionsPool.values())
					closeSession(session);

				// Cleared after the loop. closeSession swallows failures, so every session is
				// tried and the pool always ends up empty.
				operationSessionsPool.clear();
			}

			//
			// Object sessions.
			//

			synchronized (objectSessionsPool) {
				for (Pkcs11Session session : objectSessionsPool.values())
					closeSession(session);

				objectSessionsPool.clear();
			}
		}

		/**
		 * Closes session.
		 *
		 * @param session Session.
		 */
		private void closeSession(Pkcs11Session session) {
			if (Util.isDebug())
				Util.log("Pkcs11SessionPool.closeSession(), session id: " + session.getSessionId());

			try {
				// Errors are logged and swallowed so one failed close does not stop the rest.
				session.close(Pkcs11VirtualToken.this);
			}
			catch (PKCS11Exception e) {
				if (Util.isDebug()) {
					Util.log("Pkcs11SessionPool.closeSession(), error:");
					e.printStackTrace();
				}
			}
		}

		/**
		 * Finds locked session.
		 *
		 * @param sessionId Session id.
		 * @throws ProviderException If failed to find operation session.
		 */
		public Pkcs11Session findLockedSession(long sessionId) {
			if (Util.isDebug())
				Util.log("Pkcs11SessionPool.findLockedSession(), looking for locked operation session, id: " + sessionId +
					", pool size: " + operationSessionsPool.size());

			synchronized (operationSessionsPool) {
				// Only operation sessions are searched; an object session id throws
				// ProviderException here.
				Pkcs11Session pooledSession = operationSessionsPool.get(sessionId);

				if (pooledSession == null)
					throw new ProviderException(MessageFormat.format("Failed to find locked session, id {0}.", sessionId));

				if (Util.isDebug())
					Util.log("Pkcs11SessionPool.findLockedSession(), locked session found, session id: " +
						pooledSession.getSessionId());

				return pooledSession.lock();
			}
		}

		/**
		 * Gets session count.
		 *
		 * @return Session count.
		 */
		public int getSessionCount() {
			// Counts operation sessions only.
			synchronized (operationSessionsPool) {
				return operationSessionsPool.size();
			}
		}

		/**
		 * Gets session from pool. If session is not found creates a new one.
		 *
		 * @throws PKCS11Exception If fails.
		 */
		public synchronized Pkcs11Session getOperationSession() throws PKCS11Exception {
			synchronized (operationSessionsPool) {
				Pkcs11Session pooledSession = findFreeSession(false);

				if (pooledSession == null) {
					// The cap is checked only when no unlocked session exists. Once it is reached
					// the call throws ProviderException at once instead of waiting; for example,
					// with a cap of 5 and 5 locked sessions, a sixth request fails.
					if (operationSessionsPool.size() >= maxOperationSessions)
						throw new ProviderException(
							MessageFormat.format("Session count exceeds max value {0}.", maxOperationSessions));

					if (Util.isDebug())
						Util.log("Pkcs11SessionPool.getOperationSession(), creating new session, virtual slot id: " +
							virtualSlotId);

					pooledSession = new Pkcs11Session(virtualToken);

					operationSessionsPool.put(pooledSession.getSessionId(), pooledSession);

					if (Util.isDebug())
						Util.log("Pkcs11SessionPool.getOperationSession(), new session pooled, virtual slot id: " +
							virtualSlotId + ", session id: " + pooledSession.getSessionId());
				}

				return pooledSession.lock();
			}
		}

		/**
		 * Gets session from pool. If session is not found creates a new one.
		 *
		 * @throws PKCS11Exception If fails.
		 */
		public synchronized Pkcs11Session getObjectSession() throws PKCS11Exception {
			synchronized (objectSessionsPool) {
				Pkcs11Session pooledSession = findFreeSession(true);

				if (pooledSession == null) {
					if (objectSessionsPool.size() >= maxObjectSessions)
						throw new ProviderException(
							MessageFormat.format("Session count exceeds max value {0}.", maxObjectSessions));

					if (Util.isDebug())
						Util.log("Pkcs11SessionPool.getObjectSession(), creating new session, virtual slot id: " +
							virtualSlotId);

					pooledSession = new Pkcs11Session(virtualToken);

					objectSessionsPool.put(pooledSession.getSessionId(), pooledSession);

					if (Util.isDebug())
						Util.log("Pkcs11SessionPool.getObjectSession(), new session pooled, virtual slot id: " +
							virtualSlotId + ", session id: " + pooledSession.getSessionId());
				}

				return pooledSession.lock();
			}
		}

		/**
		 * Releases session.
		 *
		 * @param session Session. Should be locked.
		 */
		public synchronized void releaseSession(Pkcs11Session session) {
			// Accepts null so callers can release unconditionally in finally blocks.
			if (session == null)
				return;

			session.release();
		}

		/**
		 * Finds free session.
		 *
		 * @param objectSession Object session.
		 * @return Session if found, or null if could not find.
		 */
		private Pkcs11Session findFreeSession(boolean objectSession) throws PKCS11Exception {
			// Iterates a live view of the map, so callers must hold that map's monitor.
			Collection<Pkcs11Session> pool = (objectSession ? objectSessionsPool.values() : operationSessionsPool.values());

			if (Util.isDebug())
				Util.log("Pkcs11SessionPool.findFreeSession(), looking for free " + (objectSession ? "object" : "operation") +
					" session , pool size: " + pool.size());

			for (Pkcs11Session session : pool) {
				// The first unlocked session wins. HashMap iteration order is unspecified, so no
				// particular session is preferred.
				if (!session.isLocked()) {
					if (Util.isDebug())
						Util.log("Pkcs11SessionPool.findFreeSession(), free session found, session id: " + session.getSessionId());

					return session;
				}
			}

			if (Util.isDebug())
				Util.log("Pkcs11SessionPool.findFreeSession(), could not find free session");

			return null;
		}
	}
}
