/*
 * Carries a client token as a two-byte length-prefixed byte string; read and write use the same
 * layout, and toString shows the token in hex.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ClientDHTParams implements Constructed {

	private final byte[] token;

	ClientDHTParams(byte[] token) {
		this.token = token.clone();
	}

	/**
	 * Only the low 16 bits of the length are written, which is the two-byte prefix that read
	 * parses.
	 */
	public void write(OutputStream out) throws IOException {
		out.write((token.length >>> 8) & 0xff);
		out.write((token.length) & 0xff);
		out.write(token);
	}

	public static ClientDHTParams read(InputStream is) throws IOException {
		ClientDHTParams result = null;

		// The length is read big-endian, e.g. 0x00,0x20 gives 32, and is checked against the
		// stream before the bytes are read.
		int length = ((is.read() & 0xff) << 8) | (is.read() & 0xff);
		Util.checkAvailable(length, is);
		byte[] paramVb = Util.read(is, length);

		result = new ClientDHTParams(paramVb);

		return result;
	}

	public byte[] getToken() {
		return token;
	}

	@Override
	public String toString() {
		String result = "token = " + Util.toHexString(token, ' ') + ";";
		return result;
	}
}
