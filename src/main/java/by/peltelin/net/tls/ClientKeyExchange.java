/*
 * Wraps the key exchange parameters sent by the client. The cipher suite passed to read decides
 * which parameter parser consumes the stream, and write delegates serialization to the held
 * parameters.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * <code>
 * struct {<br/>
 * <ul>
 *   select (KeyExchangeAlgorithm){<br/>
 *     case rsa:<br/>
 *       EncryptedPreMasterSecret;<br/>
 *     case diffie_hellman:<br/>
 *       ClientDiffieHellmanPublic;<br/>
 *   } exchange_keys;<br/>
 * </ul>
 * } ClientKeyExchange;<br/>
 * </code>
 */
class ClientKeyExchange implements Handshake.Body {

	private final Constructed params;

	ClientKeyExchange(final Constructed params) {
		this.params = params;
	}

	public void write(OutputStream out) throws IOException {
		// Writes only the parameters, with no framing of its own.
		params.write(out);
	}

	public Constructed getParams() {
		return this.params;
	}

	public static ClientKeyExchange read(InputStream is, ProtocolVersion protocolVersion, CipherSuite cipherSuite)
			throws IOException {
		ClientKeyExchange result = null;
		Constructed params = null;

		// Suites are compared by reference. Only these two suites select a parser; for any other
		// suite, params stays null and no bytes are read.
		if (cipherSuite == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
			params = ClientBDHParams.read(is);
		} else if (cipherSuite == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
			params = ClientDHTParams.read(is);
		}

		result = new ClientKeyExchange(params);
		return result;
	}

	@Override
	public String toString() {
		StringWriter str = new StringWriter();
		PrintWriter out = new PrintWriter(str);
		String result = null;
		out.println("struct {");
		out.println(params);
		out.println("} ClientKeyExchange;");
		result = str.toString();
		return result;
	}
}
