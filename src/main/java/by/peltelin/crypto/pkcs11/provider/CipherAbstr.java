/*
 * Gives cipher implementations their PKCS#11 module, session and virtual slot by delegating each
 * request to a Pkcs11Common owned by the instance. A nonzero sharedSessionId switches getCryptoki
 * and getSession to the overloads keyed by that id. With zero they use the default overloads.
 */
package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import javax.crypto.CipherSpi;

/**
 * <p>Base class to make cipher by wrapper for the <tt>PKCS#11 ASP</tt> which
 * uses the underlying <tt>PKCS#11 Native Library</tt>.
 *
 */
public abstract class CipherAbstr extends CipherSpi implements PKCS11Constants {

    /**
     * Created in the constructor, so it is non-null for every instance built through it.
     */
    protected Pkcs11Common pkcs11Common;

    /**
     * Zero means no shared session, and it is never changed here, so only a subclass that assigns
     * it reaches the id-keyed overloads.
     */
    protected long sharedSessionId = 0;

    protected CipherAbstr() {
        this.pkcs11Common = new Pkcs11Common();
    }

    protected PKCS11 getCryptoki() {
        if (this.sharedSessionId != 0)
            return this.pkcs11Common.getCryptoki(this.sharedSessionId);
        else
            return this.pkcs11Common.getCryptoki();
    }

    protected Pkcs11Session getSession() {
        if (this.sharedSessionId != 0)
            return this.pkcs11Common.getSession(this.sharedSessionId);
        else
            return this.pkcs11Common.getSession();
    }

    long getVirtualSlotCount() {
        return this.pkcs11Common.getVirtualSlotCount();
    }

    protected long getVirtualSlotId() {
        return this.pkcs11Common.getVirtualSlotId();
    }

    protected long getTheVirtualSlotId() {
        return this.pkcs11Common.getTheVirtualSlotId();
    }

    protected Pkcs11VirtualToken getVirtualToken() {
        return this.pkcs11Common.getVirtualToken();
    }

    /**
     * Hands release to the shared helper; the session and slot accessors above go through the same
     * object, so releasing affects later calls through them.
     */
    protected void release() {
        this.pkcs11Common.release();
    }

    protected void setVirtualSlotId(long virtualSlotId) {
        this.pkcs11Common.setVirtualSlotId(virtualSlotId);
    }
}
