/*
 * Holds a GOST S-block and an IV for a cipher. The IV is delegated to a CipherParameterIV that
 * copies it on every read and write. Both values may be null. When not null, the S-block must be
 * 128 bytes and the IV 8 bytes; the constructor and setters enforce this. equals compares the
 * S-block contents and the IV contents.
 */
package by.peltelin.crypto.provider;

import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * Cipher parameter spec carrying a GOST S-block and an IV.
 */
public class CipherParameterGostSBlock extends Object implements
		CipherParameterIVSpec {

	private CipherParameterIV ivParam;
	private byte[] sBlock;

	public CipherParameterGostSBlock(byte[] sBlock, byte[] iv) {
		// Both lengths are checked before any field is assigned, so a bad IV rejects the whole
		// object rather than leaving it half built.
		if((sBlock != null) && (sBlock.length != 128)) {
			throw new InvalidParameterException("sBlock length should be equal 128");
		}
		
		// CipherParameterIV accepts any IV length, so the 8-byte rule exists only here and in
		// setIV.
		if((iv != null) && (iv.length != 8)) {
			throw new InvalidParameterException("IV length should be equal 8");
		}

		setSBlock(sBlock);
		// ivParam is never null after construction, which lets getIV, setIV and equals dereference
		// it without checks.
		ivParam = new CipherParameterIV(iv);
	}
	
	public byte[] getSBlock() {
		byte[] result = null;
		
		if(sBlock != null) {
			// A copy is returned so callers cannot change the stored S-block.
			result = sBlock.clone();
		}
		
		return result;
	}

	public void setSBlock(byte[] sBlock) {	
		if((sBlock != null) && (sBlock.length != 128)) {
			throw new InvalidParameterException("sBlock length should be equal 128");
		}
		
		if (sBlock == null)
		    this.sBlock = null;
		else
		    this.sBlock = sBlock.clone();
	}

	public byte[] getIV() {
		return ivParam.getIV();
	}

	public void setIV(byte[] iv) {
		if((iv != null) && (iv.length != 8)) {
			throw new InvalidParameterException("IV length should be equal 8");
		}
		
		ivParam.setIV(iv);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CipherParameterGostSBlock))
			return false;

		CipherParameterGostSBlock other = (CipherParameterGostSBlock) obj;
		// Arrays.equals compares contents and treats two null S-blocks as equal.
		if (Arrays.equals(sBlock, other.sBlock) && ivParam.equals(other.ivParam)) {
			return true;
		} else {
			return false;
		}
	}
}
