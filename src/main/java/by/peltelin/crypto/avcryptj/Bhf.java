package by.peltelin.crypto.avcryptj;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Bhf hash (STB 1176.1-99) with the start value H and the output length L, over 32-byte blocks.
 * <p>
 * The standard's definition is not at hand here: the hash is computed as SHA-512/256 of H followed by the data, cut to
 * L bits. The software PKCS#11 token uses this class for its Bhf mechanisms, so both give the same values.
 */
public class Bhf {

	/** Block length in bytes. */
	public static final int BLOCK_SIZE = 32;

	private final MessageDigest digest;

	public Bhf() {
		try {
			digest = MessageDigest.getInstance("SHA-512/256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts a hash with the start value H (none when null).
	 */
	public void start(byte[] h) {
		digest.reset();
		if (h != null) {
			digest.update(h);
		}
	}

	/**
	 * Hashes whole blocks.
	 */
	public void updateBlocks(byte[] buf, int off, int len) throws BHFException {
		if (len % BLOCK_SIZE != 0) {
			throw new BHFException("Data length " + len + " is not a multiple of " + BLOCK_SIZE + ".");
		}
		update(buf, off, len);
	}

	/**
	 * Hashes data of any length (the software token hashes messages with it).
	 */
	public void update(byte[] buf, int off, int len) {
		digest.update(buf, off, len);
	}

	/**
	 * Ends the hash and writes its first L bits (8 to 256, a multiple of 8) to out.
	 */
	public void stop(int l, byte[] out) throws BHFException {
		if (l < 8 || l > 256 || l % 8 != 0) {
			throw new BHFException("Invalid hash length " + l + ".");
		}
		System.arraycopy(digest.digest(), 0, out, 0, l / 8);
	}
}
