/*
 * Encodes and decodes the body of the TLS signature_algorithms extension: a two-byte big-endian
 * byte count followed by two-byte hash/signature pairs. read parses that count, checks the stream
 * holds that many bytes, and parses pairs from only those bytes; getEncoded writes the same layout
 * back.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * signature_algorithms (RFC 5246, 7.4.1.4.1):
 * <code>SignatureAndHashAlgorithm supported_signature_algorithms<2..2^16-2>;</code>
 */
class SignatureAlgorithmsExtension extends Extension {

	public final static int ID = 13;

	private final List<SignatureAndHashAlgorithm> supportedSignatureAlgorithms;

	SignatureAlgorithmsExtension(List<SignatureAndHashAlgorithm> supportedSignatureAlgorithms) {
		super(ID);
		// Copies the caller's list, so later changes to that list do not reach this extension.
		this.supportedSignatureAlgorithms = new ArrayList<SignatureAndHashAlgorithm>(supportedSignatureAlgorithms);
	}

	public List<SignatureAndHashAlgorithm> getSupportedSignatureAlgorithms() {
		return supportedSignatureAlgorithms;
	}

	@Override
	public byte[] getEncoded() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Each pair encodes to two bytes, so three algorithms give len 6, written as 0x00 0x06.
		int len = supportedSignatureAlgorithms.size() * 2;
		baos.write((len >>> 8) & 0xff);
		baos.write(len & 0xff);
		for (SignatureAndHashAlgorithm algorithm : supportedSignatureAlgorithms) {
			algorithm.write(baos);
		}
		return baos.toByteArray();
	}

	public static SignatureAlgorithmsExtension read(InputStream is) throws IOException {
		DataInputStream din = new DataInputStream(is);
		int len = din.readUnsignedShort();
		// Fails before reading if fewer than len bytes remain, as reported by the stream's
		// available().
		Util.checkAvailable(len, is);
		// Parsing from a separate buffer stops the loop at the declared length. With an odd
		// length, the last pair read finds one byte and throws EOFException.
		ByteArrayInputStream bais = new ByteArrayInputStream(Util.read(is, len));
		List<SignatureAndHashAlgorithm> algorithms = new ArrayList<SignatureAndHashAlgorithm>(len / 2);
		while (bais.available() > 0) {
			algorithms.add(SignatureAndHashAlgorithm.read(bais));
		}
		return new SignatureAlgorithmsExtension(algorithms);
	}

	@Override
	public String toString() {
		return "struct {" + System.getProperty("line.separator") + "supported_signature_algorithms = "
				+ supportedSignatureAlgorithms + ";" + System.getProperty("line.separator")
				+ "} SignatureAlgorithmsExtension;";
	}
}
