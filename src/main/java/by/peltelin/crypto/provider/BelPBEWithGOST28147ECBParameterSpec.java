/*
 * Extends the standard PBE salt and iteration count parameters with an object identifier that
 * selects a substitution block. The salt and count are kept by the PBEParameterSpec superclass.
 * toString prints the salt as uppercase hex through a private helper.
 */
package by.peltelin.crypto.provider;

import javax.crypto.spec.PBEParameterSpec;

import sun.security.util.ObjectIdentifier;

/**
 * Parameters for the BelPBEWithGOST28147 ECB cipher.
 */
public class BelPBEWithGOST28147ECBParameterSpec extends PBEParameterSpec {
	/**
	 * Stays null when the two-argument constructor is used, because no setter exists.
	 */
	private ObjectIdentifier substBlock;

	public BelPBEWithGOST28147ECBParameterSpec(byte[] salt, int iterationCount) {
		super(salt, iterationCount);
	}

	public BelPBEWithGOST28147ECBParameterSpec(byte[] salt, int iterationCount,
			ObjectIdentifier substBlock) {
		super(salt, iterationCount);
		this.substBlock = substBlock;
	}

	/**
	 * @return Object identifier of substitution block.
	 */
	public ObjectIdentifier getSubstBlock() {
		return substBlock;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BelPBEWithGOST28147ECBParameterSpec [substBlock=");
		builder.append(substBlock);
		builder.append(", getSalt()=");
		// getSalt comes from PBEParameterSpec, so the salt is read back through the superclass
		// before formatting.
		builder.append(toHexString(getSalt()));
		builder.append(", getIterationCount()=");
		builder.append(getIterationCount());
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Converts each byte to two uppercase hex digits: negative bytes get 256 added, so -16 becomes
	 * 240 and prints "F0", and values under 16 are zero-padded, so 5 prints "05".
	 */
	private String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length);
  
        for (int i = 0; i < bytes.length; i++) {
            int bTmp = bytes[i];
  
            if (bTmp < 0) 
                bTmp += 256;
  
            if (bTmp < 16) 
                sb.append('0');
  
            sb.append(Integer.toString(bTmp, 16).toUpperCase());        
        }
  
        return sb.toString();
    }
}
