package by.peltelin.crypto.pkcs11.provider;

import java.io.ByteArrayOutputStream;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * Implements PKCS#5 padding.
 */
public class Pkcs5Padding {

	public static final int BLOCK_SIZE_8 = 8;
	public static final int BLOCK_SIZE_16 = 16;
	public static final int BLOCK_SIZE_24 = 24;

	private int blockSize;

	/**
	 * Constructs a new padding object.
	 */
	public Pkcs5Padding() {
		this(BLOCK_SIZE_8);
	}

	public Pkcs5Padding(int blockSize) {
		setBlockSize(blockSize);
	}

	/**
	 * Adds padding to provided data.
	 *
	 * @param data Data to add padding to.
	 * @return Padded data.
	 */
	public byte[] doPadding(byte[] data) {
		byte[] result = null;

		if (data == null)
			return generatePadBlock(0);

		int incompleteBlockLength = data.length - (getBlockSize() * (data.length / getBlockSize()));

		byte[] padBlock = generatePadBlock(incompleteBlockLength);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			baos.write(data, 0, data.length);
			baos.write(padBlock, 0, padBlock.length);

			result = baos.toByteArray();
		}
		finally {
			try {
				baos.close();
			}
			catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Generates pad block.
	 *
	 * @param incompleteBlockLength Incomplete block length.
	 * @return Pad block.
	 */
	private byte[] generatePadBlock(int incompleteBlockLength) {
		int padBlockLength = getBlockSize() - incompleteBlockLength;
		byte[] padBlock = new byte[padBlockLength];
		Arrays.fill(padBlock, (byte)padBlockLength);
		return padBlock;
	}

	/**
	 * Removes padding from provided data.
	 *
	 * @param data Data to remove padding from.
	 * @return Unpadded data.
	 * @throws BadPaddingException If the padding length is out of range or the padding bytes do not match it.
	 */
	public byte[] doUnpadding(byte[] data) throws BadPaddingException {
		byte[] result = null;

		if (data == null)
			return result;

		int excessDataLength = data.length > 0 ? data[data.length - 1] & 0xff : 0;

		if (excessDataLength < 1 || excessDataLength > getBlockSize() || excessDataLength > data.length)
			throw new BadPaddingException("Invalid padding length.");

		int mismatch = 0;
		for (int i = data.length - excessDataLength; i < data.length; i++)
			mismatch |= data[i] ^ (byte)excessDataLength;

		if (mismatch != 0)
			throw new BadPaddingException("Invalid padding.");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {

			baos.write(data, 0, data.length - excessDataLength);
			result = baos.toByteArray();
		}
		catch (IndexOutOfBoundsException e) {
			BadPaddingException e1 = new BadPaddingException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		finally {
			try {
				baos.close();
			}
			catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Gets block size.
	 * 
	 * @return Block size.
	 */
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Sets block size.
	 *
	 * @param blockSize Block size.
	 */
	public synchronized void setBlockSize(int blockSize) {
		if (blockSize == 0)
			throw new ProviderException("Invalid block size.");
		this.blockSize = blockSize;
	}
}
