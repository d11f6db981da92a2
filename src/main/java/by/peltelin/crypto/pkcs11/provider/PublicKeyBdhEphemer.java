/*
 * Wraps a handle to a public key object that lives on a token, so the key can be used only by
 * handle; getEncoded and getFormat throw UnsupportedOperationException, so it cannot be exported.
 * destroy deletes the token object through Pkcs11Tool and then sets the handle to 0, which marks
 * that no object is held. Repeated destroy calls therefore do nothing.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Destroyable;

import java.security.PublicKey;

class PublicKeyBdhEphemer implements PublicKey, Destroyable
{
    private static final long serialVersionUID = -4881672314235021248L;
    
    private long virtualSlotId;
    private long handle;
    
    public String getAlgorithm()
    {
        return "BDHEphemer";
    }
    
    public byte[] getEncoded()
    {
        throw new UnsupportedOperationException();
    }
    
    public String getFormat()
    {
        throw new UnsupportedOperationException();
    }
    
    public void setHandle(long handle)
    {
        this.handle = handle;
    }

    public long getHandle()
    {
        return handle;
    }

    public void setVirtualSlotId(long virtualSlotId)
    {
        this.virtualSlotId = virtualSlotId;
    }
    
    public long getVirtualSlotId()
    {
        return virtualSlotId;
    }
    
    public void destroy()
    {
        if (handle != 0)
        {
            Pkcs11Tool.destroyObject(virtualSlotId, handle);
            handle = 0;
        }
    }
}
