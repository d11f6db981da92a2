package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One record of the TLS record layer; the fragment is replaced in place when it is encrypted or decrypted.
 * 
 * <code>
 * struct {<br/>
 * <ul>
 *   ContentType type;<br/>
 *   ProtocolVersion version;<br/>
 *   uint16 length;<br/>
 *   opaque fragment[TLSText.length];<br/>
 * </ul>
 * } TLSText;<br/>
 * </code>
 */
final class TLSText {

	ContentType contentType;
	ProtocolVersion protocolVersion;
	byte[] fragment;

	TLSText(ContentType contentType, ProtocolVersion protocolVersion, byte[] fragment) {
		this.contentType = contentType;
		this.protocolVersion = protocolVersion;
		this.fragment = fragment;
	}

	static TLSText read(InputStream in) throws IOException {
		ContentType contentType = ContentType.read(in);
		ProtocolVersion protocolVersion = ProtocolVersion.read(in);
		byte[] length = Util.read(in, 2);
		byte[] fragment = Util.read(in, ((length[0] & 0xff) << 8) | (length[1] & 0xff));
		return new TLSText(contentType, protocolVersion, fragment);
	}

	void write(OutputStream out) throws IOException {
		writeHeader(out);
		out.write(fragment);
	}

	/**
	 * Writes type, version and the fragment's length.
	 */
	void writeHeader(OutputStream out) throws IOException {
		writeHeader(out, fragment.length);
	}

	/**
	 * Writes type, version and the given length (e.g. that of the plain fragment).
	 */
	void writeHeader(OutputStream out, int length) throws IOException {
		out.write(contentType.getEncoded());
		protocolVersion.write(out);
		out.write((length >>> 8) & 0xff);
		out.write(length & 0xff);
	}
}
