/*
 * Runs the server half of a TLS handshake on one socket: it reads a ClientHello, then either
 * resumes a cached session with an abbreviated exchange or creates a new session with a full
 * exchange, and finally calls fin and destroyOutdatedSockets. The constructor fixes the server
 * private key, certificate chain and session-ID generator from the key manager before any
 * handshake runs. doHandshake drives control. processClientHello settles protocol, cipher suite
 * and compression through chooseProcotolAndCipherSuite and enforces the RFC 5746 renegotiation
 * rules. The send and receive helpers then write handshake messages to handshakeOut and read them
 * from handshakeIn in protocol order. State is shared through inherited fields such as session,
 * clientRandom, serverRandom and signatureAndHashAlgorithm, and through the master secret
 * generator, which is fed both randoms and the client's key exchange parameters.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.auth.x500.X500Principal;
import javax.security.cert.X509Certificate;

/**
 * Server side of the TLS handshake.
 */
class ServerHandshakeExecutor extends HandshakeExecutor {

    /**
     * Length of ID of session.
     */
    private final static int SESSION_ID_LENGTH = 32;

    /**
     * Key algorithm id.
     */
    private final static String KEY_ALG = "1.3.6.1.4.1.12656.1.37";

    /**
     * Switch for destroying outdated client sockets (disabled).
     */
    private final static boolean DESTROY_OUTDATED_SOCKETS = false;

    /**
     * Used for test invalid certificate.
     */
    private final static boolean allowInvalidServerCertificate =
            System.getProperty("by.peltelin.net.tls.allowInvalidServerCertificate") != null;

    /**
     * Key algorithm names, matched case-insensitively against the server private key's algorithm,
     * that tie the server to the single cipher suite TLS_BDH_BDS_WITH_GOST28147_CFB_BHF over TLS
     * 1.0.
     */
    private static final String[] LEGACY_CIPHER_SUITE_KEY_ALGS = {
            "Bds", "BdsPro", "BdsProBdh", "BdsBdh",
            "AvBds", "AvBdsHash", "AvCompoundBds", "AvCompoundBdsHash",
            "BdsHash", "CompoundBds", "CompoundBdsHash"
    };

    /**
     * Map of (open, connected, not shutting down, with associated client certificate) client sockets.
     */
    private static Map<X509Certificate, SSLSocket> clientSocketsMap = new WeakHashMap<X509Certificate, SSLSocket>();

    /**
     * Generator of unique sesssion ID.
     */
    private SecureRandom sessionIDGenerator;

    /**
     * Server alias. Used to get server private key and server certificate.
     */
    private String serverAlias;

    /**
     * Server private key. Used to sign server KeyExchange message or
     * CertificateVerify message.
     */
    private PrivateKey serverPrivateKey;

    /**
     * Server X.509 certificate.
     */
    private java.security.cert.X509Certificate[] serverCertificateChain;

    /**
     * Set only by checkOnlyLegacyCipherSuiteAllowed during construction. When true,
     * chooseProcotolAndCipherSuite skips negotiation for a new session and takes TLS_1 with the
     * legacy cipher suite.
     */
    private boolean onlyLegacyCipherSuiteAllowed = false;

    /**
     * Create new {@code ServerHandshakeExecutor}.
     *
     * @param socket Server socket.
     * @param socketIn Input stream for reading records from peer.
     * @param socketOut Output stream for writing records to peer.
     */
    ServerHandshakeExecutor(SSLSocket socket,
            RecordInputStream socketIn,
            RecordOutputStream socketOut)
            throws SSLHandshakeException {
        // The steps below use getKeyManager and the socket field inherited from HandshakeExecutor.
        super(socket, socketIn, socketOut);

        // The alias is chosen for the fixed KEY_ALG key type with a null issuer list. Both the
        // private key and the chain below are looked up by this alias, and the null checks that
        // follow are the only guard on that choice.
        serverAlias = getKeyManager().chooseServerAlias(
                KEY_ALG, null, socket);
        if (Util.isDebug()) {
            Util.log("ServerHandshakeExecutor, alias: " + serverAlias);
        }

        serverPrivateKey = getKeyManager().getPrivateKey(serverAlias);
        // Construction is aborted when there is no private key, because signParams and the DHT
        // master secret generator both need it.
        if (serverPrivateKey == null) {
            throw new SSLHandshakeException(
                    "could not find server private key for chosen alias: "
                            + serverAlias);
        }

        serverCertificateChain = getKeyManager().getCertificateChain(serverAlias);
        // A null chain and an empty chain are both rejected, because element 0 is read as the
        // server certificate below and again in createMasterSecretGenerator.
        if (serverCertificateChain == null || serverCertificateChain.length == 0) {
            throw new SSLHandshakeException(
                    "could not find server certificate chain for chosen alias: "
                            + serverAlias);
        }

        // This reads serverPrivateKey, so it must stay after the key lookup. It throws here if the
        // key forces the legacy suite while that suite is disabled on the socket.
        checkOnlyLegacyCipherSuiteAllowed();

        java.security.cert.X509Certificate serverCertificate =
                serverCertificateChain[0];
        try {
            // checkValidity compares the current time with the certificate's validity window, so
            // an expired or not-yet-valid certificate lands in the catch.
            serverCertificate.checkValidity();
        }
        catch (CertificateException e) {
            // When the system property is present, whatever its value, a failed validity check
            // only prints a warning to standard error and construction continues.
            if (!allowInvalidServerCertificate) {
                SSLHandshakeException she = new SSLHandshakeException(
                        "server certificate validity check failed");
                she.initCause(e);
                throw she;
            }
            System.err.println("WARNING: server certificate validity check failed: "
                    + e.getMessage());
        }

        try {
            // This one generator is reused by generateSessionID for every full handshake run by
            // this executor. If no provider offers this algorithm, the NoSuchAlgorithmException is
            // rewrapped as SSLHandshakeException with the original as cause.
            sessionIDGenerator = SecureRandom.getInstance("BelPrd");
        }
        catch (NoSuchAlgorithmException e) {
            SSLHandshakeException she = new SSLHandshakeException(e.getMessage());
            she.initCause(e);
            throw she;
        }
    }

    /**
     * Sets the flag when the key's algorithm matches any entry of LEGACY_CIPHER_SUITE_KEY_ALGS,
     * ignoring case; for example, a key reporting "bdspro" matches "BdsPro". A flagged key then
     * requires TLS_BDH_BDS_WITH_GOST28147_CFB_BHF to be enabled on the socket, so a mismatched
     * configuration fails when the executor is built rather than during negotiation.
     */
    private void checkOnlyLegacyCipherSuiteAllowed() throws SSLHandshakeException {
        String algorithm = serverPrivateKey.getAlgorithm();
        for (String alg : LEGACY_CIPHER_SUITE_KEY_ALGS) {
            if (alg.equalsIgnoreCase(algorithm)) {
                onlyLegacyCipherSuiteAllowed = true;
                break;
            }
        }
        if (onlyLegacyCipherSuiteAllowed) {
            if (!socket.isCipherSuiteEnabled(CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)) {
                throw new SSLHandshakeException("Invalid server configuration: server private key (algorithm: "
                        + serverPrivateKey.getAlgorithm()
                        + ") restricts supported cipher suite list to the only "
                        + "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF"
                        + " cipher suite which is disabled in current socket configuration");
            }
        }
    }

    /**
     * Do handshake with peer.
     *
     * @throws IOException If I/O error occured.
     */
    @Override
    public void doHandshake() throws IOException {

        Util.log("Start handshake.");
        init();

        // The ClientHello is read once here and passed down. Both the resumed path and the full
        // path reuse it; neither reads the message again.
        ClientHello clientHello = receiveClientHello();

        /* First, check for valid session.
         * It may be new or reused session.
         */
        if (!clientHello.getSessionID().isEmpty()) {
            if (Util.isDebug()) {
                Util.log("Client wants to resume session. Session ID: "
                        + Util.toHexString(clientHello.getSessionID().getId(), ' ') + ".");
            }
            // The lookup uses the raw session ID bytes the client sent. If the client's ID is
            // empty, no lookup is made and session keeps its prior value.
            session = (SSLSession) socket.getSessionContext().getSession(
                    clientHello.getSessionID().getId());
        }

        // Only a cached session that is still valid enters this branch. Even then,
        // isSessionResumable can route it to the full path.
        if ((session != null) && session.isValid()) {
            try {
                if (Util.isDebug()) {
                    Util.log("Valid session cache match found.");
                }

                /* Notify client socket that we are initiating the handshake. */
                session.notifyClientStarted(socket);

                // Resumption requires the ClientHello to carry the session's protocol version and
                // to still offer its cipher suite and compression method.
                if (isSessionResumable(clientHello)) {
                    if (Util.isDebug()) {
                        Util.log("Session is resumable.");
                        Util.log("Do abbreaviated handshake.");
                    }

                    continueAbbreviatedHandshake(clientHello);
                }
                /* No reusing is possible. */
                else {
                    if (Util.isDebug()) {
                        Util.log("Session is not resumable. Continue full handshake.");
                    }
                    // startNewSessionFullHandshake assigns a new SSLSession to session. The catch
                    // below therefore acts on whatever session holds when the exception is thrown:
                    // the cached one if creation is refused, and the new one once it has been
                    // assigned.
                    startNewSessionFullHandshake(clientHello);
                }
            }
            catch (IOException e) {
                if (Util.isDebug()) {
                    Util.log("Exception occured during handshake."
                            + " Invalidate session and remove it from context.");
                    e.printStackTrace();
                }

                // Once invalidated, the session fails the isValid check above on any later lookup
                // that still returns it. The original exception is rethrown unchanged.
                session.invalidate();
                socket.getSessionContext().removeSession(session);
                throw e;
            }
        }
        /* No reusing is possible. */
        else {
            if (Util.isDebug()) {
                Util.log("No valid session cache match found.");
            }

            /* Remove invalid session from session context. */
            if ((session != null) && (!session.isValid())) {
                if (Util.isDebug()) {
                    Util.log("Found session is not valid. Remove session from context.");
                }
                socket.getSessionContext().removeSession(session);
            }

            startNewSessionFullHandshake(clientHello);
        }

        // Reached only when the chosen path completed without an exception.
        fin();
        destroyOutdatedSockets();
    }

    /**
     * Create a new session, do a full handshake and store the session in the context.
     */
    private void startNewSessionFullHandshake(ClientHello clientHello)
            throws SSLHandshakeException, IOException
    {
        // With session creation disabled the server can only resume. A client that has no
        // resumable session is refused here, before any new session is allocated.
        if (!socket.getEnableSessionCreation()) {
            if (Util.isDebug()) {
                Util.log("Session creation disabled.");
            }
            throw new SSLHandshakeException("Session creation disabled. "
                    + "No existing session to resume found.");
        }

        if (Util.isDebug()) {
            Util.log("Do full handshake.");
        }

        // The new session is tied to the peer's address and port. It has no ID until
        // sendServerHello assigns a random one.
        session = new SSLSession(
                socket.getInetAddress().getHostAddress(),
                socket.getPort());

        /* Notify client socket that we are initiating the handshake. */
        session.notifyClientStarted(socket);

        // Every handshake message is exchanged before the session is put into the context, so this
        // method never stores a session whose full handshake threw.
        continueFullHandshake(clientHello);

        // The session is linked to the context and stored there only after success, which makes it
        // available to the resumption lookup in doHandshake.
        session.setSessionContext(socket.getSessionContext());
        socket.getSessionContext().putSession(session);
    }

    /**
     * Renew handshake. Ignored on the server side.
     *
     * @param clientHello Client hello message from client.
     *
     * @throws IOException If I/O error occured.
     */
    @Override
    public void renewHandshake(TLSText clientHello) throws IOException {
        // A renegotiation request arriving through this entry point only produces a debug log; no
        // message is read or sent.
        if (Util.isDebug()) {
            Util.log("???? renewHandshake on server ignore ????");
        }
    }

    /**
     * Continue abbreviated handshake after receiving ClientHello message.
     *
     * @param clientHello
     *            Already received ClientHello message.
     *
     * @throws IOException
     *             If I/O error occured.
     */
    protected void continueAbbreviatedHandshake(ClientHello clientHello) throws IOException {
        // With resume set to true, the cached protocol, cipher suite and compression method are
        // kept. The renegotiation checks still run and the new client random still reaches the
        // generator.
        processClientHello(clientHello, true);

        // On this path the server sends ServerHello, ChangeCipherSpec and Finished first and only
        // then reads the client's ChangeCipherSpec and Finished, the reverse of the full flow. No
        // certificate or key exchange messages are exchanged.
        sendAbbreviatedServerHello();

        sendChangeCipherSpec();
        sendFinished(true);
        // Output is flushed before the reads below, which block waiting for the client.
        flushOutBuffer();

        receiveChangeCipherSpec();
        receiveFinished(true);
    }

    /**
     * Continue full handshake after receiving ClientHello message.
     *
     * @param clientHello
     *            Already received ClientHello message.
     *
     * @throws IOException
     *             If I/O error occured.
     */
    protected void continueFullHandshake(ClientHello clientHello) throws IOException {
        // With resume set to false, chooseProcotolAndCipherSuite negotiates a protocol, cipher
        // suite and compression method and stores them in the new session.
        processClientHello(clientHello, false);

        // Either flag selects the client-auth flow. Whether a missing client certificate is fatal
        // is decided later in receiveCertificate, using getNeedClientAuth.
        if (socket.getNeedClientAuth() || socket.getWantClientAuth()) {
            if (Util.isDebug()) {
                Util.log("Do client auth handshake.");
            }
            doClientAuthHandshake();
        } else {
            if (Util.isDebug()) {
                Util.log("Do plain handshake.");
            }
            doPlainHandshake();
        }

        // In a full handshake the client finishes first: its ChangeCipherSpec and Finished are
        // read before the server sends its own.
        receiveChangeCipherSpec();
        receiveFinished(false);

        sendChangeCipherSpec();
        sendFinished(false);
        flushOutBuffer();
    }

    /**
     * Check whether it's possible to reuse already started session.
     *
     * @param clientHello
     * @return True if it's possible.
     * @throws SSLHandshakeException
     */
    private boolean isSessionResumable(ClientHello clientHello)
            throws SSLHandshakeException
    {
        /* Check protocol version. We can reuse session only when both client
         * and server have selected same protocol version. */
        if (!session.getProtocolVersion().equals(
                clientHello.getProtocolVersion()))
        {
            // For example, a cached TLS_1 session cannot be resumed by a ClientHello announcing
            // TLS_1_2; the full path negotiates again.
            return false;
        }

        /* Check cipher suite. */
        if ((clientHello.getCipherSuites().isEmpty())
                || !clientHello.getCipherSuites().contains(
                session.getCipherSuiteInt()) )
        {
            // The cached cipher suite must appear in the client's list. An empty list always
            // forces a full handshake.
            return false;
        }

        /* Check compression method. */
        if (!(clientHello.getCompressionMethods().isEmpty()
                && session.getCompressionMethod().equals(CompressionMethod.NULL))
                && !(!clientHello.getCompressionMethods().isEmpty()
                && clientHello.getCompressionMethods().contains(session
                        .getCompressionMethod())))
        {
            // The compression test passes in only two cases: the client lists no methods and the
            // session used NULL, or the client's non-empty list contains the session's method. An
            // empty client list combined with any session method other than NULL returns false.
            return false;
        }

        return true;
    }

    /**
     * Applies a ClientHello to the current session in a fixed order. It first settles the protocol
     * and cipher suite, then enforces the RFC 5746 renegotiation rules. Next it picks the
     * signature algorithm for the DHT suite, and last it hands the client random to the master
     * secret generator. The cipher suite must already be on the session before the DHT check below
     * reads it.
     */
    private void processClientHello(ClientHello clientHello, boolean resume) throws IOException
    {
        chooseProcotolAndCipherSuite(clientHello, resume);

        List<CipherSuite> cipherSuites = clientHello.getCipherSuites();

        // Set to true when the client signals support for secure renegotiation, either with the
        // SCSV cipher suite or with the renegotiation_info extension.
        boolean renegotiationIndicated = false;

        // RFC 5746
        if ( cipherSuites.contains(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV) ) { // section 3.6
            if (Util.isDebug())
                Util.log("Received TLS_EMPTY_RENEGOTIATION_INFO_SCSV.");
            renegotiationIndicated = true;
            // The SCSV is accepted only in an initial handshake. Seeing it during a renegotiation
            // is a fatal handshake_failure.
            if (socket.isRenewHandshake()) {
                if (Util.isDebug())
                    Util.log("Received RENEGOTIATION SCSV during renegotiation.");
                throw new AlertException(Alert.fatal("handshake_failure"), true);
            }
            // Marks the connection as using secure renegotiation. Together with TLS 1.2 or later,
            // this flag decides whether either ServerHello method adds a
            // RenegotiationInfoExtension.
            socket.setSecureRenegotiation(true);
        }
        if (Util.isDebug())
            Util.log("Choosen protocol version: " + session.getProtocolVersion() + ".");

        if (Util.isDebug())
            Util.log("Choosen cipher suite: " + session.getCipherSuiteInt() + ".");
        if (Util.isDebug())
            Util.log("Choosen compression method: " + session.getCompressionMethod() + ".");

        // 65281: renegotiation_info extension
        RenegotiationInfoExtension renegotiationInfo = (RenegotiationInfoExtension)
        clientHello.getExtensionById(65281);
        // In an initial handshake the extension must carry empty renegotiated_connection data.
        // During a renegotiation it must equal the client verify data kept from the previous
        // handshake.
        if (renegotiationInfo != null) { // RFC 5746 section 3.6
            renegotiationIndicated = true;
            if (!socket.isRenewHandshake()) {
                if (renegotiationInfo.getRenegotiatedConnection().length != 0) {
                    if (Util.isDebug())
                        Util.log("Renegotiated connection is not empty in initial handshake");
                    throw new AlertException(Alert.fatal("handshake_failure"), true);
                }
                socket.setSecureRenegotiation(true);
            } else {
                // A renegotiation on a connection that did not negotiate secure renegotiation may
                // not introduce the extension.
                if (!socket.isSecureRenegotiation()) {
                    if (Util.isDebug())
                        Util.log("RenegotiationInfoExtension present in an insecure renegotiation");
                    throw new AlertException(Alert.fatal("handshake_failure"), true);
                } else {
                    byte[] previousVerifyData = socket.getPeerVerify();
                    if (Util.isDebug())
                        Util.log("Previous verify data: " + Util.toHexString(previousVerifyData, ' '));

                    // The comparison is byte by byte, so any difference in length or content is a
                    // fatal handshake_failure.
                    if (!Arrays.equals(previousVerifyData, renegotiationInfo.getRenegotiatedConnection())) {
                        if (Util.isDebug())
                            Util.log("Wrong verify_data in RenegotiationInfoExtension");
                        throw new AlertException(Alert.fatal("handshake_failure"), true);
                    }
                }
            }
        } else { // RFC 5746 section 3.4
            // Once secure renegotiation is in force, a renegotiating ClientHello without the
            // extension is fatal.
            if (socket.isRenewHandshake() && socket.isSecureRenegotiation()) {
                if (Util.isDebug())
                    Util.log("Got no RenegotiationInfoExtension when renewing handshake with secure renegotiation");
                throw new AlertException(Alert.fatal("handshake_failure"), true);
            }
        }


        // RFC 5746 section 3.4 and 3.6, 4.1-4.3, 4.5
        if (!renegotiationIndicated || !socket.isSecureRenegotiation()) {
            // Reached when the client gave no indication or the connection is not in
            // secure-renegotiation mode. For an initial handshake, the inherited
            // allowLegacyHelloMessages flag decides whether such a ClientHello is accepted or
            // answered with handshake_failure.
            if (!socket.isRenewHandshake()) {
                if (!allowLegacyHelloMessages) {
                    throw new AlertException(Alert.fatal("handshake_failure"), true);
                }
                if (Util.isDebug())
                    Util.log("WARNING: no SCSV or RenegotiationInfoExtension found in ClientHello, allow legacy ClientHello");
            } else {
                // When unsafe renegotiation is not allowed, a warning-level no_renegotiation alert
                // is raised only if the ClientHello announces TLS 1.2 or later. For older versions
                // no alert is raised here.
                if (!allowUnsafeRenegotiation) {
                    if (clientHello.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0) {
                        throw new AlertException(Alert.warn("no_renegotiation"), true);
                    }
                } else if (Util.isDebug()) {
                    Util.log("WARNING: continue with insecure renegotiation");
                }
            }
        }

        // Applies only to an initial handshake on the DHT suite. Without a signature_algorithms
        // extension BELT_WITH_BIGN is assumed, and a list containing it selects it. A list that
        // lacks it leaves signatureAndHashAlgorithm unchanged, and verifyHandshakeMsgsBuffer later
        // reads that field for this suite.
        if (!socket.isRenewHandshake() && session.getCipherSuiteInt().equals(CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT)) {
            // 13: signature_algorithms extension
            SignatureAlgorithmsExtension signatureAlgorithmsExtension = (SignatureAlgorithmsExtension) clientHello.getExtensionById(13);
            if (null == signatureAlgorithmsExtension) {
                signatureAndHashAlgorithm = SignatureAndHashAlgorithm.BELT_WITH_BIGN;
            } else if (signatureAlgorithmsExtension.getSupportedSignatureAlgorithms().contains(SignatureAndHashAlgorithm.BELT_WITH_BIGN)) {
                signatureAndHashAlgorithm = SignatureAndHashAlgorithm.BELT_WITH_BIGN;
            }
        }
        // The client random is stored and also passed in encoded form to the generator, which
        // later also receives the server random from ServerHello.
        clientRandom = clientHello.getRandom();

        getMasterSecretGenerator().setClientRandom(clientRandom.getEncoded());

        if (Util.isDebug()) {
            Util.log("MasterSecret initialized.");
        }
    }

    /**
     * Send abbreviated ServerHello message to peer.
     *
     * @throws IOException If I/O error occured.
     */
    private void sendAbbreviatedServerHello() throws IOException {
        if (Util.isDebug()) {
            Util.log("Send abbreviated ServerHello start.");
        }

        SecureRandom secureRandom = null;
        try {
            // A fresh SecureRandom of the same algorithm as the session-ID generator supplies 28
            // bytes. Together with the Unix time they follow the TLS Random layout of a 4-byte
            // time plus 28 random bytes.
            secureRandom = SecureRandom.getInstance("BelPrd");
        }
        catch (NoSuchAlgorithmException e) {
            SSLHandshakeException e1 = new SSLHandshakeException(e.toString());
            e1.initCause(e);
            throw e1;
        }

        serverRandom = new Random(
                Util.unixTime(), secureRandom.generateSeed(28));

        // The generator receives the server random here, after processClientHello has already
        // given it the client random.
        getMasterSecretGenerator().setServerRandom(serverRandom.getEncoded());

        // RFC 5746: include RenegotiationInfoExtension.
        List<Extension> extensions = null;
        // The extension is added only for TLS 1.2 or later under secure renegotiation. It carries
        // the peer's stored verify data followed by the server's own, the order RFC 5746 gives for
        // the server's renegotiated_connection field.
        if (session.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0 &&
                socket.isSecureRenegotiation()) {
            extensions = new ArrayList<Extension>();
            extensions.add(new RenegotiationInfoExtension(socket.getPeerVerify(), socket.getOwnVerify()));
        }
        // Echoing the cached session's ID is how, under TLS, the client learns that its resumption
        // was accepted.
        ServerHello serverHello = new ServerHello(
                session.getProtocolVersion(),
                serverRandom,
                session.getIdInt(),
                session.getCipherSuiteInt(),
                session.getCompressionMethod(),
                extensions);

        Handshake msg = new Handshake(Handshake.Type.SERVER_HELLO, serverHello);
        msg.write(handshakeOut);
        handshakeOut.flush();

        if (Util.isDebug()) {
            Util.log("Abbreviated ServerHello sent.");
            Util.log(serverHello.toString());
        }
    }

    /**
     * Wait and receive ClientHello message from peer.
     *
     * @throws IOException If I/O error occured.
     */
    private ClientHello receiveClientHello() throws IOException {
        if (Util.isDebug()) {
            Util.log("Receive ClientHello start.");
        }

        // Null version and cipher suite are passed because nothing has been negotiated yet; every
        // later read passes the session's values.
        Handshake msg = Handshake.read(handshakeIn, null, null);
        if (!(msg.getBody() instanceof ClientHello)) {
            throw new SSLHandshakeException("Handshake message ClientHello expected.");
        }

        ClientHello clientHello = (ClientHello)msg.getBody();
        // The version of the record that carried the ClientHello is kept, because
        // chooseProcotolAndCipherSuite uses it to choose between TLS 1.0 and TLS 1.1 for the
        // legacy suite.
        clientHello.setRecordProtocolVersion(getLastRecordProtocolVersion());

        if (Util.isDebug()) {
            Util.log("ClientHello received.");
            Util.log(clientHello.toString());
        }

        return clientHello;
    }

    /**
     * Choose protocol version and corresponding cipher suite.
     *
     * @param clientHello Client hello message.
     * @throws SSLHandshakeException
     * @throws AlertException
     */
    private void chooseProcotolAndCipherSuite(ClientHello clientHello, boolean resume)
            throws SSLHandshakeException, AlertException
    {
        if (Util.isDebug()) {
            Util.log("Choosing protocol version and cipher suite.");
        }

        if (resume) {
            if (Util.isDebug()) {
                Util.log("No choosing needed when session is resumed");
            }
            // On resume only the socket is told the cached protocol version; the session itself is
            // left as it is.
            socket.setChosenProtocolVersion(session.getProtocolVersion());

            // MUST NOT modify session protocol/cipher suite/compression method on resume-session 
        }
        else {
            ProtocolVersion chosenVersion = null;
            CipherSuite chosenCipherSuite = null;

            List<CipherSuite> clientCipherSuites = clientHello.getCipherSuites();

            // These enabled-protocol flags drive every branch below. Where the legacy suite may
            // run over either version, tlsv1 wins; with TLS 1.0 and TLS 1.1 both enabled, the
            // result is TLS_1.
            boolean tlsv1 = socket.isProtocolEnabled(ProtocolVersion.TLS_1);
            boolean tlsv11 = socket.isProtocolEnabled(ProtocolVersion.TLS_1_1);
            boolean tlsv1orv11 = tlsv1 || tlsv11;
            boolean tls12 = socket.isProtocolEnabled(ProtocolVersion.TLS_1_2);

            // This branch looks neither at the client's offered suites nor at the enabled
            // protocols. The constructor has already required the legacy suite to be enabled.
            if (onlyLegacyCipherSuiteAllowed) {
                if (Util.isDebug()) {
                    Util.log("Server certificate allows only TLS_BDH_BDS_WITH_GOST28147_CFB_BHF");
                }
                chosenVersion   = ProtocolVersion.TLS_1;
                chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
            }
            else if (clientHello.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0) {
                // For a client announcing TLS 1.2 or higher, the order of preference is the DHT
                // suite over TLS 1.2, then the legacy suite over TLS 1.0 or 1.1. Last comes the
                // DHT suite again for a client that offers neither known suite.
                if (areBothClientAndServerSupport(clientCipherSuites, CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) && tls12) {
                    if (Util.isDebug()) {
                        Util.log("Both client and server support TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT over >= TLSv1.2 - ok");
                    }
                    chosenVersion = ProtocolVersion.TLS_1_2;
                    chosenCipherSuite = CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT;
                }
                else if (areBothClientAndServerSupport(clientCipherSuites, CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)) {
                    // The legacy fallback needs TLS 1.0 or TLS 1.1 enabled; otherwise a fatal
                    // protocol_version alert is raised.
                    if (!tlsv1orv11) {
                        if (Util.isDebug()) {
                            Util.log("Client supports TLS_BDH_BDS_WITH_GOST28147_CFB_BHF but server does not support TLSv1.1 neither TLSv1 - sending PV alert");
                        }
                        throw new AlertException(Alert.fatal("protocol_version"), true);
                    }
                    // A TLS 1.1 record version pins the protocol to TLS 1.1, which must then be
                    // enabled. For example, a ClientHello announcing TLS 1.2 inside a TLS 1.1
                    // record, with only TLS 1.0 enabled, gets a protocol_version alert.
                    if (clientHello.getRecordProtocolVersion().compareTo(ProtocolVersion.TLS_1_1) == 0) {
                        if (!tlsv11) {
                            if (Util.isDebug()) {
                                Util.log("Client supports TLS_BDH_BDS_WITH_GOST28147_CFB_BHF and record protocol version is TLSv1.1 but server does not support TLSv1.1 - sending PV alert");
                            }
                            throw new AlertException(Alert.fatal("protocol_version"), true);
                        }
                        if (Util.isDebug()) {
                            Util.log("Both client and server support TLS_BDH_BDS_WITH_GOST28147_CFB_BHF and record protocol version is TLSv1.1 - downgrading protocol to TLSv1.1");
                        }
                        chosenVersion = ProtocolVersion.TLS_1_1;
                        chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
                    }
                    else {
                        if (Util.isDebug()) {
                            Util.log("Both client and server support TLS_BDH_BDS_WITH_GOST28147_CFB_BHF and record protocol version is <> TLSv1.1 - downgrading protocol to TLSv1/TLSv1.1");
                        }
                        // Any other record version takes TLS 1.0 when it is enabled and TLS 1.1
                        // otherwise.
                        chosenVersion = tlsv1 ? ProtocolVersion.TLS_1 : ProtocolVersion.TLS_1_1;
                        chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
                    }
                }
                else if (clientHasNoCipherSuites(
                        clientCipherSuites,
                        CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT,
                        CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)
                        && socket.isCipherSuiteEnabled(CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT)
                        && tls12) {
                    // client may "support" nothing, choose ProtocolVersion.TLS_1_2/CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT
                    if (Util.isDebug()) {
                        Util.log("Client support nothing, but server does TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT over >= TLSv1.2 - ok");
                    }
                    // A client offering only unrelated suites, for example just
                    // TLS_EMPTY_RENEGOTIATION_INFO_SCSV, ends up here and gets the DHT suite over
                    // TLS 1.2.
                    chosenVersion = ProtocolVersion.TLS_1_2;
                    chosenCipherSuite = CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT;
                }
            }
            else {
                // A client below TLS 1.2 can only get the legacy suite. For example, a TLS 1.1
                // client offering only the DHT suite gets protocol_version rather than
                // handshake_failure.
                if (areBothClientAndServerSupport(clientCipherSuites, CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) && tlsv1orv11) {
                    if (Util.isDebug()) {
                        Util.log("Both client and server support TLS_BDH_BDS_WITH_GOST28147_CFB_BHF over < TLSv1.2 - ok");
                    }
                    chosenVersion = tlsv1 ? ProtocolVersion.TLS_1 : ProtocolVersion.TLS_1_1;
                    chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
                } else if (areBothClientAndServerSupport(clientCipherSuites, CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT)) {
                    if (Util.isDebug()) {
                        Util.log("Both client and server support TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT but protocol version is < TLSv1.2 - sending PV alert");
                    }
                    throw new AlertException(Alert.fatal("protocol_version"), true);
                }
                else if (clientHasNoCipherSuites(
                        clientCipherSuites,
                        CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)
                        && socket.isCipherSuiteEnabled(CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)
                        && tlsv1orv11)
                {
                    // client may "support" nothing, choose TLSv1/TLSv1.1 with CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF
                    if (Util.isDebug()) {
                        Util.log("Client support nothing, but server does TLS_BDH_BDS_WITH_GOST28147_CFB_BHF over < TLSv1.2 - ok");
                    }
                    // Same TLS 1.0-first rule as above, used when the client lists no legacy suite
                    // but the server has it enabled.
                    chosenVersion = tlsv1 ? ProtocolVersion.TLS_1 : ProtocolVersion.TLS_1_1;
                    chosenCipherSuite = CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF;
                }
            }

            // Any combination not matched above leaves both values null. Example: a TLS 1.2 client
            // offers only the DHT suite while TLS 1.2 is disabled. The first test fails on tls12,
            // the second because the legacy suite is absent, and the third because the DHT suite
            // is listed, so the result is handshake_failure.
            if (chosenVersion == null || chosenCipherSuite == null) {
                if (Util.isDebug()) {
                    Util.log("Could not find any protocol cipher suite match (supported protocols: "
                            + Arrays.toString(socket.getEnabledProtocols())
                            + ", cipher suites: "
                            + Arrays.toString(socket.getEnabledCipherSuites())
                            + ") - sending HF alert");
                }
                throw new AlertException(Alert.fatal("handshake_failure"), true);
            }

            // The version and suite go onto both the session and the socket. Compression is chosen
            // last, from the client's list.
            session.setProtocolVersion(chosenVersion);
            session.setCipherSuite(chosenCipherSuite);
            socket.setChosenProtocolVersion(chosenVersion);

            session.setCompressionMethod(chooseCompressionMethod(clientHello.getCompressionMethods()));
        }
    }

    /**
     * True only when the client lists the suite and the socket has it enabled.
     */
    private boolean areBothClientAndServerSupport(List<CipherSuite> clientCipherSuites, CipherSuite s) {
        return clientCipherSuites.contains(s) &&
            socket.isCipherSuiteEnabled(s);
    }

    /**
     * True when the client lists none of the given suites. It is also true for an empty client
     * list or an empty varargs array.
     */
    private boolean clientHasNoCipherSuites(List<CipherSuite> clientCipherSuites, CipherSuite... cipherSuites) {
        for (CipherSuite cs : cipherSuites) {
            if (clientCipherSuites.contains(cs))
                return false;
        }
        return true;
    }


    /**
     * Choose first supported compression method from client list.
     *
     * @param clientCompressionMethods
     * @return Compression method to use during handshake.
     * @throws SSLHandshakeException
     */
    private CompressionMethod chooseCompressionMethod(
            List<CompressionMethod> clientCompressionMethods)
            throws SSLHandshakeException
    {
        // The client's order sets the preference: the first method in that list that the socket
        // has enabled wins.
        for (CompressionMethod clientCompressionMethod : clientCompressionMethods) {
            if (socket.isCompressionMethodEnabled(clientCompressionMethod)) {
                return clientCompressionMethod;
            }
        }
        // If none match, including when the client list is empty, the first method of the socket's
        // enabled list is returned. get(0) throws IndexOutOfBoundsException if that list is empty.
        return socket.getEnabledCompressionMethodsList().get(0);
    }

    /**
     * Send ServerHello message to peer.
     *
     * @throws IOException If I/O error occured.
     */
    private void sendServerHello() throws IOException {
        if (Util.isDebug()) {
            Util.log("Send ServerHello start.");
        }

        SecureRandom secureRandom = null;
        try {
            secureRandom = SecureRandom.getInstance("BelPrd");
        }
        catch (NoSuchAlgorithmException e) {
            SSLHandshakeException e1 = new SSLHandshakeException(e.toString());
            e1.initCause(e);
            throw e1;
        }

        serverRandom = new Random(
                Util.unixTime(),
                secureRandom.generateSeed(28));

        getMasterSecretGenerator().setServerRandom(
                serverRandom.getEncoded());

        // A full handshake gets a new random ID of SESSION_ID_LENGTH bytes. It is set on the
        // session before ServerHello is built, so the message and the stored session carry the
        // same ID.
        SSLSession.ID sessionID = new SSLSession.ID(generateSessionID());

        session.setId(sessionID);

        // RFC 5746: include RenegotiationInfoExtension.
        List<Extension> extensions = null;
        if (session.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0 && socket.isSecureRenegotiation()) {
            extensions = new ArrayList<Extension>();
            extensions.add(new RenegotiationInfoExtension( socket.getPeerVerify(), socket.getOwnVerify()));
        }
        ServerHello serverHello = new ServerHello(
                session.getProtocolVersion(),
                serverRandom,
                sessionID,
                session.getCipherSuiteInt(),
                session.getCompressionMethod(),
                extensions);

        Handshake msg = new Handshake(Handshake.Type.SERVER_HELLO, serverHello);
        msg.write(handshakeOut);
        handshakeOut.flush();

        if (Util.isDebug()) {
            Util.log("ServerHello sent.");
            Util.log(serverHello.toString());
        }
    }

    /**
     * Generate session ID.
     *
     * @return Unique random byte array.
     * @see #sessionIDGenerator
     */
    private byte[] generateSessionID() {
        // Thirty-two bytes is the largest session ID length TLS permits; every byte comes from
        // sessionIDGenerator.
        byte[] result = new byte[SESSION_ID_LENGTH];
        sessionIDGenerator.nextBytes(result);
        return result;
    }

    /**
     * Send Certificate message to peer.
     *
     * @throws IOException If I/O error occured.
     */
    private void sendCertificate() throws IOException {
        if (Util.isDebug()) {
            Util.log("Send Certificate start.");
        }

        // The whole chain from the key manager is sent, with element 0, the certificate checked in
        // the constructor, first.
        Certificate certificate = new Certificate(serverCertificateChain);

        Handshake msg = new Handshake(Handshake.Type.CERTIFICATE, certificate);
        msg.write(handshakeOut);
        handshakeOut.flush();

        if (Util.isDebug()) {
            Util.log("Certificate sent.");
            Util.log(certificate.toString());
        }

        // The chain is recorded on the session as its local certificates only after the message
        // has been written.
        session.setLocalCertificates(serverCertificateChain);
    }

    /**
     * Send ServerKeyExchange message to peer. It contains the parameters of
     * BDH scheme and signature of that parameters.
     *
     * @throws IOException If I/O error occured.
     */
    private void sendServerKeyExchange() throws IOException {
        if (Util.isDebug()) {
            Util.log("Send ServerKeyExchange start.");
        }

        // The DHT suite sends no ServerKeyExchange. Its generator is instead built in
        // createMasterSecretGenerator from the server private key and the public key of the first
        // chain certificate.
        if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
            if (Util.isDebug()) {
                Util.log("Skip ServerKeyExchange send.");
            }
            return;
        }

        // Past the return above this runs for the legacy suite, for which
        // createMasterSecretGenerator builds a ServerPreMasterSecret, so the cast matches.
        ServerPreMasterSecret masterSecretGenerator = (ServerPreMasterSecret) getMasterSecretGenerator();

        ServerBDHParams params = masterSecretGenerator.getServerParams();
        // The BDH parameters are signed with the server private key, letting the client tie them
        // to the certificate it has just received.
        byte[] signature = signParams(params);

        ServerKeyExchange serverKeyExch = new ServerKeyExchange(params, signature);

        Handshake msg = new Handshake(Handshake.Type.SERVER_KEY_EXCHANGE, serverKeyExch);
        msg.write(handshakeOut);
        handshakeOut.flush();

        if (Util.isDebug()) {
            Util.log("ServerKeyExchange sent.");
            Util.log(serverKeyExch.toString());
        }
    }

    /**
     * Send messages, performed when plain handshake.
     *
     * @throws IOException If I/O error occured.
     */
    private void doPlainHandshake() throws IOException {
        // The flight order is ServerHello, Certificate, optional ServerKeyExchange and
        // ServerHelloDone, followed by one flush. Only then is ClientKeyExchange read.
        sendServerHello();
        sendCertificate();
        sendServerKeyExchange();
        sendServerHelloDone();
        flushOutBuffer();

        receiveClientKeyExchange();

        // The master secret can be computed only now, after ClientKeyExchange has handed the
        // client parameters to the generator.
        initMasterSecret();

        if (Util.isDebug()) {
            Util.log("MasterSecret is generated.");
        }
    }

    /**
     * Generate master secret if it has not been generated yet.
     */
    private void initMasterSecret() {
        // An existing master secret is kept. A null one is produced by the generator, which by now
        // has both randoms and the client key exchange parameters.
        if(session.getMasterSecret() == null) {
            PreMasterSecret masterSecretGenerator = getMasterSecretGenerator();
            session.setMasterSecret(masterSecretGenerator.generate());
        }
    }

    /**
     * Send messages, performed when client auth handshake. It is the same as
     * {@code doPlainHandshake} method except CertificateRequest sending and
     * Certificate and CertificateVerify receiving.
     *
     * @throws IOException If I/O error occured.
     */
    private void doClientAuthHandshake() throws IOException {
        // Differs from doPlainHandshake in two places: CertificateRequest is sent before
        // ServerHelloDone, and the client's Certificate is read before ClientKeyExchange.
        sendServerHello();
        sendCertificate();
        sendServerKeyExchange();

        sendCertificateRequest();

        sendServerHelloDone();
        flushOutBuffer();

        receiveCertificate();
        receiveClientKeyExchange();

        initMasterSecret();
        if (Util.isDebug()) {
            Util.log("MasterSecret is generated.");
        }
        try {
            // getPeerCertificates serves as a probe. The catch below treats
            // SSLPeerUnverifiedException as no client certificate and then skips reading
            // CertificateVerify.
            session.getPeerCertificates();
            receiveCertificateVerify();
        } catch (SSLPeerUnverifiedException e) {
            // no client certificate (wanted, not needed): no CertificateVerify either (RFC 5246, 7.4.8)
        }
    }

    /**
     * Destroying of outdated client sockets is disabled; only logs that.
     *
     * @throws SSLPeerUnverifiedException
     * @throws IOException
     */
    private void destroyOutdatedSockets()
            throws SSLPeerUnverifiedException, IOException {

        // Both log lines appear only in debug mode; this method touches no socket.
        if (Util.isDebug()) {
            Util.log("Destroying outdated client sockets");
        }

        if (Util.isDebug()) {
            Util.log("Destroying outdated client sockets DISABLED");
        }
    }

    /**
     * Sign ServerKeyExchange with server private key.
     * Uses AvBhfWithBign or AvBhfWithAvBds depending on the key algorithm.
     *
     * @param params Parameters of BDH scheme.
     * @return Signature of parameters (byte order reversed).
     * @throws IOException If I/O error occured.
     */
    private byte[] signParams(ServerBDHParams params) throws IOException {
        // The signed bytes are P, G and Va concatenated in that order, with no length prefixes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(params.getParamP());
        baos.write(params.getParamG());
        baos.write(params.getParamVa());

        byte[] paramsEnc = baos.toByteArray();

        if (Util.isDebug()) {
            Util.log("ServerKeyExchange TBS: " + Util.toHexString(paramsEnc, ' '));
        }

        try {
            String privKeyAlg = serverPrivateKey.getAlgorithm();

            String signAlg = null;

            // Bign keys may report either the name or the OID as algorithm
            if (privKeyAlg.equalsIgnoreCase("Bign") ||
                privKeyAlg.equalsIgnoreCase("1.2.112.0.2.0.34.101.45.2.1")) {

                // Bign keys, reported either by name or by OID, sign with AvBhfWithBign. Every
                // other key algorithm, including those in LEGACY_CIPHER_SUITE_KEY_ALGS, uses
                // AvBhfWithAvBds.
                signAlg = "AvBhfWithBign";
            } else {
                signAlg = "AvBhfWithAvBds";
            }

            // An installed provider must register the chosen name; a NoSuchAlgorithmException is
            // rewrapped as SSLHandshakeException below.
            Signature signature = Signature.getInstance(signAlg);
            signature.initSign(serverPrivateKey);
            signature.update(paramsEnc);

            byte[] result = signature.sign();
            if (Util.isDebug()) {
                Util.log("ServerKeyExchange signature: " + Util.toHexString(result, ' '));
            }

            // The signature is reversed in place before it is sent; for example, bytes 01 02 03
            // become 03 02 01. verifyHandshakeMsgsBuffer reverses a legacy-suite client signature
            // the same way before verifying.
            Util.reverse(result);
            if (Util.isDebug()) {
                Util.log("ServerKeyExchange signature reversed: " + Util.toHexString(result, ' '));
            }

            if (Util.isDebug()) {
                Util.log("ServerKeyExchange parameters signature generated.");
            }
            return result;
        }
        catch (NoSuchAlgorithmException e) {
            SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        catch (InvalidKeyException e) {
            SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        catch (SignatureException e) {
            SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Send CertificateRequest message to peer.
     *
     * @throws IOException If I/O error occured.
     */
    private void sendCertificateRequest() throws IOException {
        if (Util.isDebug()) {
            Util.log("Send CertificateRequest start.");
        }

        // The certificate types, signature algorithms and CA names all depend on the negotiated
        // suite and version.
        CertificateRequest certificateRequest = new CertificateRequest(
                getCertificateTypes(),
                getSignatureAndHashAlgorithms(),
                getCertificateAuthorities());

        Handshake msg = new Handshake(Handshake.Type.CERTIFICATE_REQUEST, certificateRequest);
        msg.write(handshakeOut);
        handshakeOut.flush();

        if (Util.isDebug()) {
            Util.log("CertificateRequest sent.");
            Util.log(certificateRequest.toString());
        }
    }

    /**
     * The DHT suite gets only BELT_WITH_BIGN. Other suites get an empty array at TLS 1.2 or later
     * and null below it, since in TLS the CertificateRequest signature-algorithm field exists only
     * from TLS 1.2.
     */
    private SignatureAndHashAlgorithm[] getSignatureAndHashAlgorithms() {
        if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
            return new SignatureAndHashAlgorithm[] { SignatureAndHashAlgorithm.BELT_WITH_BIGN };
        }
        else {
            if (session.getProtocolVersion().compareTo(ProtocolVersion.TLS_1_2) >= 0)
                return new SignatureAndHashAlgorithm[0];
            else
                return null;
        }
    }

    /**
     * The DHT suite asks only for BIGN128_SIGN certificates; any other suite lists the four RSA
     * and DSS types.
     */
    private CertificateRequest.ClientCertificateType[] getCertificateTypes() {
        if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
            return new CertificateRequest.ClientCertificateType[] { CertificateRequest.ClientCertificateType.BIGN128_SIGN };
        }
        else {
            return new CertificateRequest.ClientCertificateType[] {
                    CertificateRequest.ClientCertificateType.RSA_SIGN,
                    CertificateRequest.ClientCertificateType.DSS_SIGN,
                    CertificateRequest.ClientCertificateType.RSA_FIXED_DH,
                    CertificateRequest.ClientCertificateType.DSS_FIXED_DH };
        }
    }

    /**
     * Get list of trusted CA certificate subjects.
     *
     * @return Array of trusted CA certificate subjects.
     * @throws IOException
     */
    private X500Principal[] getCertificateAuthorities() throws IOException {
        // Every accepted issuer's subject goes into the request. A null or empty list aborts the
        // handshake, so the client-auth flow needs a trust manager with at least one issuer.
        java.security.cert.X509Certificate[] acceptedIssuers = getTrustManager().getAcceptedIssuers();
        if (acceptedIssuers == null || acceptedIssuers.length == 0) {
            throw new SSLHandshakeException("No accepted issuers available.");
        }

        X500Principal[] result = new X500Principal[acceptedIssuers.length];
        for (int i = 0; i < acceptedIssuers.length; i++) {
            java.security.cert.X509Certificate cert = acceptedIssuers[i];
            result[i] = cert.getSubjectX500Principal();
        }

        return result;
    }

    @Override
    protected PreMasterSecret createMasterSecretGenerator() {
        // The generator is chosen by the session's cipher suite, so that suite must already be set
        // when this runs. The DHT generator gets the server private key and the public key of the
        // first chain certificate.
        if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
            return new ServerPreMasterSecret();
        }

        else if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
            return new ServerPreMasterSecretDHT(serverPrivateKey, serverCertificateChain[0].getPublicKey());
        }

        // Any cipher suite other than the two handled above ends in IllegalStateException.
        throw new IllegalStateException("dont know how to create master secret generator");
    }

    /**
     * Send ServerHelloDone message to peer.
     *
     * @throws IOException If I/O error occured.
     */
    private void sendServerHelloDone() throws IOException {
        if (Util.isDebug()) {
            Util.log("Send ServerHelloDone start.");
        }

        // ServerHelloDone has no body, so null is passed as the message content.
        Handshake msg = new Handshake(Handshake.Type.SERVER_HELLO_DONE, null);
        msg.write(handshakeOut);
        handshakeOut.flush();

        if (Util.isDebug()) {
            Util.log("ServerHelloDone sent.");
        }
    }

    /**
     * Receive Certificate message from peer and verify it.
     * If validation succed stores X509 certificate chain in {@code session}.
     *
     * @throws IOException If I/O error occured.
     */
    private void receiveCertificate() throws IOException {
        if (Util.isDebug()) {
            Util.log("Receive Certificate start.");
        }

        // The negotiated version and cipher suite are passed to Handshake.read along with the
        // input stream.
        Handshake msg = Handshake.read(handshakeIn, session.getProtocolVersion(), session.getCipherSuiteInt());
        if (!(msg.getBody() instanceof Certificate)) {
            throw new SSLHandshakeException("Handshake message Certificate expected.");
        }

        Certificate certificate = (Certificate) msg.getBody();

        if (Util.isDebug()) {
            Util.log("Certificate received.");
            Util.log(certificate.toString());
        }

        // An empty Certificate message is fatal with handshake_failure when client auth is needed.
        // When it is only wanted, the handshake goes on with no peer certificates stored, which
        // doClientAuthHandshake later detects so it can skip CertificateVerify.
        if (certificate.getCertificates().length == 0) {
            if (Util.isDebug()) {
                Util.log("Client certificate message is empty (no certificate chain provided).");
            }

            if (socket.getNeedClientAuth()) {
                if (Util.isDebug()) {
                    Util.log("Server needs client auth. Throw an exception.");
                }
                throw new AlertException(Alert.fatal("handshake_failure"), true);
            }
            else {
                if (socket.getWantClientAuth()) {
                    if (Util.isDebug()) {
                        Util.log("Server wants client auth. Client certificate is not compulsory. Continue.");
                    }
                }
            }
        } else {
            try {
                // The chain is stored on the session only after the trust manager accepts it, with
                // "UNKNOWN" as the auth type. A CertificateException is rewrapped as
                // SSLHandshakeException, and nothing is stored.
                getTrustManager().checkClientTrusted(certificate.getCertificates(), "UNKNOWN");
                session.setPeerCertificates(certificate.getCertificates());
            } catch (CertificateException e) {
                SSLHandshakeException e1 = new SSLHandshakeException(e.toString());
                e1.initCause(e);
                throw e1;
            }
        }

        if (Util.isDebug()) {
            Util.log("Client certificate successfully processed.");
        }
    }

    /**
     * Receive ClientKeyExchange message from peer and pass client parameters
     * to the master secret generator.
     *
     * @throws IOException If I/O error occured.
     */
    private void receiveClientKeyExchange() throws IOException {
        if (Util.isDebug()) {
            Util.log("Receive ClientKeyExchange start.");
        }

        Handshake msg = Handshake.read(handshakeIn, session.getProtocolVersion(), session.getCipherSuiteInt());
        if (!(msg.getBody() instanceof ClientKeyExchange)) {
            throw new SSLHandshakeException("Handshake message ClientKeyExchange expected.");
        }

        ClientKeyExchange clientKeyExchange = (ClientKeyExchange) msg.getBody();

        if (Util.isDebug()) {
            Util.log("ClientKeyExchange received.");
            Util.log(clientKeyExchange.toString());
        }

        // The client parameters go to the generator type that createMasterSecretGenerator builds
        // for the session's suite, and the cast of getParams must match that suite. For any other
        // suite nothing is passed.
        if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
            ServerPreMasterSecret masterSecretGenerator = (ServerPreMasterSecret) getMasterSecretGenerator();
            masterSecretGenerator.setClientParams(
                    (ClientBDHParams) clientKeyExchange.getParams());
        }

        else if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
            ServerPreMasterSecretDHT masterSecretGenerator = (ServerPreMasterSecretDHT) getMasterSecretGenerator();
            masterSecretGenerator.setClientParams(
                    (ClientDHTParams) clientKeyExchange.getParams());
        }
    }

    /**
     * Receive CertificateVerify message from peer and verify it.
     *
     * @throws IOException If I/O error occured.
     */
    private void receiveCertificateVerify() throws IOException {
        if (Util.isDebug()) {
            Util.log("Receive CertificateVerify start.");
        }

        // The buffer is fetched before CertificateVerify is read, in line with TLS, where the
        // client signs the handshake messages that precede CertificateVerify.
        byte[] data = getHandshakeMsgsBuffer();

        Handshake msg = Handshake.read(handshakeIn, session.getProtocolVersion(), session.getCipherSuiteInt());
        if (!(msg.getBody() instanceof CertificateVerify)) {
            throw new SSLHandshakeException("Handshake message CertificateVerify expected.");
        }

        CertificateVerify certificateVerify = (CertificateVerify) msg.getBody();

        if (Util.isDebug()) {
            Util.log("CertificateVerify received.");
            Util.log(certificateVerify.toString());
        }

        verifyHandshakeMsgsBuffer(data, certificateVerify.getSignature());
    }

    /**
     * Verify Signature on data by public key of certificate.
     *
     * @param data Handshake data buffer.
     * @param signature Signature to verify.
     * @throws SSLHandshakeException
     */
    private void verifyHandshakeMsgsBuffer(
            byte[] data, byte[] signature)
            throws SSLHandshakeException {
        if (Util.isDebug()) {
            Util.log("Verify sent/received handshake data signature.");
        }

        boolean isValid = false;

        try {
            // The first certificate of the chain stored in receiveCertificate supplies the
            // verifying key.
            java.security.cert.X509Certificate clientCert = (java.security.cert.X509Certificate) session.getPeerCertificates()[0];

            String pubKeyAlg = clientCert.getPublicKey().getAlgorithm();

            String signAlg = null;
            // For the legacy suite the algorithm follows the client key, using the same Bign test
            // as signParams. For the DHT suite it comes from signatureAndHashAlgorithm, set in
            // processClientHello. Any other suite leaves signAlg null.
            if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
                if (pubKeyAlg.equalsIgnoreCase("Bign") || pubKeyAlg.equalsIgnoreCase("1.2.112.0.2.0.34.101.45.2.1")) {
                    signAlg = "AvBhfWithBign";
                } else {
                    signAlg = "AvBhfWithAvBds";
                }
            } else if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
                signAlg = signatureAndHashAlgorithm.getAlgorithm();
            }

            Signature s = Signature.getInstance(signAlg);
            s.initVerify(clientCert);
            s.update(data);

            // The signature is cloned so the array passed in stays as received; only legacy-suite
            // signatures are reversed, mirroring signParams.
            byte[] signatureReversed = signature.clone();

            if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF)
                Util.reverse(signatureReversed);

            isValid = s.verify(signatureReversed);
        }
        catch (NoSuchAlgorithmException e) {
            SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        catch (InvalidKeyException e) {
            SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        catch (SignatureException e) {
            SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
        catch (SSLPeerUnverifiedException e) {
            SSLHandshakeException e1 = new SSLHandshakeException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }

        // A false result from verify ends the handshake here. The four checked exceptions above
        // are all rewrapped as SSLHandshakeException, each with its original as cause.
        if (!isValid) {
            throw new SSLHandshakeException(
                    "Client CertificateVerify message is not valid.");
        }

        if (Util.isDebug()) {
            Util.log("Sent/received handshake data signature is valid.");
        }
    }
}
