/*
 * Hands out pseudorandom bytes from a BelPRD generator. Each call to belPrd.next yields whole
 * 32-byte blocks, and the surplus bytes of the last block are kept in buffer for the following
 * calls. setParam and reset discard that surplus and restart a fresh BelPRD from the current K and
 * C0.
 */
package by.peltelin.crypto.avcryptj;

/**
 * Псевдослучайный генератор битов.
 */
public class BelPRDSecureRandom implements BelPRDSecureRandomSpi {

	/**
	 * Значения параметров K и C0 по умолчанию <br /> NB: никакие стойкостные
	 * характеристики алгоритма не гарантируются
	 */
	private static final byte[] DEFAULT_K = new byte[BelPRD.BELPRD_BLOCK_SIZE];
	/**
	 * Both defaults are 32 zero bytes.
	 */
	private static final byte[] DEFAULT_C0 = new byte[BelPRD.BELPRD_BLOCK_SIZE];

	private BelPRD belPrd;
	private BelPRDParamSpec param;
	
	/**
	 * Unused tail of the last generated block, always left-aligned; bufferLen counts its valid
	 * bytes, from 0 to 31.
	 */
	private byte[] buffer;
	private int bufferLen;
	
	private static final int BELPRD_BLOCK_SIZE = BelPRD.BELPRD_BLOCK_SIZE;

	public BelPRDSecureRandom() {
		param = new BelPRDParam(DEFAULT_K, DEFAULT_C0);
		reset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setParam(BelPRDParamSpec param) {
		this.param = param;
		reset();
	}

	/**
	 * Сброс текущего состояния генератора на текущие параметры
	 */
	private void reset() {
		belPrd = new BelPRD();
		// A new BelPRD is created here, so any X given through setExtraInputData goes back to
		// zeros.
		belPrd.start(param.getParamK(), param.getParamC0());
		
		buffer = new byte[BELPRD_BLOCK_SIZE];
		bufferLen = 0;
	}

	/**
	 * Заполнение массива псевдослучайными байтами
	 * 
	 * @param in массив для псевдослучайных байтов
	 */
	public void nextBytes(byte[] in) {

		if(in == null || in.length == 0){
			return;
		}
		
		int offset = 0;
		int len = in.length;

		// Serve buffered bytes first; only when they run out is new output generated for the
		// remaining len bytes, written from offset.
		if (bufferLen > 0) {
			if (in.length < bufferLen) {
				System.arraycopy(buffer, 0, in, 0, in.length);
				bufferLen -= in.length;

				// Shifts the unconsumed tail to the front: with 10 buffered bytes and a 4-byte
				// request, bytes 4..9 move to 0..5 and bufferLen becomes 6.
				byte[] bufferNew = new byte[BELPRD_BLOCK_SIZE];
				System.arraycopy(buffer, in.length, bufferNew, 0,
						bufferLen);
				buffer = bufferNew;
				return;
			} else if (in.length == bufferLen) {
				System.arraycopy(buffer, 0, in, 0, in.length);
				bufferLen = 0;
				buffer = new byte[BELPRD_BLOCK_SIZE];

				return;
			} else {
				System.arraycopy(buffer, 0, in, 0, bufferLen);
				offset = bufferLen;
				len -= bufferLen;
				bufferLen = 0;
				buffer = new byte[BELPRD_BLOCK_SIZE];
			}
		}

		int T = getT(len);
		byte[] random = belPrd.next(T);

		System.arraycopy(random, 0, in, offset, len);

		// Surplus is T * 32 - len, always below 32; len 40 gives T = 2, 64 bytes, 40 copied and 24
		// buffered.
		bufferLen = random.length - len;
		System.arraycopy(random, len, buffer, 0, bufferLen);
	}

	/**
	 * Passes the data to BelPRD.setX, which requires exactly 32 bytes.
	 */
	public void setExtraInputData(byte[] data) {
		belPrd.setX(data);
	}

	public void stop() {
		belPrd.stop();
	}

	private int getT(int len) {
		int T = len / BELPRD_BLOCK_SIZE;

		// Rounds up: len 32 gives T 1, len 33 gives T 2.
		T = (len - T * BELPRD_BLOCK_SIZE) > 0 ? T + 1 : T;

		return T;
	}
}
