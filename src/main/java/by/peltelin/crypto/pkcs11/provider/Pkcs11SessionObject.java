/*
 * Holds the slot id and handle of a PKCS#11 object so that it can later be removed through
 * Pkcs11Tool.destroyObject.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Destroyable;

public class Pkcs11SessionObject implements Destroyable {
    private long virtualSlotId;
    private long handle;

    public Pkcs11SessionObject() {
    }

    public Pkcs11SessionObject(long virtualSlotId, long handle) {
        setVirtualSlotId(virtualSlotId);
        setHandle(handle);
    }

    public long getHandle() {
        return handle;
    }

    public long getVirtualSlotId() {
        return virtualSlotId;
    }

    public void setHandle(long handle) {
        this.handle = handle;
    }

    public void setVirtualSlotId(long virtualSlotId) {
        this.virtualSlotId = virtualSlotId;
    }

    public void destroy() {
        // A zero handle means there is nothing to destroy; resetting it after the call turns
        // repeated destroy calls into no-ops, and the no-argument constructor starts in that
        // state.
        if (handle != 0) {
            Pkcs11Tool.destroyObject(virtualSlotId, handle);
            handle = 0;
        }
    }
}
