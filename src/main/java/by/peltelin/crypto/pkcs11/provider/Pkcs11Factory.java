/*
 * Keeps one connected and initialized PKCS#11 module per library path, and maps (module, slot)
 * pairs to virtual tokens that get sequential ids starting at 1. Every registration path goes
 * through getPkcs11 to obtain the module, then through createToken, which reuses an existing token
 * or appends a new one. getVirtualToken looks tokens up by virtual id. close() shuts their
 * sessions, finalizes the modules and resets the map, the list and the id counter, so later
 * registrations start over. All of this shared state lives in a single instance obtained through
 * getInstance.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.util.NativeLibraryLoader;

import iaik.pkcs.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Implementation;

import java.io.IOException;
import java.security.ProviderException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pkcs11Factory implements PKCS11Constants {

	/**
	 * Created on the first getInstance call; close() empties its state but keeps the instance.
	 */
	private static Pkcs11Factory instance;

	/**
	 * Filled only by getPkcs11, so each library path is connected and initialized at most once
	 * until close().
	 */
	private final Map<String, PKCS11> pkcs11Map = new HashMap<String, PKCS11>();

	/**
	 * Kept in registration order and searched linearly; createToken checks findToken first, so a
	 * (module, slot) pair appears at most once.
	 */
	private final List<Pkcs11VirtualToken> tokens = new ArrayList<Pkcs11VirtualToken>();

	// all the work will be done in the usual native pkcs11 wrapper
	private String wrapperLib;

	/**
	 * Last virtual id handed out; it is pre-incremented, so the first token gets 1 and the second
	 * gets 2.
	 */
	private volatile long virtualSlotId = 0L;

	public static Pkcs11Factory getInstance() throws IOException {
		if (instance == null) {
			instance = new Pkcs11Factory();
		}
		return instance;
	}

	private Pkcs11Factory() throws IOException {
		// The returned wrapper path is passed to every connectToPKCS11Module call; if loading
		// throws IOException, getInstance fails and no instance is kept.
		wrapperLib = NativeLibraryLoader.getInstance("avjceprov").loadLibrary("pkcs11wrapper");
	}

	public synchronized Pkcs11VirtualToken registerVirtualToken(
			String libraryPath) throws PKCS11Exception, IOException {
		// The Object cast picks the overload that uses the first slot with a token present.
		return registerVirtualToken(libraryPath, (Object) null);
	}

	public synchronized Pkcs11VirtualToken registerVirtualToken(
			String libraryPath, long slotId) throws PKCS11Exception,
			IOException {
		return registerVirtualToken(libraryPath, slotId, null, false);
	}

	public synchronized Pkcs11VirtualToken registerVirtualToken(
			String libraryPath, long slotId, Object initArg, boolean caching)
			throws PKCS11Exception, IOException {
		if (Util.isDebug()) {
			Util.log("attempting to register new virtual token: " + libraryPath
					+ ", slotId: " + slotId);
		}
		Pkcs11VirtualToken token;
		// initArg only matters the first time a path is seen; a later call for the same path
		// reuses the stored module and ignores it.
		PKCS11 pkcs11 = getPkcs11(libraryPath, initArg);

		token = createToken(pkcs11, libraryPath, slotId);
		
		// Also applied to an already registered token, so registering again overwrites the earlier
		// caching setting.
		token.setCachingEnabled(caching);
		
		return token;
	}

	private Pkcs11VirtualToken createToken(PKCS11 pkcs11, String libraryPath, long slotId) throws PKCS11Exception {
		// Example: registering slot 5 yields virtual id 1, registering slot 5 again returns that
		// same token, and slot 7 then yields id 2.
		Pkcs11VirtualToken token = findToken(pkcs11, slotId);

		if (Util.isDebug()) {
			Util.log("looking for existent virtual token with sloId: " + slotId);
		}

		if (token == null) {
			token = new Pkcs11VirtualToken(pkcs11, libraryPath, slotId, 
					this.virtualSlotId += 1L);

			tokens.add(token);

			if (Util.isDebug()) {
				Util.log("new virtual token registered, id: " + this.virtualSlotId);
			}
		} else {
			if (Util.isDebug()) {
				Util.log("virtual token already registered, id: " + token.getVirtualSlotId());
			}
		}
		return token;
	}
	
	public synchronized Pkcs11VirtualToken registerVirtualToken(
			String libraryPath, Object initArg) throws PKCS11Exception,
			IOException {

		long slotId = 0L;

		if (Util.isDebug()) {
			Util.log("attempting to register new virtual token: " + libraryPath
					+ ", slotId: first available");
		}
		PKCS11 pkcs11 = getPkcs11(libraryPath, initArg);
		Pkcs11VirtualToken token;
		// true restricts the list to slots with a token present; slots[0] is whichever the module
		// lists first, and caching is not set here.
		long[] slots = pkcs11.C_GetSlotList(true);

		if (Util.isDebug()) {
			Util.log("found " + slots.length + " slots with token");
		}

		if (slots.length == 0) {
			throw new IOException("no slots available");
		}

		slotId = slots[0];

		token = createToken(pkcs11, libraryPath, slotId);
		
		return token;
	}

	/**
	 * Connects and initializes the library without needing a token in any slot.
	 */
	public synchronized PKCS11 registerLibrary(String libraryPath, Object initArg) throws PKCS11Exception, IOException {
		if (Util.isDebug()) {
			Util.log("attempting to register new library: " + libraryPath
					+ ", slotId: even if not available");
		}
		PKCS11 pkcs11 = getPkcs11(libraryPath, initArg);

		return pkcs11;
	}

	private Pkcs11VirtualToken findToken(PKCS11 pkcs11, long slotId) {
		for (Pkcs11VirtualToken token : tokens) {
			// Tokens on the same path share the one PKCS11 object stored in pkcs11Map.
			if ((token.getPkcs11().equals(pkcs11)) && (token.getSlotId() == slotId)) {
				return token;
			}
		}
		return null;
	}

	private PKCS11 getPkcs11(String libraryPath, Object initArg) throws IOException, PKCS11Exception {
		if (!pkcs11Map.containsKey(libraryPath)) {
			if (Util.isDebug()) {
				Util.log("connecting pkcs11 library with wrapper");
			}
			PKCS11 pkcs11 = PKCS11Connector.connectToPKCS11Module(libraryPath, 
							wrapperLib);

			CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
			initArgs.flags = 2L;

			// pReserved is handed to the module's C_Initialize only when an argument is given.
			if (initArg != null) {
				initArgs.pReserved = initArg;
			}
			try {
				if (Util.isDebug()) {
					Util.log("initializing pkcs11");
				}
				pkcs11.C_Initialize(initArgs);
				if (Util.isDebug()) {
					Util.log("pkcs11 initialized successfully");
				}
			} catch (PKCS11Exception e) {
				// Error code 401, logged as already initialized, is the only failure tolerated;
				// any other code propagates before the map is updated, so the next call tries to
				// connect again.
				if (e.getErrorCode() != 401L) {
					throw e;
				}
				if (Util.isDebug()) {
					if (Util.isDebug()) {
						Util.log("pkcs11 already initialized");
					}
				}
			}

			pkcs11Map.put(libraryPath, pkcs11);
		}

		return pkcs11Map.get(libraryPath);
	}

	public final synchronized Pkcs11VirtualToken getVirtualToken(
			long virtualSlotId) {
		// Ids below 1 are clamped, so 0 or a negative id selects the token with id 1; an id with
		// no token throws ProviderException.
		if (virtualSlotId < 1L) {
			virtualSlotId = 1L;
		}
		for (Pkcs11VirtualToken token : tokens) {
			if (token.getVirtualSlotId() == virtualSlotId) {
				return token;
			}
		}
		throw new ProviderException(
				MessageFormat
						.format("No PKCS#11 virtual token with id {0} found.",
								new Long[] { Long.valueOf(virtualSlotId) }));
	}

	public synchronized void close() {
		for (Pkcs11VirtualToken token : tokens) {
			try {
				// Sessions are closed before the modules are finalized; a failure on one token is
				// only logged and the loop continues.
				token.closePoolSessions();
			} catch (PKCS11Exception e) {
				if (Util.isDebug()) {
					Util.log("error closing sessions");
					e.printStackTrace();
				}
			}
		}

		Collection<PKCS11> values = pkcs11Map.values();
		for (PKCS11 pkcs11 : values) {
			// Only PKCS11Implementation instances are finalized and closed.
			if ((pkcs11 instanceof PKCS11Implementation)) {
				PKCS11Implementation pkcs11Impl = (PKCS11Implementation) pkcs11;
				try {
					pkcs11Impl.C_Finalize(null);
				} catch (PKCS11Exception e) {
					if (Util.isDebug()) {
						Util.log("error finalizing pkcs11 impl");
						e.printStackTrace();
					}
				}
				pkcs11Impl.close();
			}
		}
		tokens.clear();
		pkcs11Map.clear();
		// With the counter back at 0, the next registered token gets id 1 again.
		this.virtualSlotId = 0L;
	}

	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public int getVirtualTokenCount() {
		return tokens.size();
	}
}
