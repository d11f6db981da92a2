/*
 * Encodes and decodes the TLS Certificate handshake body. The body is a 24-bit total length
 * followed by a list of certificates, each DER-encoded with its own 24-bit length. read parses the
 * list through a CertificateFactory, and write rebuilds it by buffering the list first.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The Certificate handshake message:
 * <code>
 * opaque ASN.1Cert<1..2^24-1>;<br/>
 * struct {<br/>
 * <ul>
 *   ASN.1Cert certificate_list<0..2^24-1>;<br/>
 * </ul>
 * } Certificate;<br/>
 * </code>
 */
class Certificate implements Handshake.Body {

	private final X509Certificate[] certificates;

	Certificate(X509Certificate[] certificates) {
		// The array is cloned, and null becomes an empty chain. An empty chain is written as a
		// zero-length list.
		this.certificates = certificates == null ? new X509Certificate[0] : certificates.clone();
	}

	public static Certificate read(InputStream is, ProtocolVersion protocolVersion, CipherSuite cipherSuite)
			throws IOException {
		// The 24-bit length of the whole list is checked against the stream before the list is
		// read in full.
		int length = readLength(is);
		Util.checkAvailable(length, is);
		ByteArrayInputStream list = new ByteArrayInputStream(Util.read(is, length));
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			while (list.available() > 0) {
				int certLength = readLength(list);
				Util.checkAvailable(certLength, list);
				// Each certificate is parsed from exactly its own length-prefixed bytes, so
				// trailing data cannot leak into the next entry.
				certificates.add((X509Certificate) factory.generateCertificate(
						new ByteArrayInputStream(Util.read(list, certLength))));
			}
		} catch (CertificateException e) {
			// Certificate parse errors are rethrown as IOException, with the original as the
			// cause.
			IOException e1 = new IOException("Invalid certificate: " + e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		return new Certificate(certificates.toArray(new X509Certificate[0]));
	}

	private static int readLength(InputStream is) throws IOException {
		byte[] length = Util.read(is, 3);
		// Big-endian 24-bit value. For example, bytes 0x00 0x01 0x02 give 258.
		return ((length[0] & 0xff) << 16) | ((length[1] & 0xff) << 8) | (length[2] & 0xff);
	}

	private static void writeLength(OutputStream out, int length) throws IOException {
		// Writes the low 24 bits, most significant byte first.
		out.write((length >>> 16) & 0xff);
		out.write((length >>> 8) & 0xff);
		out.write(length & 0xff);
	}

	public void write(OutputStream out) throws IOException {
		// The list is built in a buffer because its total length must be written before it.
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		try {
			for (X509Certificate certificate : certificates) {
				byte[] encoded = certificate.getEncoded();
				writeLength(list, encoded.length);
				list.write(encoded);
			}
		} catch (CertificateException e) {
			IOException e1 = new IOException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
		writeLength(out, list.size());
		list.writeTo(out);
	}

	/**
	 * @return the certificate chain, empty if the peer sent none
	 */
	public X509Certificate[] getCertificates() {
		return certificates;
	}

	@Override
	public String toString() {
		StringWriter str = new StringWriter();
		PrintWriter out = new PrintWriter(str);
		out.println("struct {");
		out.println("list { ");
		for (X509Certificate certificate : certificates) {
			out.println(" - subject = " + certificate.getSubjectX500Principal() + ", issuer = "
					+ certificate.getIssuerX500Principal() + ", serial = " + certificate.getSerialNumber());
		}
		out.println("} certificate_list;");
		out.print("} Certificate;");
		return str.toString();
	}
}
