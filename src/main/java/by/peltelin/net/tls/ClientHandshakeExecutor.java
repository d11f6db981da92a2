package by.peltelin.net.tls;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * Client side of the TLS handshake.
 */
class ClientHandshakeExecutor extends HandshakeExecutor {

	/**
	 * Key algorithm id, as the server side asks its key manager for it.
	 */
	private final static String KEY_ALG = "1.3.6.1.4.1.12656.1.37";

	/**
	 * Trust manager's authentication type, as the server side passes it.
	 */
	private final static String AUTH_TYPE = "UNKNOWN";

	/**
	 * The offered version and suites are kept to check the ServerHello against them.
	 */
	private ProtocolVersion offeredProtocolVersion;

	private List<CipherSuite> offeredCipherSuites;

	/**
	 * The cached session offered for resumption, if any.
	 */
	private SSLSession cachedSession;

	private CertificateRequest certificateRequest;

	private X509Certificate serverCertificate;

	ClientHandshakeExecutor(SSLSocket socket, RecordInputStream socketIn, RecordOutputStream socketOut)
			throws SSLHandshakeException {
		super(socket, socketIn, socketOut);
	}

	@Override
	public void doHandshake() throws IOException {
		Util.log("Start client handshake.");
		init();

		sendClientHello();
		ServerHello serverHello = receiveServerHello();

		// Resumption is recognised only by the server echoing the cached session's ID; otherwise a
		// full handshake runs with a new session.
		if (cachedSession != null && cachedSession.getIdInt().equals(serverHello.getSessionID())) {
			if (Util.isDebug()) {
				Util.log("Server resumes the session. Do abbreviated handshake.");
			}
			resumeSession(serverHello);
			// In the abbreviated handshake the server sends ChangeCipherSpec and Finished first,
			// and the client answers with its own.
			receiveChangeCipherSpec();
			receiveFinished(true);
			sendChangeCipherSpec();
			sendFinished(true);
			flushOutBuffer();
		} else {
			if (Util.isDebug()) {
				Util.log("Do full handshake.");
			}
			startNewSession(serverHello);
			doFullHandshake();
			// Only sessions from a full handshake are stored; a resumed session is the cached one
			// already in the context.
			session.setSessionContext(socket.getSessionContext());
			socket.getSessionContext().putSession(session);
		}

		fin();
	}

	/**
	 * Renegotiates on the server's HelloRequest.
	 */
	@Override
	public void renewHandshake(TLSText helloRequest) throws IOException {
		// Must be set before doHandshake: it stops a cached session being offered and makes the
		// ClientHello carry renegotiation_info instead of the SCSV.
		socket.setRenewHandshake(true);
		doHandshake();
	}

	@Override
	protected PreMasterSecret createMasterSecretGenerator() {
		// Only these two suites have a generator; any other suite fails the handshake here.
		if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
			return new ClientPreMasterSecret();
		}
		if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
			return new ClientPreMasterSecretDHT();
		}
		throw new IllegalStateException("dont know how to create master secret generator");
	}

	private String getPeerHost() {
		// The host name and port are the session cache key, so the raw name is preferred over the
		// IP literal.
		return socket.getRawHostname() != null ? socket.getRawHostname() : socket.getInetAddress().getHostAddress();
	}

	private void sendClientHello() throws IOException {
		offeredProtocolVersion = socket.chooseProtocolVersion();

		try {
			byte[] randomBytes = new byte[Random.RANDOM_BYTES_LENGTH];
			// A failure to get the "BelPrd" generator ends the handshake as SSLHandshakeException.
			SecureRandom.getInstance("BelPrd").nextBytes(randomBytes);
			clientRandom = new Random(Util.unixTime(), randomBytes);
		} catch (GeneralSecurityException e) {
			throw handshakeException(e);
		}

		SSLSession.ID sessionID = new SSLSession.ID();
		cachedSession = socket.isRenewHandshake() ? null
				: socket.getSessionContext().getSession(getPeerHost(), socket.getPort());
		// A cached session is offered only while it is valid and its version and suite are still
		// enabled; otherwise the new ID is sent.
		if (cachedSession != null && cachedSession.isValid()
				&& socket.isProtocolEnabled(cachedSession.getProtocolVersion())
				&& socket.isCipherSuiteEnabled(cachedSession.getCipherSuiteInt())) {
			sessionID = cachedSession.getIdInt();
		} else {
			cachedSession = null;
		}

		// Copied because the SCSV may be appended, and the list is kept to check the server's
		// choice.
		offeredCipherSuites = new ArrayList<CipherSuite>(socket.getEnabledCipherSuitesList());
		List<Extension> extensions = new ArrayList<Extension>();
		if (socket.isRenewHandshake()) {
			// RFC 5746, 3.5
			extensions.add(new RenegotiationInfoExtension(socket.getOwnVerify(), new byte[0]));
		} else {
			// RFC 5746, 3.4
			offeredCipherSuites.add(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV);
		}
		// signature_algorithms is sent only from TLS 1.2 on, with BELT_WITH_BIGN as its only
		// entry.
		if (offeredProtocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0) {
			extensions.add(new SignatureAlgorithmsExtension(
					Collections.singletonList(SignatureAndHashAlgorithm.BELT_WITH_BIGN)));
		}

		// With no extensions the extensions block is left out entirely, which happens only on an
		// initial handshake below TLS 1.2.
		ClientHello clientHello = new ClientHello(offeredProtocolVersion, clientRandom, sessionID,
				offeredCipherSuites, socket.getEnabledCompressionMethodsList(),
				extensions.isEmpty() ? null : extensions);
		new Handshake(Handshake.Type.CLIENT_HELLO, clientHello).write(handshakeOut);
		// The ClientHello must leave the buffer before the ServerHello is read, or the read would
		// wait forever.
		flushOutBuffer();

		if (Util.isDebug()) {
			Util.log("ClientHello sent.");
			Util.log(clientHello.toString());
		}
	}

	private ServerHello receiveServerHello() throws IOException {
		// Version and suite are passed as null because neither is negotiated yet.
		Handshake msg = Handshake.read(handshakeIn, null, null);
		if (!(msg.getBody() instanceof ServerHello)) {
			throw new AlertException(Alert.fatal("unexpected_message"), true);
		}
		ServerHello serverHello = (ServerHello) msg.getBody();
		if (Util.isDebug()) {
			Util.log("ServerHello received.");
			Util.log(serverHello.toString());
		}

		ProtocolVersion version = serverHello.getProtocolVersion();
		// The server may choose a lower version than offered, but it must be enabled; a higher one
		// gets protocol_version.
		if (!socket.isProtocolEnabled(version) || version.compareTo(offeredProtocolVersion) > 0) {
			throw new AlertException(Alert.fatal("protocol_version"), true);
		}
		CipherSuite cipherSuite = serverHello.getCipherSuite();
		// The SCSV is only a signal and is never a usable suite, so a server choosing it is
		// refused.
		if (!offeredCipherSuites.contains(cipherSuite) || cipherSuite == CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV
				|| !socket.isCompressionMethodEnabled(serverHello.getCompressionMethod())) {
			throw new AlertException(Alert.fatal("illegal_parameter"), true);
		}
		socket.setChosenProtocolVersion(version);
		serverRandom = serverHello.getRandom();

		// RFC 5746, 3.4 and 3.5
		RenegotiationInfoExtension renegotiationInfo = (RenegotiationInfoExtension) serverHello
				.getExtensionById(RenegotiationInfoExtension.ID);
		// An initial handshake expects an empty extension, and a renegotiation expects the value
		// built from both verify data. Without the extension, a renegotiation fails if the first
		// handshake was secure or unsafe renegotiation is off, and an initial handshake fails
		// unless legacy hellos are allowed.
		if (renegotiationInfo != null) {
			byte[] expected = socket.isRenewHandshake()
					? new RenegotiationInfoExtension(socket.getOwnVerify(), socket.getPeerVerify())
							.getRenegotiatedConnection()
					: new byte[0];
			if (!Arrays.equals(expected, renegotiationInfo.getRenegotiatedConnection())) {
				throw new AlertException(Alert.fatal("handshake_failure"), true);
			}
			socket.setSecureRenegotiation(true);
		} else if (socket.isRenewHandshake() ? socket.isSecureRenegotiation() || !allowUnsafeRenegotiation
				: !allowLegacyHelloMessages) {
			throw new AlertException(Alert.fatal("handshake_failure"), true);
		}
		return serverHello;
	}

	private void resumeSession(ServerHello serverHello) throws IOException {
		// A resumed session must keep the protocol version and cipher suite the server now names.
		if (cachedSession.getProtocolVersion() != serverHello.getProtocolVersion()
				|| !cachedSession.getCipherSuiteInt().equals(serverHello.getCipherSuite())) {
			throw new AlertException(Alert.fatal("illegal_parameter"), true);
		}
		session = cachedSession;
		session.notifyClientStarted(socket);
	}

	private void startNewSession(ServerHello serverHello) {
		session = new SSLSession(getPeerHost(), socket.getPort());
		session.setId(serverHello.getSessionID());
		session.setProtocolVersion(serverHello.getProtocolVersion());
		session.setCipherSuite(serverHello.getCipherSuite());
		session.setCompressionMethod(serverHello.getCompressionMethod());
		session.notifyClientStarted(socket);
	}

	private void doFullHandshake() throws IOException {
		receiveCertificate();
		// The legacy suite takes DH parameters from ServerKeyExchange, while the DHT suite takes
		// them from the server certificate, so receiveCertificate must come first.
		if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
			receiveServerKeyExchange();
		} else {
			((ClientPreMasterSecretDHT) getMasterSecretGenerator())
					.setServerParams(new ServerDHTParams(serverCertificate.getPublicKey()));
		}

		// Reset because the same executor runs again on renegotiation.
		certificateRequest = null;
		Handshake msg = readMessage();
		if (msg.getBody() instanceof CertificateRequest) {
			certificateRequest = (CertificateRequest) msg.getBody();
			if (Util.isDebug()) {
				Util.log("CertificateRequest received.");
				Util.log(certificateRequest.toString());
			}
			msg = readMessage();
		}
		// Anything but ServerHelloDone here, including a second CertificateRequest, is
		// unexpected_message.
		if (msg.getType() != Handshake.Type.SERVER_HELLO_DONE) {
			throw new AlertException(Alert.fatal("unexpected_message"), true);
		}

		// The order is fixed: Certificate, then ClientKeyExchange, then CertificateVerify, which
		// is sent only when a non-empty chain was sent.
		String clientAlias = null;
		if (certificateRequest != null) {
			clientAlias = sendCertificate();
		}
		sendClientKeyExchange();
		if (clientAlias != null) {
			sendCertificateVerify(getKeyManager().getPrivateKey(clientAlias));
		}

		sendChangeCipherSpec();
		sendFinished(false);
		// A single flush sends ChangeCipherSpec and Finished together before waiting for the
		// server's.
		flushOutBuffer();

		receiveChangeCipherSpec();
		receiveFinished(false);
	}

	private Handshake readMessage() throws IOException {
		return Handshake.read(handshakeIn, session.getProtocolVersion(), session.getCipherSuiteInt());
	}

	/**
	 * Receives the server's chain, has the trust manager check it and keeps it in the session.
	 */
	private void receiveCertificate() throws IOException {
		Handshake msg = readMessage();
		if (!(msg.getBody() instanceof Certificate)) {
			throw new SSLHandshakeException("Handshake message Certificate expected.");
		}
		X509Certificate[] chain = ((Certificate) msg.getBody()).getCertificates();
		if (Util.isDebug()) {
			Util.log("Certificate received.");
			Util.log(msg.getBody().toString());
		}
		// An empty chain is refused before the trust manager is asked.
		if (chain.length == 0) {
			throw new AlertException(Alert.fatal("bad_certificate"), true);
		}
		try {
			getTrustManager().checkServerTrusted(chain, AUTH_TYPE);
		} catch (CertificateException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.toString());
			e1.initCause(e);
			throw e1;
		}
		session.setPeerCertificates(chain);
		// chain[0] is the server's own certificate, used to verify ServerKeyExchange and as the
		// DHT key source.
		serverCertificate = chain[0];
	}

	/**
	 * Receives the server's BDH parameters and verifies their signature (byte order reversed).
	 */
	private void receiveServerKeyExchange() throws IOException {
		Handshake msg = readMessage();
		if (!(msg.getBody() instanceof ServerKeyExchange)) {
			throw new SSLHandshakeException("Handshake message ServerKeyExchange expected.");
		}
		ServerKeyExchange serverKeyExchange = (ServerKeyExchange) msg.getBody();
		if (Util.isDebug()) {
			Util.log("ServerKeyExchange received.");
			Util.log(serverKeyExchange.toString());
		}
		ServerBDHParams params = serverKeyExchange.getParams();
		// The signature is cloned so that reversing it leaves the message's bytes unchanged.
		byte[] signature = serverKeyExchange.getSignature().clone();
		Util.reverse(signature);
		try {
			Signature verifier = Signature.getInstance(getLegacySignatureAlgorithm(
					serverCertificate.getPublicKey().getAlgorithm()));
			verifier.initVerify(serverCertificate);
			// The signed data is P, G and Va in this order; any other order fails verification.
			verifier.update(params.getParamP());
			verifier.update(params.getParamG());
			verifier.update(params.getParamVa());
			if (!verifier.verify(signature)) {
				throw new AlertException(Alert.fatal("decrypt_error"), true);
			}
		} catch (GeneralSecurityException e) {
			throw handshakeException(e);
		}
		((ClientPreMasterSecret) getMasterSecretGenerator()).setServerParams(params);
	}

	/**
	 * The legacy suite's signature: AvBhfWithBign for a bign key, else AvBhfWithAvBds.
	 */
	private static String getLegacySignatureAlgorithm(String keyAlgorithm) {
		// The key algorithm may be reported by name or by OID string, so both are accepted.
		if (keyAlgorithm.equalsIgnoreCase("Bign") || keyAlgorithm.equalsIgnoreCase("1.2.112.0.2.0.34.101.45.2.1")) {
			return "AvBhfWithBign";
		}
		return "AvBhfWithAvBds";
	}

	/**
	 * Sends the chain the key manager chooses for the request, an empty one if none.
	 * 
	 * @return the chosen alias, null if none
	 */
	private String sendCertificate() throws IOException {
		// KEY_ALG is the only key type asked for.
		String alias = getKeyManager().chooseClientAlias(new String[] { KEY_ALG },
				certificateRequest.getAuthorities(), socket);
		X509Certificate[] chain = alias == null ? null : getKeyManager().getCertificateChain(alias);
		// With no alias or no chain, an empty Certificate message is still sent, and null is
		// returned so that no CertificateVerify follows.
		if (chain == null || chain.length == 0) {
			alias = null;
			chain = new X509Certificate[0];
		}
		Certificate certificate = new Certificate(chain);
		new Handshake(Handshake.Type.CERTIFICATE, certificate).write(handshakeOut);
		handshakeOut.flush();
		if (Util.isDebug()) {
			Util.log("Certificate sent.");
			Util.log(certificate.toString());
		}
		// Local certificates are recorded only when a chain was actually sent.
		if (alias != null) {
			session.setLocalCertificates(chain);
		}
		return alias;
	}

	private void sendClientKeyExchange() throws IOException {
		// Both randoms are set before generate, and the ClientKeyExchange is built from the
		// generator only after generate.
		PreMasterSecret generator = getMasterSecretGenerator();
		generator.setClientRandom(clientRandom.getEncoded());
		generator.setServerRandom(serverRandom.getEncoded());
		// Runtime failures from the generator end the handshake as SSLHandshakeException.
		try {
			session.setMasterSecret(generator.generate());
		} catch (RuntimeException e) {
			throw handshakeException(e);
		}
		ClientKeyExchange clientKeyExchange = new ClientKeyExchange(generator.getClientParams());
		new Handshake(Handshake.Type.CLIENT_KEY_EXCHANGE, clientKeyExchange).write(handshakeOut);
		handshakeOut.flush();
		if (Util.isDebug()) {
			Util.log("ClientKeyExchange sent.");
			Util.log(clientKeyExchange.toString());
		}
	}

	/**
	 * Signs the handshake messages so far: BelTWithBign on TLS 1.2 (DHT suite), the legacy suite's signature
	 * reversed otherwise.
	 */
	private void sendCertificateVerify(PrivateKey privateKey) throws IOException {
		boolean legacy = session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
		if (!legacy) {
			// Sets the inherited field so CertificateVerify names it on TLS 1.2; the legacy suite
			// leaves it unchanged.
			signatureAndHashAlgorithm = SignatureAndHashAlgorithm.BELT_WITH_BIGN;
		}
		byte[] signature;
		try {
			Signature signer = Signature.getInstance(legacy ? getLegacySignatureAlgorithm(privateKey.getAlgorithm())
					: signatureAndHashAlgorithm.getAlgorithm());
			signer.initSign(privateKey);
			// Signs all handshake messages buffered so far, which is why this runs after
			// ClientKeyExchange.
			signer.update(getHandshakeMsgsBuffer());
			signature = signer.sign();
		} catch (GeneralSecurityException e) {
			throw handshakeException(e);
		}
		if (legacy) {
			Util.reverse(signature);
		}
		// The algorithm field is written only from TLS 1.2 on.
		CertificateVerify certificateVerify = new CertificateVerify(signature,
				session.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0 ? signatureAndHashAlgorithm
						: null);
		new Handshake(Handshake.Type.CERTIFICATE_VERIFY, certificateVerify).write(handshakeOut);
		handshakeOut.flush();
		if (Util.isDebug()) {
			Util.log("CertificateVerify sent.");
			Util.log(certificateVerify.toString());
		}
	}

	private static SSLHandshakeException handshakeException(Exception e) {
		SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
		e1.initCause(e);
		return e1;
	}
}
