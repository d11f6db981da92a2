/*
 * Stores an initialization vector of any length, including null. It copies the array on every set
 * and every get, so no caller ever shares the stored array. Equality compares contents. The other
 * cipher parameter classes use it to hold their IV.
 */
package by.peltelin.crypto.provider;

import java.util.Arrays;

class CipherParameterIV implements CipherParameterIVSpec {
    private byte[] iv;

    public CipherParameterIV(byte[] iv) {
        setIV(iv);
    }

    public byte[] getIV() {
        byte[] result = null;
        if(iv != null) {
            // Returning a copy keeps the stored IV unchangeable from outside.
            result = iv.clone();
        }
        
        return result;
    }
    
    public void setIV(byte[] iv) {
        if(iv == null)
            this.iv = null;
        else
            this.iv = iv.clone();
    }
    
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
			return true;
        }
        	
        if(obj == null) {
        	return false;
        }
        
        if(!(obj instanceof CipherParameterIV)) {
        	return false;
        }
        
        CipherParameterIV other = (CipherParameterIV) obj;
        // Two null IVs compare equal here, and a null IV never equals a non-null one.
        if(Arrays.equals(iv, other.iv)) {
        	return true;
        } else {
        	return false;
        }
    }
}
