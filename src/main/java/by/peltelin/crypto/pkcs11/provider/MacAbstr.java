/*
 * Base for MAC implementations over PKCS#11 that hands cryptoki, session and virtual slot handling
 * to a Pkcs11Common created per instance. When sharedSessionId is nonzero, cryptoki and session
 * lookups go through that id. Otherwise they use the common object's default lookups. The other
 * accessors pass straight through to the common object.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.PeltelinExtensions;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import javax.crypto.MacSpi;

public abstract class MacAbstr extends MacSpi implements PKCS11Constants, PeltelinExtensions {

	protected Pkcs11Common pkcs11Common;

	/**
	 * Общая сессаия для нескольких типов операций
	 */
	protected long sharedSessionId = 0;

	/**
	 * Constructor.
	 */
	protected MacAbstr() {
		pkcs11Common = new Pkcs11Common();
	}

	/**
	 * @see Pkcs11Common#getCryptoki()
	 */
	protected PKCS11 getCryptoki() {
		// Zero, the initial value, means no shared session is set, so the default cryptoki is
		// used.
		if (sharedSessionId != 0) {
			return pkcs11Common.getCryptoki(sharedSessionId);
		} else {
			return pkcs11Common.getCryptoki();
		}
	}

	/**
	 * @see Pkcs11Common#getSession()
	 */
	protected Pkcs11Session getSession() {
		// Makes the same choice as getCryptoki, so the cryptoki and the session come from the same
		// source.
		if (sharedSessionId != 0) {
			return pkcs11Common.getSession(sharedSessionId);
		} else {
			return pkcs11Common.getSession();
		}
	}

	/**
	 * @see Pkcs11Common#getVirtualSlotCount()
	 */
	long getVirtualSlotCount() {
		return pkcs11Common.getVirtualSlotCount();
	}

	/**
	 * @see Pkcs11Common#getVirtualSlotId()
	 */
	protected long getVirtualSlotId() {
		return pkcs11Common.getVirtualSlotId();
	}

	/**
	 * @see Pkcs11Common#getVirtualToken()
	 */
	Pkcs11VirtualToken getVirtualToken() {
		return pkcs11Common.getVirtualToken();
	}

	/**
	 * @see Pkcs11Common#release()
	 */
	protected void release() {
		pkcs11Common.release();
	}

	/**
	 * @see Pkcs11Common#setVirtualSlotId(long)
	 */
	protected void setVirtualSlotId(long virtualSlotId) {
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}
}
