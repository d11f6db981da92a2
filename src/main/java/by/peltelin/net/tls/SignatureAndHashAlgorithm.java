/*
 * Holds one TLS hash/signature pair as two unsigned bytes. read returns the shared BELT_WITH_BIGN
 * constant when the bytes match it, so only that pair carries a name. Equality and hashing use the
 * two numbers alone.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * <code>
 * struct {<br/>
 * <ul>
 *   HashAlgorithm hash;<br/>
 *   SignatureAlgorithm signature;<br/>
 * </ul>
 * } SignatureAndHashAlgorithm;<br/>
 * </code>
 */
final class SignatureAndHashAlgorithm implements Constructed {

	/**
	 * belt-hash with bign (STB 34.101.65: hash 231, signature 231).
	 */
	static final SignatureAndHashAlgorithm BELT_WITH_BIGN = new SignatureAndHashAlgorithm(231, 231, "BelTWithBign");

	private final int hash;
	private final int signature;
	private final String algorithm;

	private SignatureAndHashAlgorithm(int hash, int signature, String algorithm) {
		this.hash = hash;
		this.signature = signature;
		this.algorithm = algorithm;
	}

	static SignatureAndHashAlgorithm read(InputStream in) throws IOException {
		byte[] encoded = Util.read(in, 2);
		// The & 0xff masks turn a byte such as -25 into 231, so pairs compare as 0..255 values.
		SignatureAndHashAlgorithm result = new SignatureAndHashAlgorithm(encoded[0] & 0xff, encoded[1] & 0xff, null);
		return result.equals(BELT_WITH_BIGN) ? BELT_WITH_BIGN : result;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(hash);
		out.write(signature);
	}

	/**
	 * @return the JCA signature name, null for an algorithm this provider does not know
	 */
	String getAlgorithm() {
		return algorithm;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SignatureAndHashAlgorithm))
			return false;
		SignatureAndHashAlgorithm other = (SignatureAndHashAlgorithm) obj;
		return hash == other.hash && signature == other.signature;
	}

	@Override
	public int hashCode() {
		// Packs both bytes into one distinct int; for 231 and 231 this gives 231*256+231 = 59367.
		return (hash << 8) | signature;
	}

	@Override
	public String toString() {
		// An unnamed pair prints its numbers, for example {4,1}.
		return algorithm != null ? algorithm : "{" + hash + "," + signature + "}";
	}
}
