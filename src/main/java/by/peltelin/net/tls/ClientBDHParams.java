/*
 * Carries the client's vb value as a two-byte length-prefixed byte string, read from and written
 * to the stream in the same layout and shown in hex by toString.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ClientBDHParams implements Constructed {

	private final byte[] paramVb;

	ClientBDHParams(byte[] paramVb) {
		// The constructor keeps its own copy of the array.
		this.paramVb = paramVb.clone();
	}

	public void write(OutputStream out) throws IOException {
		out.write((paramVb.length >>> 8) & 0xff);
		out.write((paramVb.length) & 0xff);
		out.write(paramVb);
	}

	public static ClientBDHParams read(InputStream is) throws IOException {
		ClientBDHParams result = null;

		// The big-endian length ranges from 0 to 65535 and is checked with Util.checkAvailable
		// before Util.read takes that many bytes.
		int length = ((is.read() & 0xff) << 8) | (is.read() & 0xff);
		Util.checkAvailable(length, is);
		byte[] paramVb = Util.read(is, length);

		result = new ClientBDHParams(paramVb);

		return result;
	}

	public byte[] getParamVb() {
		return paramVb;
	}

	@Override
	public String toString() {
		String result = "vb = " + Util.toHexString(paramVb, ' ') + ";";
		return result;
	}
}
