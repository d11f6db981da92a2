/*
 * Wraps a SecretKey and a shared session id so that a MAC key can pass through APIs typed to
 * PublicKey. It has no encoded form, so getFormat and getEncoded always throw
 * UnsupportedOperationException.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Util;

import java.security.PublicKey;

import javax.crypto.SecretKey;

public class PublicKeyMac implements PublicKey, BignExtensions {
	private static final long serialVersionUID = 3337909771330749410L;
	
	public static final String algorithm = "Mac";
	
	private SecretKey secretKey;
	private long sharedSessionId;

	public PublicKeyMac(SecretKey secretKey) {
		// When no session id is given, 0 is used.
		this(secretKey, 0);
	}
	
	public PublicKeyMac(SecretKey secretKey, long sharedSessionId) {
		this.secretKey = secretKey;
		this.sharedSessionId = sharedSessionId;
	}

	public SecretKey getSecretKey() {
		return secretKey;
	}

	public long getSharedSessionId() {
		return sharedSessionId;
	}
	
	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		throw new UnsupportedOperationException();
	}

	public byte[] getEncoded() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PublicKeyMac [secretKey=");
		// The secret key is printed through Util.getClassName instead of being appended itself.
		builder.append(Util.getClassName(secretKey));
		builder.append(", sharedSessionId=");
		builder.append(sharedSessionId);
		builder.append("]");
		return builder.toString();
	}
	
	
	
}
