/*
 * Models a TLS extension as a 16-bit type id plus opaque data, serialized big-endian with a
 * two-byte length prefix. write takes its bytes from getEncoded, which subclasses can override,
 * and read dispatches known ids to specialized parsers, otherwise keeping the raw bytes.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 
 * <code>
 * struct {<br/>
 * <ul>
 *   ExtensionType extension_type;  <br/>
 *   opaque extension_data<0..2^16-1>;<br/>
 * </ul>
 * } Extension;<br/>
 * </code>
 */
class Extension implements Constructed {

	private int id;
	/**
	 * Left null by the one-argument constructor, so write then needs getEncoded to return non-null
	 * bytes.
	 */
	private byte[] data;

	public Extension(int id) {
		this.id = id;
	}

	/**
	 * 
	 * @param id
	 *            The id of the extension
	 * @param data
	 *            The data
	 */
	public Extension(int id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		// Id goes out high byte first, e.g. 65281 becomes 0xFF then 0x01.
		out.write((id >>> 8 & 0xFF));
		out.write((id & 0xFF));

		byte[] encoded = getEncoded();
		// Two-byte length prefix matches the 0..2^16-1 bound on extension_data.
		out.write((encoded.length >>> 8 & 0xFF));
		out.write((encoded.length & 0xFF));

		out.write(encoded);
	}

	/**
	 * Should be overriden by extension suppliers.
	 * 
	 * @return The encoded data of this extension.
	 * @throws IOException
	 *             on error.
	 */
	public byte[] getEncoded() throws IOException {
		return data;
	}

	public static Extension read(InputStream is) throws IOException {
		int id = (is.read() & 0xFF) << 8 | (is.read() & 0xFF);
		DataInputStream din = new DataInputStream(is);
		int len = din.readUnsignedShort();
		// Checked against the stream before a buffer of len bytes is allocated.
		Util.checkAvailable(len, is);
		byte[] buf = new byte[len];
		din.readFully(buf);
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);

		// Known parsers read from the copied buffer, so they cannot consume bytes past this
		// extension.
		switch (id) {
		case 0:
			return ServerNameExtension.read(bais);
		case 13:
			return SignatureAlgorithmsExtension.read(bais);
		case 65281:
			return RenegotiationInfoExtension.read(bais);
		default:
			return new Extension(id, buf);
		}

	}

	@Override
	public String toString() {
		StringWriter str = new StringWriter();
		PrintWriter out = new PrintWriter(str);
		String result = null;
		out.println("struct {");
		out.println("id = " + id + "(0x" + Integer.toHexString(id) + ");");
		out.println("data = " + Util.toHexString(data, ' ') + ";");
		out.print("} Extension;");
		result = str.toString();
		return result;
	}
}
