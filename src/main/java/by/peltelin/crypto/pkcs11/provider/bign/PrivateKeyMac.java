package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Util;

import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * Private key of type MAC.
 *
 * It contains a secret key together with a PKCS11 shared session identifier.
 */
public class PrivateKeyMac
implements PrivateKey, BignExtensions {

	private static final long serialVersionUID = -7608760118847721874L;

	public static final String ALGORITHM_NAME = "Mac";

	/**
	 * Secret key.
	 */
	private SecretKey secretKey;

	/**
	 * PKCS11 shared session identifier.
	 */
	private long sharedSessionId;


	/**
	 * Constructor
	 * @param secretKey
	 */
	public PrivateKeyMac(SecretKey secretKey) {
		this(secretKey, 0);
	}

	/**
	 * Constructor
	 * @param secretKey
	 * @param sharedSessionId
	 */
	public PrivateKeyMac(SecretKey secretKey, long sharedSessionId) {
		this.secretKey = secretKey;
		this.sharedSessionId = sharedSessionId;
	}

	/**
	 * Gets secret key.
	 * @return
	 */
	public SecretKey getSecretKey () {
		return secretKey;
	}

	/**
	 * Gets PKCS11 shared session identifier.
	 * @return
	 */
	public long getSharedSessionId () {
		return sharedSessionId;
	}

	@Override
	public String getAlgorithm() {
		return ALGORITHM_NAME;
	}

	@Override
	public String getFormat() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getEncoded() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("PrivateKeyMac [secretKey=");
		builder.append(Util.getClassName(secretKey));

		builder.append(", sharedSessionId=");
		builder.append(sharedSessionId);

		builder.append("]");

		return builder.toString();
	}

}
