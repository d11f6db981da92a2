/*
 * Wraps an S-block byte array and copies it on every set and get, so outside changes never reach
 * the stored array; a null array stays null.
 */
package by.peltelin.crypto.provider;

public class MessageDigestParameterGostSBlock implements MessageDigestParameterSpec {

	private byte[] sBlock;

	public MessageDigestParameterGostSBlock(byte[] sBlock) {
		setSBlock(sBlock);
	}

	/**
	 * Gets the sBlock.
	 * 
	 */
	public byte[] getSBlock() {
		byte[] result = null;
		if (sBlock != null) {
			result = sBlock.clone();
		}
		return result;
	}

	public void setSBlock(byte[] sBlock) {
		if (sBlock == null) {
			this.sBlock = null;
		} else {
			this.sBlock = sBlock.clone();
		}
	}

}
