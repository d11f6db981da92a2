/*
 * Holds the verify data of the handshake's final message as a fixed 12-byte value, read and
 * written without a length prefix.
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
 *   opaque verify_data[FINISHED_SIZE];<br/>
 * </ul>
 * } Finished;<br/>
 * </code>
 */
final class Finished implements Handshake.Body {

	private final static int HASH_SIZE = 12;
	private final byte[] hashValue;

	Finished(final byte[] hashValue) {
		this.hashValue = hashValue;
	}

	public static Finished read(final InputStream in, final ProtocolVersion protocolVersion,
			final CipherSuite cipherSuite) throws IOException {
		byte[] hash = new byte[HASH_SIZE];
		in.read(hash);
		return new Finished(hash);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		// Only the first 12 bytes are written, so hashValue must hold at least 12 bytes.
		out.write(hashValue, 0, HASH_SIZE);
	}

	/**
	 * 
	 * @return the hashValue
	 */
	public byte[] getHashValue() {
		return hashValue;
	}

	@Override
	public String toString() {
		String nl = System.getProperty("line.separator");
		return "struct {" + nl + "  hashValue = " + Util.toHexString(hashValue, ' ') + ";" + nl + "} Finished;" + nl;
	}
}
