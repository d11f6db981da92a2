/*
 * Produces pseudorandom bytes in 32-byte blocks by hashing a 128-byte message K||C||X||Y with a
 * Bhf-based digest. After each block, the counter C is incremented and the block is XORed back
 * into Y. start must run before next: it copies K and C0, sets C to C0 and sets Y to the byte-wise
 * complement of C0. setX may replace the 32-byte X, which starts as zeros, between calls. stop
 * sets every state array to null.
 */
package by.peltelin.crypto.avcryptj;

import java.io.ByteArrayOutputStream;

class BelPRD {

	public final static int BELPRD_BLOCK_SIZE = 32;

	/**
	 * Initial value handed to Bhf.start each time the inner digest is reset.
	 */
	private static final byte[] PARAM_H = new byte[] { 0x4E, 0x4E, (byte) 0x9C,
			(byte) 0x9C, (byte) 0x9C, (byte) 0x9C, 0x4E, 0x4E, (byte) 0x9C,
			(byte) 0x9C, 0x4E, 0x4E, 0x4E, 0x4E, (byte) 0x9C, (byte) 0x9C,
			(byte) 0x9C, (byte) 0x9C, 0x4E, 0x4E, 0x4E, 0x4E, (byte) 0x9C,
			(byte) 0x9C, 0x4E, 0x4E, (byte) 0x9C, (byte) 0x9C, (byte) 0x9C,
			(byte) 0x9C, 0x4E, 0x4E };
	private static final int PARAM_L = 256;

	private BhfMessageDigest bhf = new BhfMessageDigest(PARAM_L, PARAM_H);

	private byte[] K;
	private byte[] C0;
	/**
	 * Until setX is called, X is 32 zero bytes, so the message still has a full 128-byte layout.
	 */
	private byte[] X = new byte[32];
	private byte[] C;
	private byte[] Y;
	private byte[] M;

	/**
	 * Set global parameter X.
	 * 
	 * @param x
	 *            parameter X. 32 bytes length
	 */
	public void setX(byte[] x) {
		if (x.length != BELPRD_BLOCK_SIZE)
			throw new IllegalArgumentException("Length of parameter X != "
					+ BELPRD_BLOCK_SIZE + ".");

		X = x.clone();
	}

	/**
	 * Method starts the bit generator
	 * 
	 * @param k
	 *            parameter K. 32 bytes length
	 * @param c0
	 *            parameter C0. 32 bytes length
	 */
	public void start(byte[] k, byte[] c0) {

		if (k == null)
			throw new IllegalArgumentException(
					"Parameter K can not be null.");

		if (k.length != BELPRD_BLOCK_SIZE)
			throw new IllegalArgumentException("Length of parameter K != "
					+ BELPRD_BLOCK_SIZE + ".");

		K = k.clone();

		if (c0 == null) {
			throw new IllegalArgumentException(
					"Parameter C0 can not be null.");
		}

		if (c0.length != BELPRD_BLOCK_SIZE)
			throw new IllegalArgumentException("Length of parameter C0 != "
					+ BELPRD_BLOCK_SIZE + ".");

		C0 = c0.clone();

		C = C0.clone();
		Y = new byte[C.length];
		for (int i = 0; i < C.length; i++)
			Y[i] = (byte) (0xFF - C[i]);

		// Sized to hold the four 32-byte blocks K, C, X and Y back to back.
		M = new byte[128];
	}

	/**
	 * Method stops the bit generator
	 */
	public void stop() {
		K = null;
		C0 = null;
		X = null;
		C = null;
		Y = null;
		M = null;
	}

	/**
	 * Returns exactly T * 32 bytes, one digest per iteration; T of zero or less gives an empty
	 * array. C and Y carry over between calls, so the stream continues across them.
	 */
	public byte[] next(int T) {
		int i, t;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		for (t = 0; t < T; t++) {

			System.arraycopy(K, 0, M, 0, K.length);
			System
					.arraycopy(C, 0, M, K.length, C.length);
			System.arraycopy(X, 0, M, K.length
					+ C.length, X.length);
			System.arraycopy(Y, 0, M, K.length + C.length + X.length, Y.length);

			byte[] zt = bhf.digest(M);
			
			baos.write(zt,0,zt.length);
			
			// инкремент C
			for (i = 0; i < C.length; i++) {
				// Little-endian increment with carry: byte 0 is least significant. Bytes FF FF 00
				// become 00 00 01, and the loop stops at the first byte that does not wrap to
				// zero.
				C[i] = C[i] == (byte) 0xFF ? 0 : (byte) (C[i] + 1);
				if (C[i] != 0)
					break;
			}

			// сложение Y с zt по модулю 2
			for (i = 0; i < Y.length; i++) {
				// Feeds the block just produced into Y, so the next message depends on every
				// earlier output as well as on C.
				Y[i] = (byte) (Y[i] ^ zt[i]);
			}
		}
		byte[] zt = baos.toByteArray();
		return zt;
	}

	/**
	 * One-shot digest over a Bhf instance that is rebuilt after every call.
	 */
	class BhfMessageDigest {

		private static final int BHF_BLOCK_SIZE = 32;

		private int paramL;
		private byte[] paramH;
		private Bhf bhf;

		BhfMessageDigest(int l, byte[] h) {
			paramL = l;
			paramH = h;
			reset();
		}

		private void reset() {
			bhf = new Bhf();
			bhf.start(paramH);
		}

		public byte[] digest(byte[] input) {
			// Rounds the length down to whole 32-byte blocks, so only full blocks are hashed; the
			// 128-byte M is four blocks, so nothing is dropped here.
			int l = (input.length / BHF_BLOCK_SIZE) * BHF_BLOCK_SIZE;
			byte[] dg = new byte[BHF_BLOCK_SIZE];
			try {
				bhf.updateBlocks(input, 0, l);
				bhf.stop(paramL, dg);
			} catch (BHFException e) {
			}

			// Starts a fresh Bhf from PARAM_H, so each digest call is independent of the previous
			// one.
			reset();
			return dg;
		}
	}
}
