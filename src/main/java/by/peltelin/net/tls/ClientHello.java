/*
 * Models the handshake hello body sent by the client. It holds the offered version, random,
 * session ID, cipher suites, compression methods and optional extensions. write emits these fields
 * in that order with their length prefixes. read parses the same layout and builds an instance
 * through the list-taking constructor. The record-layer version is kept separately: it is set only
 * through its setter and is never written or read by this class.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>
 * struct {<br/>
 * <ul>
 * <li>ProtocolVersion protocolVersion;</li>
 * <li>Random random;</li>
 * <li>SessionID sessionID;</li>
 * <li>List(CipherSuite) cipherSuites;</li>
 * <li>List(CompressionMethod) compressionMethods;</li>
 * <li>List(Extension) extensions;</li>
 * </ul>
 * } ClientHello;
 * </code>
 */
class ClientHello implements Handshake.Body {

	/**
	 * Version of the record that carried this hello. It stays null until setRecordProtocolVersion
	 * is called, and write ignores it.
	 */
	private ProtocolVersion recordProtocolVersion;
	private ProtocolVersion protocolVersion;
	private Random random;
	private SSLSession.ID sessionID;
	private List<CipherSuite> cipherSuites;
	private List<CompressionMethod> compressionMethods;
	/**
	 * Null means there is no extension block at all, which differs from an empty list: an empty
	 * list still writes a two-byte zero length.
	 */
	private List<Extension> extensions;

	ClientHello(final ProtocolVersion protocolVersion, final Random random, final SSLSession.ID sessionID,
			final List<CipherSuite> cipherSuites, final List<CompressionMethod> compressionMethods,
			final List<Extension> extensions) {
		this.protocolVersion = protocolVersion;
		this.random = random;
		this.sessionID = sessionID;
		// The lists are copied into new ArrayLists, so later changes to the caller's lists do not
		// alter this message; a null suite or method list throws here.
		this.cipherSuites = new ArrayList<CipherSuite>(cipherSuites);
		this.compressionMethods = new ArrayList<CompressionMethod>(compressionMethods);

		if (extensions != null)
			this.extensions = new ArrayList<Extension>(extensions);
	}

	ClientHello(final ProtocolVersion protocolVersion, final Random random, final SSLSession.ID sessionID,
			final List<CipherSuite> cipherSuites, final List<CompressionMethod> compressionMethods) {
		this(protocolVersion, random, sessionID, cipherSuites, compressionMethods, null);
	}

	ClientHello(final ProtocolVersion protocolVersion, final Random random, final SSLSession.ID sessionID,
			final List<CipherSuite> cipherSuites, final CompressionMethod compressionMethod,
			final List<Extension> extensions) {
		this.protocolVersion = protocolVersion;
		this.random = random;
		this.sessionID = sessionID;
		this.cipherSuites = new ArrayList<CipherSuite>(cipherSuites);
		this.compressionMethods = new ArrayList<CompressionMethod>();
		// In this variant the compression list holds just the one given method.
		this.compressionMethods.add(compressionMethod);

		if (extensions != null)
			this.extensions = new ArrayList<Extension>(extensions);
	}

	/**
	 * 
	 * @return the random
	 */
	public Random getRandom() {
		return random;
	}

	/**
	 * 
	 * @return the cipherSuites
	 */
	public List<CipherSuite> getCipherSuites() {
		return cipherSuites;
	}

	/**
	 * 
	 * @return the compressionMethods
	 */
	public List<CompressionMethod> getCompressionMethods() {
		return compressionMethods;
	}

	/**
	 * 
	 * @return the protocolVersion
	 */
	public ProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * 
	 * @return the recordProtocolVersion
	 */
	public ProtocolVersion getRecordProtocolVersion() {
		return recordProtocolVersion;
	}

	/**
	 * 
	 * @return the sessionID
	 */
	public SSLSession.ID getSessionID() {
		return sessionID;
	}

	/**
	 * 
	 * @return the extensions
	 */
	public List<Extension> getExtensions() {
		return extensions;
	}

	/**
	 * Scans the extensions in order and returns the first one whose id matches. It returns null
	 * when extensions is null, is empty or holds no match.
	 */
	public Extension getExtensionById(int id) {
		if (this.extensions != null && !this.extensions.isEmpty()) {
			for (Extension extension : extensions) {
				if (id == extension.getId()) {
					return extension;
				}
			}
		} else {
			return null;
		}

		return null;
	}

	/**
	 * 
	 * @param recordProtocolVersion
	 *            the recordProtocolVersion to set
	 */
	public void setRecordProtocolVersion(ProtocolVersion recordProtocolVersion) {
		this.recordProtocolVersion = recordProtocolVersion;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(protocolVersion.getEncoded());
		out.write(random.getEncoded());
		sessionID.write(out);
		// The cipher suite vector length counts bytes, two per suite, and is written big-endian in
		// two bytes; for 3 suites, size << 1 is 6, so the bytes are 0x00 and 0x06.
		out.write((cipherSuites.size() << 1 >>> 8) & 0xFF);
		out.write((cipherSuites.size() << 1) & 0xFF);

		for (CipherSuite element : cipherSuites) {
			out.write(element.getEncoded());
		}

		// The compression vector length is a single byte holding the method count, since each
		// method encodes as one byte.
		out.write(compressionMethods.size());

		for (CompressionMethod element : compressionMethods) {
			out.write(element.getEncoded());
		}

		if (extensions != null) {
			// Extensions are first serialized into a buffer so that their total byte length is
			// known before the two-byte length prefix is written.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			for (Extension extension : extensions) {
				extension.write(baos);
			}

			out.write(baos.size() >>> 8 & 0xFF);
			out.write(baos.size() & 0xFF);
			baos.writeTo(out);
		}
	}

	public static ClientHello read(InputStream is) throws IOException {
		ClientHello result = null;
		ProtocolVersion protocolVersion = ProtocolVersion.read(is);
		Random random = Random.read(is);
		SSLSession.ID sessionID = SSLSession.ID.read(is);
		// Reads the two-byte big-endian byte count of the cipher suite vector, which
		// Util.checkAvailable receives before any suite is parsed.
		int len = (is.read() & 0xFF) << 8 | is.read() & 0xFF;
		Util.checkAvailable(len, is);
		List<CipherSuite> cipherSuites = new ArrayList<CipherSuite>(len / 2);

		// Steps two bytes per suite, so a length of 6 reads three suites.
		for (int i = 0; i < len; i += 2) {
			cipherSuites.add(CipherSuite.read(is));
		}

		// One-byte count of compression methods, each one byte long.
		len = is.read() & 0xFF;
		Util.checkAvailable(len, is);
		List<CompressionMethod> compressionMethods = new ArrayList<CompressionMethod>(len);

		for (int i = 0; i < len; i++) {
			compressionMethods.add(CompressionMethod.read(is));
		}

		// This starts as an empty list rather than null, so a parsed hello always has a non-null
		// extension list and later writes a zero-length block if none was present.
		List<Extension> extensions = new ArrayList<Extension>();

		// The extension block is optional; it is read only when the stream still reports available
		// bytes after the compression methods.
		if (is.available() > 0) {
			DataInputStream din = new DataInputStream(is);
			int extLen = din.readUnsignedShort();
			Util.checkAvailable(extLen, is);
			// The whole extension block is read into a buffer first, so parsing the extensions
			// cannot run past the declared block length.
			byte[] buf = new byte[extLen];
			din.readFully(buf);
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);

			// Extensions are parsed back to back until the buffer is used up.
			while (bais.available() > 0) {
				extensions.add(Extension.read(bais));
			}
		}

		result = new ClientHello(protocolVersion, random, sessionID, cipherSuites, compressionMethods, extensions);
		return result;
	}

	@Override
	public String toString() {
		StringWriter str = new StringWriter();
		PrintWriter out = new PrintWriter(str);
		String result = null;
		out.println("struct {");
		// ProtocolVersion protocolVersion;
		out.println("protocolVersion = " + protocolVersion);
		out.println(random);
		// SessionID sessionID;
		out.println("sessionID = " + sessionID);
		// List(CipherSuite) cipherSuites;
		out.println("list { ");
		for (CipherSuite cipherSuite : cipherSuites) {
			out.println(" - " + cipherSuite);
		}
		out.println("} CipherSuites;");
		// List(CompressionMethod) compressionMethods;
		out.println("list { ");
		for (CompressionMethod comperssionMethod : compressionMethods) {
			out.println(" - " + comperssionMethod);
		}
		out.println("} CompressionMethods;");

		if (extensions != null) {
			out.println("list { ");
			for (Extension extension : extensions) {
				out.println(extension);
			}
			out.println("} Extensions;");
		}

		out.print("} ClientHello;");
		result = str.toString();
		return result;
	}
}
