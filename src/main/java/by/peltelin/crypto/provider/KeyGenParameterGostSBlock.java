/*
 * Holds a GOST S-block for key generation. The array is copied on every set and get, so callers
 * never share it. Unlike the cipher S-block spec, no length check is made here, so an array of any
 * size or null is accepted.
 */
package by.peltelin.crypto.provider;

/**
 * Key generation parameter spec carrying a GOST S-block.
 */
public class KeyGenParameterGostSBlock implements KeyGenParameterSpec {
	private byte[] sBlock;
	
	public KeyGenParameterGostSBlock(byte[] sBlock) {
		setSBlock(sBlock);
	}
	
	public byte[] getSBlock() {
		byte[] result = null;
		if(sBlock != null) {
			result = sBlock.clone();
		}
		return result;
	}

	public void setSBlock(byte[] sBlock) {
		if(sBlock == null) {
			this.sBlock = null;
		} else {
			this.sBlock = sBlock.clone();			
		}
	}
}
