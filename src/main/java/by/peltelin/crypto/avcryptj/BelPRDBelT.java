/*
 * Derives pseudorandom bytes from an HMAC keyed with the given key under the "HmacBelT" algorithm.
 * The constructor computes an initial step as HMAC(label || random). Each 32-byte round of next
 * then outputs HMAC(step || label || random) and replaces step with HMAC(step).
 */
package by.peltelin.crypto.avcryptj;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class BelPRDBelT {

	public final static int BELPRD_BLOCK_SIZE = 32;

	private Mac mac;
	private byte[] label;
	private byte[] random;
	private byte[] step;

	public BelPRDBelT(SecretKey key, String label, byte[] random)
			throws NoSuchAlgorithmException, InvalidKeyException {

		// getBytes() with no argument encodes the label in the platform default charset.
		this.label = label.getBytes();
		this.random = random.clone();
		start(key);
	}

	private void start(SecretKey key) throws NoSuchAlgorithmException,
			InvalidKeyException {
		mac = Mac.getInstance("HmacBelT");
		mac.init(key);
		mac.update(label);
		mac.update(random);
		step = mac.doFinal();
	}

	public byte[] next(int count) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Runs ceil(count / 32) rounds; for count 40, t takes the values 0 and 32.
		for (int t = 0; t < count; t += BELPRD_BLOCK_SIZE) {

			mac.update(step);
			mac.update(label);
			mac.update(random);
			byte[] temp = mac.doFinal();

			step = mac.doFinal(step);

			// Copies only what is still needed; with a 32-byte MAC and count 40, the first round
			// writes 32 bytes and the second writes 8.
			baos.write(temp, 0, Math.min(count - baos.size(), step.length));
		}
		return baos.toByteArray();
	}

}
