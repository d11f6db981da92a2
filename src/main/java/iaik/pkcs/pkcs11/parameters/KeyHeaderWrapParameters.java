package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenRuntimeException;
import iaik.pkcs.pkcs11.wrapper.CK_KEY_HEADER_WRAP_PARAMS;
import iaik.pkcs.pkcs11.wrapper.Functions;

/**
 * Wrapper for {@link CK_KEY_HEADER_WRAP_PARAMS}
 */
public class KeyHeaderWrapParameters implements Parameters {
	
	/**
	 * The key header
	 */
	protected byte[] keyHeader;
	
	/**
	 * Get clone of this object
	 * 
	 * @return Clone of this object
	 */
    public Object clone() {
    	try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			// This should not happen
			throw new TokenRuntimeException("An unexpected clone exception occurred.", ex);
		}
    }

    
    /**
     * Get the key header
     * @return byte[] key header
     */
	public byte[] getKeyHeader() {
		return keyHeader;
	}

	
	/**
	 * Set the key header
	 * @param keyHeader - the key header
	 */
	public void setKeyHeader(byte[] keyHeader) {
		this.keyHeader = keyHeader;
	}

	
	/**
	 * Get string representation of this object.
	 *
	 * @return		String representation of this object.
	 */
	public String toString() {
		StringBuffer buffer;
		
		buffer = new StringBuffer();
		
		buffer.append("  ");
	    buffer.append("keyHeader (hex): ");
	    buffer.append(Functions.toHexString(this.keyHeader));
	    
	    return buffer.toString();
	}

	
	/**
	 * Check whether this object is equal to another object.
	 * 
	 * @param otherObject Other object to check whether it is equal to this object.
	 * @return True if the other object is equal to this object.
	 */
	public boolean equals(Object otherObject) {
		boolean equal;

		equal = false;
	  
		if (otherObject instanceof KeyHeaderWrapParameters) {
			KeyHeaderWrapParameters other = (KeyHeaderWrapParameters)otherObject;

			equal = this == other ||
					Functions.equals(this.keyHeader, other.keyHeader);
		}

		return equal;
	}

	
	/**
	 * Get hash code of object.
	 * 
	 * @return Hash code of object.
	 */
	public int hashCode() {
	    return Functions.hashCode(this.keyHeader);
	}

    /**
	 * Get data structure required by low-level PKCS#11 wrapper.
	 * 
	 * @return Structure for low-level wrapper, or null if no key header is set.
	 */
	public Object getPKCS11ParamsObject() {
		if(this.keyHeader == null) {
			return null;
		}
		CK_KEY_HEADER_WRAP_PARAMS param = new CK_KEY_HEADER_WRAP_PARAMS();
		param.keyHeader = this.keyHeader;
		return param;
	}
}
