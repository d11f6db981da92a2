/*
 * Holds a CertificateVerify handshake body: a signature and, from TLS 1.2 on, the
 * signature-and-hash pair. read parses the wire form, and write emits the same layout back, so a
 * read body can be written out unchanged. toString prints a struct-like dump with the signature
 * shown in hex.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

class CertificateVerify implements Handshake.Body {

	private byte[] signature;

	private SignatureAndHashAlgorithm signatureAndHashAlgorithm;

	CertificateVerify(byte[] signature,
			SignatureAndHashAlgorithm signatureAndHashAlgorithm) {
		this.signature = signature;
		this.signatureAndHashAlgorithm = signatureAndHashAlgorithm;
	}

	public static CertificateVerify read(InputStream is, 
			ProtocolVersion protocolVersion, CipherSuite cipherSuite) 
					throws IOException {
		// Versions below TLS 1.2 carry no algorithm field, so it stays null and write then skips
		// it as well.
		SignatureAndHashAlgorithm signatureAndHashAlgorithm = null;
		if (protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0) {
			signatureAndHashAlgorithm = SignatureAndHashAlgorithm.read(is);
		}
		// Two bytes give a big-endian length, e.g. 0x01,0x00 gives 256, and checkAvailable is
		// called with it before the array is filled.
		int len = ((is.read() & 0xff) << 8) | (is.read() & 0xff);
		Util.checkAvailable(len, is);
		byte[] signature = new byte[len];
		is.read(signature);
		return new CertificateVerify(signature, signatureAndHashAlgorithm);
	}

	public void write(OutputStream out) throws IOException {
		if (signatureAndHashAlgorithm != null) {
			signatureAndHashAlgorithm.write(out);
		}
		// Only the low 16 bits of the length are written, matching the two-byte prefix that read
		// expects.
		out.write((signature.length >>> 8) & 0xff);
		out.write((signature.length) & 0xff);
		out.write(signature);
	}

	public SignatureAndHashAlgorithm getSignatureAndHashAlgorithm() {
		return this.signatureAndHashAlgorithm;
	}

	public byte[] getSignature() {
		return this.signature;
	}

	@Override
	public String toString() {
		StringWriter str = new StringWriter();
		PrintWriter out = new PrintWriter(str);
		out.println("struct {");
		out.println("signatureAndHashAlgorithm = " + signatureAndHashAlgorithm + ";");
		out.println("signatureValue = " + Util.toHexString(signature, ' ') + ";");
		out.println("} CertificateVerify;");
		String result = str.toString();
		return result;
	}
}
