/*
 * Collects the inputs for TLS key material generation: a master secret, a seed and an S-block. The
 * S-block is given either as raw bytes or as an object identifier, depending on which constructor
 * is called; the other form stays null. Raw S-block bytes pass through setsBlock, which enforces a
 * 128-byte length and keeps a private copy. The seed, OID and master secret are stored by
 * reference. toString renders the seed in hex and the S-block as signed decimal values.
 */
package by.peltelin.crypto.provider;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

import sun.security.util.ObjectIdentifier;

/**
 * {@link AlgorithmParameterSpec} for TLS key material generation.
 */
public class AvTLSKeyMaterialParameterSpec implements AlgorithmParameterSpec {
	private byte[] seed;
	private byte[] sBlock;
	/**
	 * Set only by the OID constructor or setsBlockOid; the byte-array constructor leaves it null.
	 */
	private ObjectIdentifier sBlockOid;
	private SecretKey masterSecret;
	

	public AvTLSKeyMaterialParameterSpec(SecretKey masterSecret, byte[] seed,
			byte[] sBlock) {
		this.masterSecret = masterSecret;
		this.seed = seed;
		// Routed through the setter so the constructor gets the same length check and defensive
		// copy as later updates.
		setsBlock(sBlock);
	}

	public AvTLSKeyMaterialParameterSpec(SecretKey masterSecret, byte[] seed,
			ObjectIdentifier sBlockOid) {
		this.masterSecret = masterSecret;
		this.seed = seed;
		this.sBlockOid = sBlockOid;
	}

	public final byte[] getSeed() {
		return seed;
	}

	public final void setSeed(byte[] seed) {
		this.seed = seed;
	}

	public final byte[] getsBlock() {
		// Returns the internal copy itself, so changes the caller makes to the result alter this
		// spec.
		return sBlock;
	}

	public final void setsBlock(byte[] sBlock) {
		// A null S-block is allowed; any non-null array must have exactly 128 bytes, otherwise
		// InvalidParameterException, an unchecked exception, is thrown.
		if((sBlock != null) && (sBlock.length != 128)) {
			throw new InvalidParameterException("sBlock length should be equal 128");
		}
		
		if (sBlock == null)
		    this.sBlock = null;
		else
		    this.sBlock = sBlock.clone();
	}

	public final ObjectIdentifier getsBlockOid() {
		return sBlockOid;
	}

	public final void setsBlockOid(ObjectIdentifier sBlockOid) {
		this.sBlockOid = sBlockOid;
	}

	public final SecretKey getMasterSecret() {
		return masterSecret;
	}

	public final void setMasterSecret(SecretKey masterSecret) {
		this.masterSecret = masterSecret;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("AvTLSKeyMaterialParameterSpec [seed=");
		buffer.append(seed != null ? toHexString(seed) : null);
		buffer.append(", sBlock=");
		// The S-block is printed element by element as signed bytes, while the seed uses hex.
		buffer.append(sBlock != null ? arrayToString(sBlock, sBlock.length) : null);
		buffer.append(", sBlockOid=");
		buffer.append(sBlockOid);
		buffer.append(", masterSecret=");
		buffer.append(masterSecret);
		buffer.append("]");
		return buffer.toString();
	}
	
	/**
	 * Joins the first len elements with ", " inside brackets, for example {1, -2} gives "[1, -2]";
	 * elements are only written when the object is a byte array.
	 */
	private String arrayToString(Object array, int len) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        
        for (int i=0; i<len; i++) {
            if (i>0)
            	buffer.append(", ");
            if(array instanceof byte[]) {
                buffer.append(((byte[])array)[i]);
            }
        }
        
        buffer.append("]");
        return buffer.toString();
    }
	
	/**
	 * Writes each byte as two uppercase hex digits: a negative byte is shifted by 256 first, so -1
	 * becomes 255 and prints "FF", and values below 16 get a leading zero, so 10 prints "0A".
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
