/*
 * Encodes and decodes the TLS CertificateRequest handshake body: certificate types, TLS 1.2
 * signature algorithms, and accepted CA names. read uses the protocol version to decide whether
 * the algorithm list is present. write emits it only when the field is non-null, so that field has
 * to be null exactly for versions before TLS 1.2.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * 
 * <code>
 * struct {<br/>
 * <ul>
 *   ClientCertificateType certificate_types<1..2^8-1>;<br/>
 *   SignatureAndHashAlgorithm supported_signature_algorithms<2^16-1>; (TLS 1.2 only)<br/>
 *   DistinguishedName certificate_authorities<0..2^16-1>;<br/>
 * </ul>
 * } CertificateRequest;<br/>
 * </code>
 */
class CertificateRequest implements Handshake.Body {

	private final ClientCertificateType[] types;
	/**
	 * Null means the encoding carries no algorithm list, both on read and on write.
	 */
	private final SignatureAndHashAlgorithm[] signatureAndHashAlgorithms;
	private final X500Principal[] authorities;

	/**
	 * @param signatureAndHashAlgorithms
	 *            null before TLS 1.2
	 */
	CertificateRequest(ClientCertificateType[] types, SignatureAndHashAlgorithm[] signatureAndHashAlgorithms,
			X500Principal[] authorities) {
		this.types = types;
		this.signatureAndHashAlgorithms = signatureAndHashAlgorithms;
		this.authorities = authorities;
	}

	public static CertificateRequest read(InputStream is, ProtocolVersion protocolVersion, CipherSuite cipherSuite)
			throws IOException {
		// A single count byte gives 0..255 type codes, one byte each.
		int len = is.read() & 0xff;
		Util.checkAvailable(len, is);
		byte[] typeCodes = Util.read(is, len);
		ClientCertificateType[] types = new ClientCertificateType[len];
		for (int i = 0; i < len; i++) {
			types[i] = ClientCertificateType.getInstance(typeCodes[i] & 0xff);
		}

		SignatureAndHashAlgorithm[] signatureAndHashAlgorithms = null;
		// The algorithm list exists only from TLS 1.2 on.
		if (protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0) {
			ByteArrayInputStream list = new ByteArrayInputStream(Util.read(is, readLength(is)));
			// Each entry takes two bytes, so a list length of 6 gives 3 algorithms.
			signatureAndHashAlgorithms = new SignatureAndHashAlgorithm[list.available() / 2];
			for (int i = 0; i < signatureAndHashAlgorithms.length; i++) {
				signatureAndHashAlgorithms[i] = SignatureAndHashAlgorithm.read(list);
			}
		}

		// Reads the 16-bit length of the certificate_authorities list, then the list bytes.
		ByteArrayInputStream list = new ByteArrayInputStream(Util.read(is, readLength(is)));
		List<X500Principal> authorities = new ArrayList<X500Principal>();
		while (list.available() > 0) {
			try {
				// Each name is a 16-bit length followed by DER. A malformed name becomes an
				// IOException.
				authorities.add(new X500Principal(Util.read(list, readLength(list))));
			} catch (IllegalArgumentException e) {
				throw new IOException("Invalid distinguished name: " + e.getMessage(), e);
			}
		}
		return new CertificateRequest(types, signatureAndHashAlgorithms, authorities.toArray(new X500Principal[0]));
	}

	private static int readLength(InputStream is) throws IOException {
		// Big-endian 16-bit value that is checked against the stream. For example, bytes 0x01 0x00
		// give 256.
		int len = ((is.read() & 0xff) << 8) | (is.read() & 0xff);
		Util.checkAvailable(len, is);
		return len;
	}

	private static void writeLength(OutputStream out, int len) throws IOException {
		out.write((len >>> 8) & 0xff);
		out.write(len & 0xff);
	}

	public void write(OutputStream out) throws IOException {
		// The count is written as one byte; out.write keeps only the low 8 bits.
		out.write(types.length);
		for (ClientCertificateType type : types) {
			out.write(type.getEncoded());
		}

		// The list is written only when non-null, which mirrors read's version rule. Its length is
		// the entry count times two.
		if (signatureAndHashAlgorithms != null) {
			writeLength(out, signatureAndHashAlgorithms.length * 2);
			for (SignatureAndHashAlgorithm algorithm : signatureAndHashAlgorithms) {
				algorithm.write(out);
			}
		}

		// Buffered so the total length can be written before the names.
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		for (X500Principal authority : authorities) {
			byte[] encoded = authority.getEncoded();
			writeLength(list, encoded.length);
			list.write(encoded);
		}
		writeLength(out, list.size());
		list.writeTo(out);
	}

	public ClientCertificateType[] getTypes() {
		return types;
	}

	/**
	 * @return the accepted signature algorithms, null before TLS 1.2
	 */
	public SignatureAndHashAlgorithm[] getSignatureAndHashAlgorithms() {
		return signatureAndHashAlgorithms;
	}

	public X500Principal[] getAuthorities() {
		return authorities;
	}

	@Override
	public String toString() {
		StringWriter str = new StringWriter();
		PrintWriter out = new PrintWriter(str);
		out.println("struct {");
		out.println("certificate_types = " + Arrays.toString(types) + ";");
		if (signatureAndHashAlgorithms != null) {
			out.println("supported_signature_algorithms = " + Arrays.toString(signatureAndHashAlgorithms) + ";");
		}
		out.println("certificate_authorities = " + Arrays.toString(authorities) + ";");
		out.print("} CertificateRequest;");
		return str.toString();
	}

	/**
	 * <code>enum { rsa_sign(1), dss_sign(2), rsa_fixed_dh(3), dss_fixed_dh(4), bign_sign(231), (255) }</code>
	 */
	static final class ClientCertificateType implements Enumerated {

		static final ClientCertificateType RSA_SIGN = new ClientCertificateType(1, "rsa_sign");
		static final ClientCertificateType DSS_SIGN = new ClientCertificateType(2, "dss_sign");
		static final ClientCertificateType RSA_FIXED_DH = new ClientCertificateType(3, "rsa_fixed_dh");
		static final ClientCertificateType DSS_FIXED_DH = new ClientCertificateType(4, "dss_fixed_dh");
		/**
		 * Code 231 with the wire name bign_sign. The constant name is used as it stands.
		 */
		static final ClientCertificateType BIGN128_SIGN = new ClientCertificateType(231, "bign_sign");

		private static final ClientCertificateType[] ALL = { RSA_SIGN, DSS_SIGN, RSA_FIXED_DH, DSS_FIXED_DH,
				BIGN128_SIGN };

		private final int value;
		private final String name;

		private ClientCertificateType(int value, String name) {
			this.value = value;
			this.name = name;
		}

		static ClientCertificateType getInstance(int value) {
			for (ClientCertificateType type : ALL)
				if (type.value == value)
					return type;
			// An unknown code keeps its number and has no name, so reading never fails on an
			// unlisted type.
			return new ClientCertificateType(value, null);
		}

		@Override
		public byte[] getEncoded() {
			return new byte[] { (byte) value };
		}

		@Override
		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			return name != null ? name : "unknown(" + value + ")";
		}
	}
}
