/*
 * Lazily binds a slot number to a virtual token, then to a PKCS#11 module handle and a session,
 * and caches all three in fields until release clears them. getVirtualSlotId falls back to slot 1
 * when no slot is set. getVirtualToken fetches the token from the factory, and fetches it again
 * when the cached token's slot differs from the current id. getSession and getCryptoki fill both
 * fields together on first use: either an object or operation session chosen by the constructor
 * flag, or a locked session found by a shared id. release hands the session back so the next call
 * rebuilds everything.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.ProviderException;
import java.text.MessageFormat;

public class Pkcs11Common implements Pkcs11SlotIntf {

	private Pkcs11VirtualToken token = null; 

	private PKCS11 cryptoki = null;

	private Pkcs11Session session = null;

	/**
	 * Zero means no slot chosen yet; getVirtualSlotId then assigns the default.
	 */
	private long virtualSlotId;

	/**
	 * Picks an object session over an operation session when initialising without a shared id; the
	 * token constructor leaves it false.
	 */
	private boolean objectSession;

	public Pkcs11Common() {
		this(false);
	}

	public Pkcs11Common(boolean objectSession) {
		this.objectSession = objectSession;
	}

	public Pkcs11Common(Pkcs11VirtualToken token) {
		this.token = token;
		this.virtualSlotId = token.getVirtualSlotId();
	}

	/**
	 * Stores only a nonzero id and throws ProviderException for zero; with the default of 1
	 * supplied by getProviderVirtualSlotId the throw is not reached.
	 */
	private void initVitrualSlotId(long virtualSlotId) {
		long result = 0L;
		if (virtualSlotId != 0L) {
			result = virtualSlotId;
			setVirtualSlotId(result);
			return;
		}
		throw new ProviderException("unknown virtual slot id");
	}

	private long getProviderVirtualSlotId() {
		if (Util.isDebug()) {
			Util.log("WARNING: using default virtual slot id");
		}
		return 1L;
	}

	private synchronized void initVirtualToken() throws IOException {
		this.token = Pkcs11Factory.getInstance().getVirtualToken(
				getVirtualSlotId());
	}

	/**
	 * Both fields come from the same token so the module handle and the session belong together;
	 * PKCS11Exception is rewrapped as an unchecked ProviderException that keeps the cause.
	 */
	private synchronized void initCryptokiAndSession() {
		try {
			if (Util.isDebug()) {
				Util.log("Pkcs11Common.initCryptokiAndSession, virtual slot id: " + getVirtualSlotId() + ", objectSession: " + objectSession);
			}
			cryptoki = getVirtualToken().getPkcs11();
			if (objectSession) {
				session = getVirtualToken().getObjectSession();
			} else {
				session = getVirtualToken().getOperationSession();
			}
			if (Util.isDebug()) {
				Util.log("Pkcs11Common.initCryptokiAndSession, session id: " + session.getSessionId());
			}
		} catch (PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}

	/**
	 * Reuses an existing locked session on the token, looked up by the shared id, instead of
	 * opening one according to the flag.
	 */
	private synchronized void initCryptokiAndSession(long sharedSessionId) {
		if (Util.isDebug()) {
			Util.log("Pkcs11Common.initCryptokiAndSession, virtual slot id: " + getVirtualSlotId() + ", shared session id: " + sharedSessionId + ", objectSession: " + objectSession);
		}
			
		cryptoki = getVirtualToken().getPkcs11();
		session = getVirtualToken().findLockedSession(sharedSessionId);
		if (Util.isDebug()) {
			Util.log("Pkcs11Common.initCryptokiAndSession, session id: " + session.getSessionId());
		}
	}

	public long getVirtualSlotId() {
		if (virtualSlotId == 0L) {
			initVitrualSlotId(getProviderVirtualSlotId());
		}
		return this.virtualSlotId;
	}

	/**
	 * Returns the raw field without applying the default, so the result can be 0.
	 */
	public long getTheVirtualSlotId() {
		return virtualSlotId;
	}

	public synchronized void setVirtualSlotId(long virtualSlotId) {
		this.virtualSlotId = virtualSlotId;
	}

	public Pkcs11VirtualToken getVirtualToken() {
		try {
			if (token == null) {
				initVirtualToken();
			} else if (token.getVirtualSlotId() != getVirtualSlotId()) {
				initVirtualToken();
			}
		} catch (IOException e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}

		if (token == null) {
			throw new ProviderException(MessageFormat.format(
					"Failed to instantiate PKCS#11 virtual token with slot id {0}.", 
					new Long[] { Long.valueOf(getVirtualSlotId()) }));
		}

		return token;

	}

	public synchronized Pkcs11Session getSession(long sharedSessionId) {
		// Only the first call's shared id matters; later calls return the cached session whatever
		// id they pass.
		if (session == null) {
			initCryptokiAndSession(sharedSessionId);
		}
		if (session == null) {
			throw new ProviderException(
					"Failed to instantiate PKCS#11 session.");
		}

		return session;
	}

	public synchronized Pkcs11Session getSession() {
		if (session == null) {
			initCryptokiAndSession();
		}
		if (session == null) {
			throw new ProviderException("Failed to instantiate PKCS#11 session.");
		}

		return session;
	}

	public PKCS11 getCryptoki(long sharedSessionId) {
		if (cryptoki == null) {
			initCryptokiAndSession(sharedSessionId);
		}
		if (cryptoki == null) {
			throw new ProviderException("Failed to instantiate PKCS#11 cryptoki.");
		}
		return cryptoki;
	}

	public PKCS11 getCryptoki() {
		if (cryptoki == null) {
			initCryptokiAndSession();
		}
		if (cryptoki == null) {
			throw new ProviderException("Failed to instantiate PKCS#11 cryptoki.");
		}
		return cryptoki;
	}

	/**
	 * Returns the session through the token when one is cached, otherwise releases it directly;
	 * virtualSlotId is kept, so later calls rebind to the same slot.
	 */
	public synchronized void release() {
		if (session != null) {
			if (Util.isDebug()) {
				Util.log("Pkcs11Common.release, virtual slot id: " + getVirtualSlotId() + ", objectSession: " + objectSession + ", session id: " + session.getSessionId());
			}
			
			if (token != null) {
				token.releaseSession(session);
			} else {
				session.release();
			}
		}

		this.session = null;
		this.cryptoki = null;
		this.token = null;
	}

	/**
	 * Any failure from the factory is swallowed and reported as zero slots.
	 */
	public long getVirtualSlotCount() {
		try {
			return Pkcs11Factory.getInstance().getVirtualTokenCount();
		} catch (Exception e) {
		}
		return 0L;
	}

	public void login(String password) {
		// A null password is passed on to the token as a null char array.
		char[] pwd = null;
		if (password != null) {
			pwd = password.toCharArray();
		}
		try {
			getVirtualToken().login(pwd);
		} catch (PKCS11Exception e) {
			ProviderException e1 = new ProviderException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}
}
