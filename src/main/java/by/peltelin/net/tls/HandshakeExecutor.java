package by.peltelin.net.tls;

import by.peltelin.crypto.avcryptj.BelPRDBelT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Common part of both sides of the handshake: the handshake message streams over the record layer with the
 * transcript of all handshake messages, the change of cipher spec and the Finished messages.
 */
abstract class HandshakeExecutor {

	/**
	 * Length of verify_data in Finished.
	 */
	private static final int VERIFY_DATA_SIZE = 12;

	private static final String CLIENT_FINISHED_LABEL = "client finished";

	private static final String SERVER_FINISHED_LABEL = "server finished";

	protected final SSLSocket socket;

	private final RecordInputStream recordIn;

	private final RecordOutputStream recordOut;

	/**
	 * Handshake messages from the peer, read across records.
	 */
	protected final InputStream handshakeIn;

	/**
	 * Handshake messages to the peer; {@code flush()} sends what was written as one record.
	 */
	protected final OutputStream handshakeOut;

	protected SSLSession session;

	protected Random clientRandom;

	protected Random serverRandom;

	protected SignatureAndHashAlgorithm signatureAndHashAlgorithm;

	/**
	 * Accept a peer that signals no secure renegotiation (RFC 5746), default true.
	 */
	protected final boolean allowLegacyHelloMessages = Boolean
			.parseBoolean(System.getProperty("by.peltelin.net.tls.allowLegacyHelloMessages", "true"));

	/**
	 * Renegotiate with a peer that does not support secure renegotiation, default false.
	 */
	protected final boolean allowUnsafeRenegotiation = Boolean
			.parseBoolean(System.getProperty("by.peltelin.net.tls.allowUnsafeRenegotiation", "false"));

	/**
	 * All handshake messages sent and received so far.
	 */
	private final ByteArrayOutputStream handshakeMsgs = new ByteArrayOutputStream();

	private boolean securityParametersInitialized;

	HandshakeExecutor(SSLSocket socket, RecordInputStream recordIn, RecordOutputStream recordOut)
			throws SSLHandshakeException {
		this.socket = socket;
		this.recordIn = recordIn;
		this.recordOut = recordOut;
		this.handshakeIn = new HandshakeInputStream();
		this.handshakeOut = new HandshakeOutputStream();
	}

	/**
	 * @return the executor of the socket's side of the connection
	 */
	static HandshakeExecutor getInstance(SSLSocket socket, RecordInputStream recordIn, RecordOutputStream recordOut)
			throws IOException {
		if (socket.getUseClientMode()) {
			return new ClientHandshakeExecutor(socket, recordIn, recordOut);
		}
		return new ServerHandshakeExecutor(socket, recordIn, recordOut);
	}

	public abstract void doHandshake() throws IOException;

	/**
	 * Renegotiates on the peer's request.
	 * 
	 * @param text
	 *            the record that asked for it
	 */
	public abstract void renewHandshake(TLSText text) throws IOException;

	protected abstract PreMasterSecret createMasterSecretGenerator();

	/**
	 * @return the session's master secret generator, created on first use
	 */
	PreMasterSecret getMasterSecretGenerator() {
		if (session.getPreMasterSecret() == null) {
			session.setPreMasterSecret(createMasterSecretGenerator());
		}
		return session.getPreMasterSecret();
	}

	X509KeyManager getKeyManager() throws SSLHandshakeException {
		return first(socket.getKeyManagers(), X509KeyManager.class);
	}

	X509TrustManager getTrustManager() throws SSLHandshakeException {
		return first(socket.getTrustManagers(), X509TrustManager.class);
	}

	private static <T> T first(Object[] managers, Class<T> type) throws SSLHandshakeException {
		if (managers != null) {
			for (Object manager : managers) {
				if (type.isInstance(manager)) {
					return type.cast(manager);
				}
			}
		}
		throw new SSLHandshakeException("No " + type.getSimpleName() + " available.");
	}

	/**
	 * Starts a handshake: empty transcript, no security parameters yet.
	 */
	protected void init() {
		handshakeMsgs.reset();
		securityParametersInitialized = false;
	}

	/**
	 * Ends a handshake: the socket takes the session and the new connection state.
	 */
	protected void fin() {
		socket.setSession(session);
		socket.setConnectionState(SSLSocket.ConnectionState.CURRENT);
		if (socket.isRenewHandshake()) {
			socket.cleanUpSecurityParametersOld();
			socket.setRenewHandshake(false);
		}
		if (Util.isDebug()) {
			Util.log("Handshake finished, session ID: " + Util.toHexString(session.getId(), ' ') + ".");
		}
		socket.notifyHandshakeListeners();
	}

	protected void flushOutBuffer() throws IOException {
		handshakeOut.flush();
		recordOut.flush();
	}

	ProtocolVersion getLastRecordProtocolVersion() {
		return recordIn.getLastRecordProtocolVersion();
	}

	/**
	 * @return all handshake messages sent and received so far
	 */
	byte[] getHandshakeMsgsBuffer() {
		return handshakeMsgs.toByteArray();
	}

	private void initSecurityParameters() throws IOException {
		if (!securityParametersInitialized) {
			socket.initSecurityParameters(session, clientRandom, serverRandom);
			securityParametersInitialized = true;
		}
	}

	/**
	 * Sends ChangeCipherSpec; the records after it are protected with the new security parameters.
	 */
	protected void sendChangeCipherSpec() throws IOException {
		handshakeOut.flush();
		recordOut.write(ContentType.CHANGE_CIPHER_SPEC, 1);
		initSecurityParameters();
		socket.initOutputSecurityParameters();
		recordOut.setMacSize(session.getCipherSuiteInt().getMacSize());
		recordOut.setState(SSLSocket.ConnectionState.CURRENT);
		if (Util.isDebug()) {
			Util.log("ChangeCipherSpec sent.");
		}
	}

	/**
	 * Receives ChangeCipherSpec; the records after it are read with the new security parameters.
	 */
	protected void receiveChangeCipherSpec() throws IOException {
		if (recordIn.read(ContentType.CHANGE_CIPHER_SPEC) != 1) {
			throw new AlertException(Alert.fatal("unexpected_message"), true);
		}
		initSecurityParameters();
		socket.initInputSecurityParameters();
		recordIn.setState(SSLSocket.ConnectionState.CURRENT);
		if (Util.isDebug()) {
			Util.log("ChangeCipherSpec received.");
		}
	}

	/**
	 * @param abbreviated
	 *            whether the handshake resumes a session
	 */
	protected void sendFinished(boolean abbreviated) throws IOException {
		byte[] verifyData = calculateVerifyData(socket.getUseClientMode());
		Finished finished = new Finished(verifyData);
		new Handshake(Handshake.Type.FINISHED, finished).write(handshakeOut);
		handshakeOut.flush();
		socket.setOwnVerify(verifyData);
		if (Util.isDebug()) {
			Util.log("Finished sent" + (abbreviated ? " (abbreviated handshake)." : "."));
			Util.log(finished.toString());
		}
	}

	/**
	 * @param abbreviated
	 *            whether the handshake resumes a session
	 */
	protected void receiveFinished(boolean abbreviated) throws IOException {
		byte[] expected = calculateVerifyData(!socket.getUseClientMode());
		Handshake msg = Handshake.read(handshakeIn, session.getProtocolVersion(), session.getCipherSuiteInt());
		if (!(msg.getBody() instanceof Finished)) {
			throw new SSLHandshakeException("Handshake message Finished expected.");
		}
		Finished finished = (Finished) msg.getBody();
		if (Util.isDebug()) {
			Util.log("Finished received" + (abbreviated ? " (abbreviated handshake)." : "."));
			Util.log(finished.toString());
		}
		if (!Arrays.equals(expected, finished.getHashValue())) {
			throw new AlertException(Alert.fatal("decrypt_error"), true);
		}
		socket.setPeerVerify(expected);
	}

	/**
	 * verify_data of the Finished message over the transcript so far. TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT (TLS
	 * 1.2): PRF(master_secret, finished_label, belt-hash(handshake_messages))[0..11], the PRF being the suite's
	 * HMAC-hbelt one. The Finished of the legacy suite is not known.
	 * 
	 * @param client
	 *            whether it is the client's Finished
	 */
	private byte[] calculateVerifyData(boolean client) throws IOException {
		CipherSuite cipherSuite = session.getCipherSuiteInt();
		if (cipherSuite != CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
			throw new SSLHandshakeException("The Finished message of " + cipherSuite + " ("
					+ session.getProtocolVersion() + ") is not supported.");
		}
		try {
			byte[] hash = MessageDigest.getInstance("BelT").digest(getHandshakeMsgsBuffer());
			return new BelPRDBelT(session.getMasterSecret(), client ? CLIENT_FINISHED_LABEL : SERVER_FINISHED_LABEL,
					hash).next(VERIFY_DATA_SIZE);
		} catch (GeneralSecurityException e) {
			SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
			e1.initCause(e);
			throw e1;
		}
	}

	/**
	 * Reads handshake records only, fully, and keeps what it reads in the transcript.
	 */
	private class HandshakeInputStream extends InputStream {

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			read(b, 0, 1);
			return b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			for (int done = 0; done < len;) {
				int count = recordIn.read(ContentType.HANDSHAKE, b, off + done, len - done);
				if (count < 0) {
					throw new SSLHandshakeException("Connection closed by the peer during the handshake.");
				}
				if (count == 0) {
					throw new AlertException(Alert.fatal("unexpected_message"), true);
				}
				done += count;
			}
			handshakeMsgs.write(b, off, len);
			return len;
		}
	}

	/**
	 * Buffers handshake messages; {@code flush()} sends them as one handshake record and keeps them in the
	 * transcript.
	 */
	private class HandshakeOutputStream extends OutputStream {

		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		@Override
		public void write(int b) {
			buffer.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			buffer.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			if (buffer.size() > 0) {
				byte[] data = buffer.toByteArray();
				buffer.reset();
				handshakeMsgs.write(data);
				recordOut.write(ContentType.HANDSHAKE, data);
			}
		}
	}
}
