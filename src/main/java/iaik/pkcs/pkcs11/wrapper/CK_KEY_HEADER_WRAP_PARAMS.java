package iaik.pkcs.pkcs11.wrapper;

/**
 * PKCS#11 class CK_KEY_HEADER_WRAP_PARAMS.
 */
public class CK_KEY_HEADER_WRAP_PARAMS {
    
    public byte[] keyHeader;

    /**
     * Get string representation of this object.
     * 
     * @return String representation of this object.
     */    
    public String toString() {
        StringBuffer buffer;
    
        buffer = new StringBuffer();
    
        buffer.append("  ");
        buffer.append("KeyHeader: ");
        buffer.append(Functions.toHexString(this.keyHeader));
        
        return buffer.toString();
    }
    
}
