package by.peltelin.net.tls;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

/**
 * Implementation of {@code javax.net.ssl.SSLSocket} class.
 */
class SSLSocket extends javax.net.ssl.SSLSocket {

    /**
     * Socket for wrapping.
     */
    private Socket underlyingSocket;

    /** FOR DEBUG ONLY: hostname of the peer to connect to. */
    private String underlyingHost;

    /** FOR DEBUG ONLY: port of the peer to connect to. */
    private int underlyingPort;

    /**
     * Raw hostname (not boundbed) of the peer to connect to.
     */
    private String rawHostname;

    /**
     * Flag for detecting close method should close underlying socket.
     */
    private boolean autoClose;

    /**
     * Parent channel for the socket (if any).
     */
    private SocketChannel channel;

    /**
     * Key managers.
     */
    private KeyManager[] keyManagers;

    /**
     * Trust managers.
     */
    private TrustManager[] trustManagers;

    /**
     * Random generator.
     */
    private SecureRandom random;

    /**
     * The {@code SSLSessionContext} instance.
     */
    private SSLSessionContext sessionContext;

    /**
     * Indicates the end of this connection: client or server.
     */
    private ConnectionEnd connectionEnd;

    /**
     * Should this instance create new session if there is no one to re-use.
     */
    private boolean enableSessionCreation;

    /**
     * Client authorization should be requested.
     */
    private boolean needClientAuth;

    /**
     * Client authorization is optional.
     */
    private boolean wantClientAuth;

    /**
     * Supports secure renegotiation.
     */
    private boolean secureRenegotiation;

    /**
     * Update old handshake.
     */
    private boolean renewHandshake;

    /**
     * List of enabled SSL/TLS protocols.
     */
    private List<ProtocolVersion> enabledProtocols;

    /**
     * List of enabled cipher suites.
     */
    private List<CipherSuite> enabledCipherSuites;

    /**
     * List of enabled compression methods.
     */
    private List<CompressionMethod> enabledCompressionMethods;

    /**
     * Current handshake completed listeners list.
     */
    private List<HandshakeCompletedListener> handshakeListeners;

    /**
     * State of the connection: pending or current.
     */
    private ConnectionState connectionState;

    /**
     * Current assigned session.
     */
    private SSLSession session;

    /**
     * Input stream of application data.
     */
    private ApplicationInputStream in;

    /**
     * Output stream of application data.
     */
    private ApplicationOutputStream out;

    /**
     * Input stream for the TLS Records.
     */
    private RecordInputStream recordIn;

    /**
     * Output stream for the TLS Records.
     */
    private RecordOutputStream recordOut;

    /**
     * Security parameters.
     */
    private SecurityParametersIntf securityParameters;
    private SecurityParametersIntf securityParametersOld;

    /**
     * Protocol version chosen for this communication.
     * <br>
     * If it is not set, TLSv1.0 is used when writing records.
     */
    private ProtocolVersion chosenProtocolVersion;

    /**
     * Verify data of the own handshake messages
     */
    private byte[] ownVerify = new byte[0];

    /**
     * Verify data of the peer handshake messages
     */
    private byte[] peerVerify = new byte[0];

    private static final int OUTPUT_BUFFERING_SIZE = 0x8000;

    /**
     * Creates the instance.
     *
     * @throws IOException
     * @throws UnknownHostException
     */
    protected SSLSocket() throws IOException, UnknownHostException {
        init();
    }

    /**
     * Creates the instance.
     *
     * @param host the host name
     * @param port the port number
     */
    protected SSLSocket(String host, int port) throws IOException, UnknownHostException {
        super(host, port);
        this.rawHostname = host;
        init();
    }

    /**
     * Creates the instance.
     *
     * @param address the address
     * @param port the port number
     */
    protected SSLSocket(InetAddress address, int port) throws IOException, UnknownHostException {
        super(address, port);
        init();
    }

    /**
     * Creates the instance.
     *
     * @param host the host name
     * @param port the port number
     * @param localAddr the local bind address
     * @param localPort the local port number
     */
    protected SSLSocket(String host, int port, InetAddress localAddr, int localPort)
            throws IOException, UnknownHostException {
        super(host, port, localAddr, localPort);
        this.rawHostname = host;
        init();
    }

    /**
     * Creates the instance.
     *
     * @param address the address
     * @param port the port number
     * @param localAddr the local bind address
     * @param localPort the local port number
     */
    protected SSLSocket(InetAddress address, int port, InetAddress localAddr, int localPort)
            throws IOException, UnknownHostException {
        super(address, port, localAddr, localPort);
        init();
    }

    /**
     * Creates the instance.
     *
     * @param socket underlying socket
     * @param host the host name
     * @param port the port number
     * @param autoClose the close method should close underlying socket
     */
    protected SSLSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        this.underlyingSocket = socket;
        this.rawHostname = host;
        this.underlyingHost = host;
        this.underlyingPort = port;
        this.autoClose = autoClose;
        init();
    }

    /**
     * Creates the instance.
     *
     * @param socket underlying socket
     * @param parent parent channel
     */
    SSLSocket(Socket socket, SocketChannel parent) throws IOException {
        this.underlyingSocket = socket;
        this.channel = parent;
        init();
    }

    /**
     * Initialize this instance.
     */
    private void init() throws IOException {
        if (Util.isDebug()) {
            Util.log("Socket created: " + hashCode());
        }
        enableSessionCreation = true;
        wantClientAuth = false;
        needClientAuth = false;

        enabledProtocols = Collections.synchronizedList(
                new ArrayList<ProtocolVersion>(SSLContext.getDefaultProtocols()));
        enabledCipherSuites = Collections.synchronizedList(
                new ArrayList<CipherSuite>(SSLContext.getDefaultCipherSuites()));
        enabledCompressionMethods = Collections.synchronizedList(
                new ArrayList<CompressionMethod>(SSLContext.getDefaultCompressionMethods()));

        handshakeListeners = new ArrayList<HandshakeCompletedListener>();

        connectionState = ConnectionState.PENDING;
        connectionEnd = ConnectionEnd.CLIENT;
    }

    /**
     * Sets the current connection state.
     *
     * @param state the state to set: pending or current
     */
    void setConnectionState(ConnectionState state) {
        this.connectionState = state;
        recordIn.setState(state);
        recordOut.setState(state);
    }

    /**
     * Returns the current connection state.
     *
     * @return state of the connection: pending or current
     */
    ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Sets key managers.
     *
     * @param km key managers
     */
    void setKeyManagers(KeyManager[] km) {
        this.keyManagers = km;
    }

    /**
     * Returns key managers.
     *
     * @return key managers
     */
    KeyManager[] getKeyManagers() {
        return keyManagers;
    }

    /**
     * Sets trust managers.
     *
     * @param tm trust managers
     */
    void setTrustManagers(TrustManager[] tm) {
        this.trustManagers = tm;
    }

    /**
     * Returns trust managers if they have been set.
     *
     * @return trust managers
     */
    TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    /**
     * Sets random generator.
     *
     * @param sr the {@code SecureRandom} instance
     */
    void setRandom(SecureRandom sr) {
        this.random = sr;
    }

    /**
     * Returns random generator.
     *
     * @return the random generator
     */
    SecureRandom getRandom() {
        return this.random;
    }

    /**
     * Sets session context.
     *
     * @param context the {@code SSLSessionContext} instance
     */
    void setSessionContext(SSLSessionContext context) {
        this.sessionContext = context;
    }

    /**
     * Returns the session context.
     *
     * @return the {@code SSLSessionContext} instance
     */
    SSLSessionContext getSessionContext() {
        return sessionContext;
    }

    @Override
    public void setUseClientMode(boolean mode) {
        connectionEnd = (mode ? ConnectionEnd.CLIENT : ConnectionEnd.SERVER);
    }

    @Override
    public boolean getUseClientMode() {
        return connectionEnd.isClient();
    }

    /**
     * Returns the end of this connection.
     *
     * @return the end of this connection
     */
    ConnectionEnd getConnectionEnd() {
        return connectionEnd;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        wantClientAuth = false;
        needClientAuth = need;
    }

    @Override
    public boolean getNeedClientAuth() {
        return needClientAuth;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        needClientAuth = false;
        wantClientAuth = want;
    }

    @Override
    public boolean getWantClientAuth() {
        return wantClientAuth;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        Util.log("getInputStream(): " + hashCode());
        if (in == null) {
            setupIO();
        }
        return in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        Util.log("getOutputStream(): " + hashCode());
        if (out == null) {
            setupIO();
        }
        return out;
    }

    /**
     * Setups streams for IO.
     *
     * @throws IOException
     */
    private synchronized void setupIO() throws IOException {
        if (Util.isDebug()) {
            Util.log("SSLSocket setup IO.");
        }
        in = new ApplicationInputStream();
        out = new ApplicationOutputStream();
    }

    /**
     * Gets the input stream for TLS Records protocol.
     *
     * @return the stream for TLS Records protocol
     * @throws IOException
     */
    RecordInputStream getRecordInput() throws IOException {
        if (recordIn == null) {
            InputStream is;
            if (underlyingSocket != null) {
                is = underlyingSocket.getInputStream();
            } else {
                is = super.getInputStream();
            }
            if (Util.isDebugData()) {
                is = new SocketDebugInputStream(is);
            }
            recordIn = new RecordInputStream(is, this);
            recordIn.setState(connectionState);
        }

        return recordIn;
    }

    /**
     * Gets the output stream for TLS Records protocol.
     *
     * @return the stream for TLS Records protocol
     * @throws IOException
     */
    RecordOutputStream getRecordOutput() throws IOException {
        if (recordOut == null) {
            OutputStream os;
            if (underlyingSocket != null) {
                 os = underlyingSocket.getOutputStream();
            } else {
                 os = super.getOutputStream();
            }
            recordOut = new RecordOutputStream(new BufferedOutputStream(os, OUTPUT_BUFFERING_SIZE),
                    ProtocolVersion.TLS_1);
            recordOut.setState(connectionState);
        }

        return recordOut;
    }

    @Override
    public void startHandshake() throws IOException {
        HandshakeExecutor he;
        try {
            he = HandshakeExecutor.getInstance(this, getRecordInput(), getRecordOutput());
            he.doHandshake();
        } catch (AlertException e) {
            if (Util.isDebug()) {
                Util.log("AlertException occured during handshake");
                e.printStackTrace();
            }
            if (e.isLocal()) {
                getRecordOutput().write(ContentType.ALERT, e.getAlert().getEncoded());
                getRecordOutput().flush();
                if (e.getAlert().getLevel() == Alert.Level.FATAL) {
                    close();
                }
            }
            throw e;
        } catch (IOException e) {
            if (Util.isDebug()) {
                Util.log("IOException occured during handshake");
                e.printStackTrace();
            }
            throw e;
        }
    }

    /**
     * Ренегоциация сессии.
     *
     * @param special - уведомление об начале переговоров
     * @throws IOException
     */
    public void renewHandshake(TLSText special) throws IOException {
        HandshakeExecutor he;
        try {
            he = HandshakeExecutor.getInstance(this, getRecordInput(), getRecordOutput());
            he.renewHandshake(special);
        } catch (AlertException e) {
            if (Util.isDebug()) {
                Util.log("AlertException occured during handshake");
                e.printStackTrace();
            }
            if (e.isLocal()) {
                getRecordOutput().write(ContentType.ALERT, e.getAlert().getEncoded());
                getRecordOutput().flush();
            }
            if (e.getAlert().getLevel() == Alert.Level.FATAL) {
                close();
            }
            throw e;
        } catch (IOException e) {
            if (Util.isDebug()) {
                Util.log("IOException occured during handshake");
                e.printStackTrace();
            }
            throw e;
        }
    }

    /**
     * Notifies registered listeners that the handshake is successfully completed.
     */
    void notifyHandshakeListeners() {
        HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
        for (HandshakeCompletedListener l : handshakeListeners) {
            try {
                l.handshakeCompleted(event);
            } catch (Throwable ignored) {
                // Ignore exceptions thrown by listener
            }
        }
    }

    /**
     * Ensures that handshake has been done.
     *
     * @throws IOException
     */
    synchronized void ensureHandshakeDone() throws IOException {
        if (connectionState.isPending()) {
            // If not, do handshake.
            startHandshake();
        }
    }

    /**
     * Set current session for the connection.
     *
     * @param s the current session
     */
    void setSession(SSLSession s) {
        this.session = s;
    }

    @Override
    public SSLSession getSession() {
        try {
            ensureHandshakeDone();
        } catch (IOException e) {
            if (Util.isDebug()) {
                Util.log("exception occured during handshake in getSession(): ");
                e.printStackTrace();
            }
            session = SSLSession.NULL;
        }
        return session;
    }

    /**
     * Initializes security parameters.
     *
     * @param session the current {@code SSLSession}
     * @param clientRandom client random value
     * @param serverRandom server random value
     * @throws IOException - if initialization fails
     */
    void initSecurityParameters(SSLSession session, Random clientRandom, Random serverRandom)
            throws IOException {

        if (session.getCipherSuiteInt() == CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF) {
            securityParameters = new SecurityParameters();
        } else if (session.getCipherSuiteInt() == CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT) {
            if (renewHandshake) {
                securityParametersOld = securityParameters;
            }
            securityParameters = new SecurityParametersDHT();
        }

        securityParameters.init(connectionEnd, session, clientRandom, serverRandom);
    }

    /**
     * Initializes security parameters for pending state.
     */
    void initOutputSecurityParameters() {
        recordOut.setSecurityParameters(securityParameters);
    }

    /**
     * Initializes security parameters for pending state.
     */
    void initInputSecurityParameters() {
        recordIn.setSecurityParameters(securityParameters);
    }

    /**
     * Gets access to the security parameters.
     *
     * @return security parameters.
     */
    synchronized SecurityParametersIntf getSecurityParameters() {
        return securityParameters;
    }

    @Override
    public String[] getSupportedProtocols() {
        return Util.list2StringArray(SSLContext.getSupportedProtocols());
    }

    /**
     * Gets the list of enabled protocols.
     *
     * @return the current collection of enabled protocols
     */
    List<ProtocolVersion> getEnabledProtocolsList() {
        return enabledProtocols;
    }

    @Override
    public String[] getEnabledProtocols() {
        return Util.list2StringArray(enabledProtocols);
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        if (protocols == null) {
            throw new IllegalArgumentException("Protocols parameter cannot be null.");
        }

        // Check parameter first
        List<ProtocolVersion> list = new ArrayList<ProtocolVersion>();
        for (String s : protocols) {
            SSLContext.checkProtocolSupported(s);
            list.add(ProtocolVersion.getInstance(s));
        }

        // Setup list of protocols
        synchronized(enabledProtocols) {
            enabledProtocols.clear();
            enabledProtocols.addAll(list);
        }
    }

    /**
     * Checks is the protocol version enabled.
     *
     * @param protocol the protocol version for checking
     * @return {@code true} if the protocol is enabled and {@code false} otherwise
     */
    boolean isProtocolEnabled(ProtocolVersion protocol) {
        synchronized(enabledProtocols) {
            for (ProtocolVersion p : enabledProtocols) {
                if (protocol.equals(p)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Chooses the protocol version to use as highest protocol version
     * from the those enabled.
     *
     * @return the protocol version with the highest procedence
     * @throws SSLHandshakeException if there is no enabled protocols
     */
    ProtocolVersion chooseProtocolVersion() throws SSLHandshakeException {
        ProtocolVersion chosenProtocol = null;
        synchronized(enabledProtocols) {
            if (enabledProtocols.isEmpty()) {
                throw new SSLHandshakeException("No ProtocolVersion available.");
            } else {
                Iterator<ProtocolVersion> ite = enabledProtocols.iterator();
                chosenProtocol = ite.next();
                while (ite.hasNext()) {
                    ProtocolVersion next = ite.next();
                    if (chosenProtocol.compareTo(next) < 0) {
                        chosenProtocol = next;
                    }
                }
            }
        }
        return chosenProtocol;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return Util.list2StringArray(SSLContext.getSupportedCipherSuites());
    }

    /**
     * Gets the list of enabled cipher suites.
     *
     * @return current collection of enabled cipher suites
     */
    List<CipherSuite> getEnabledCipherSuitesList() {
        return enabledCipherSuites;
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return Util.list2StringArray(enabledCipherSuites);
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        if (suites == null) {
            throw new IllegalArgumentException("Cipher suites parameter cannot be null.");
        }

        // Check parameter first
        List<CipherSuite> list = new ArrayList<CipherSuite>();
        for (String S : suites) {
            SSLContext.checkCipherSuiteSupported(S);
            list.add(CipherSuite.getInstance(S));
        }

        // Setup list of cipher suites
        synchronized(enabledCipherSuites) {
            enabledCipherSuites.clear();
            enabledCipherSuites.addAll(list);
        }
    }

    /**
     * Checks a cipher suite for its presence in the list of enabled cipher suites.
     *
     * @param cipherSuite cipher suite
     * @return <b>true</b> if the cipherSuite has enabled, <b>false</b> otherwise
     */
    boolean isCipherSuiteEnabled(CipherSuite cipherSuite) {
        synchronized(enabledCipherSuites) {
            for (CipherSuite cs : enabledCipherSuites) {
                if (cipherSuite.equals(cs)) {
                    return true;
                }
            }
            return false;
        }
    }

    public String[] getSupportedCompressionMethods() {
        return Util.list2StringArray(SSLContext.getSupportedCompressionMethods());
    }

    /**
     * Gets the list of enabled compression methods.
     *
     * @return the current list of enabled compression methods
     */
    List<CompressionMethod> getEnabledCompressionMethodsList() {
        return this.enabledCompressionMethods;
    }

    public String[] getEnabledCompressionMethods() {
        return Util.list2StringArray(enabledCompressionMethods);
    }

    public void setEnabledCompressionMethods(String[] methods) {
        if (methods == null) {
            throw new IllegalArgumentException("Compression method parameter cannot be null.");
        }

        // Check parameter first
        List<CompressionMethod> list = new ArrayList<CompressionMethod>();
        for (String S : methods) {
            SSLContext.checkCompressionMethodSupported(S);
            list.add(CompressionMethod.getInstance(S));
        }

        // Setup list of compression methods
        synchronized(enabledCompressionMethods) {
            enabledCompressionMethods.clear();
            enabledCompressionMethods.addAll(list);
        }
    }

    /**
     * Checks compression method for its presence in the list of
     * enabled compression methods.
     *
     * @param compressionMethod the compression method to check
     * @return {@code true} if compressionMethod is present and {@code false} otherwise
     */
    boolean isCompressionMethodEnabled(CompressionMethod compressionMethod) {
        synchronized(enabledCompressionMethods) {
            for (CompressionMethod cm : enabledCompressionMethods) {
                if (compressionMethod.equals(cm)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        this.enableSessionCreation = flag;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return this.enableSessionCreation;
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener hcl) {
        handshakeListeners.add(hcl);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener hcl) {
        handshakeListeners.remove(hcl);
    }

    /**
     * Returns the protocol version which has been chosen for this connection.
     *
     * @return protocol version for this connection
     */
    ProtocolVersion getChosenProtocolVersion() {
        return chosenProtocolVersion;
    }

    /**
     * Sets the protocol version which has been chosen for this connection.
     *
     * @param chosenProtocolVersion the protocol version
     */
    void setChosenProtocolVersion(ProtocolVersion chosenProtocolVersion) {
        this.chosenProtocolVersion = chosenProtocolVersion;
        recordIn.setExpectedProtocolVersion(chosenProtocolVersion);
        recordOut.setProtocolVersion(chosenProtocolVersion);
    }

    /**
     * Returns the flag which indicates support of secure renegotiation.
     *
     * @return support of secure renegotiation
     */
    public final boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    /**
     * Sets the flag which indicates support of secure renegotiation.
     *
     * @param secureRenegotiation support of secure renegotiation
     */
    public final void setSecureRenegotiation(boolean secureRenegotiation) {
        this.secureRenegotiation = secureRenegotiation;
    }

    /**
     * Returns the own verify data
     *
     * @return own verify data
     */
    public final byte[] getOwnVerify() {
        return ownVerify;
    }

    /**
     * Sets the own verify data
     *
     * @param ownVerify the own verify data
     */
    public final void setOwnVerify(byte[] ownVerify) {
        this.ownVerify = ownVerify;
    }

    /**
     * Returns the peer verify data
     *
     * @return peer verify data
     */
    public final byte[] getPeerVerify() {
        return peerVerify;
    }

    /**
     * Sets the peer verify data
     *
     * @param peerVerify the peer verify data
     */
    public final void setPeerVerify(byte[] peerVerify) {
        this.peerVerify = peerVerify;
    }

    /**
     * Returns raw hostname (i.e. not bound) of this SSL socket.
     *
     * @return the raw (not bound) hostname of this SSL socket.
     */
    String getRawHostname() {
        return rawHostname;
    }

    public final boolean isRenewHandshake() {
        return renewHandshake;
    }

    public final void setRenewHandshake(boolean renewHandshake) {
        this.renewHandshake = renewHandshake;
    }

    /** Delegates all socket oriented operations through underlying socket. */
    @Override
    public void bind(SocketAddress saddr) throws IOException {
        if (underlyingSocket != null) {
            underlyingSocket.bind(saddr);
        } else {
            super.bind(saddr);
        }
    }

    @Override
    public void connect(SocketAddress saddr) throws IOException {
        if (underlyingSocket != null) {
            underlyingSocket.connect(saddr);
        } else {
            super.connect(saddr);
        }
    }

    @Override
    public void connect(SocketAddress saddr, int timeout)
            throws IOException {
        if (underlyingSocket != null) {
            underlyingSocket.connect(saddr, timeout);
        } else {
            super.connect(saddr, timeout);
        }
    }

    @Override
    public SocketChannel getChannel() {
        return channel;
    }

    @Override
    public InetAddress getInetAddress() {
        if (underlyingSocket != null) {
            return underlyingSocket.getInetAddress();
        } else {
            return super.getInetAddress();
        }
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getKeepAlive();
        } else {
            return super.getKeepAlive();
        }
    }

    @Override
    public InetAddress getLocalAddress() {
        if (underlyingSocket != null) {
            return underlyingSocket.getLocalAddress();
        } else {
            return super.getLocalAddress();
        }
    }

    @Override
    public int getLocalPort() {
        if (underlyingSocket != null) {
            return underlyingSocket.getLocalPort();
        } else {
            return super.getLocalPort();
        }
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        if (underlyingSocket != null) {
            return underlyingSocket.getLocalSocketAddress();
        } else {
            return super.getLocalSocketAddress();
        }
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getOOBInline();
        } else {
            return super.getOOBInline();
        }
    }

    @Override
    public int getPort() {
        if (underlyingSocket != null) {
            return underlyingSocket.getPort();
        } else {
            return super.getPort();
        }
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getReceiveBufferSize();
        } else {
            return super.getReceiveBufferSize();
        }
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        if (underlyingSocket != null) {
            return underlyingSocket.getRemoteSocketAddress();
        } else {
            return super.getRemoteSocketAddress();
        }
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getReuseAddress();
        } else {
            return super.getReuseAddress();
        }
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getSendBufferSize();
        } else {
            return super.getSendBufferSize();
        }
    }

    @Override
    public int getSoLinger() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getSoLinger();
        } else {
            return super.getSoLinger();
        }
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getSoTimeout();
        } else {
            return super.getSoTimeout();
        }
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getTcpNoDelay();
        } else {
            return super.getTcpNoDelay();
        }
    }

    @Override
    public int getTrafficClass() throws SocketException {
        if (underlyingSocket != null) {
            return underlyingSocket.getTrafficClass();
        } else {
            return super.getTrafficClass();
        }
    }

    @Override
    public boolean isBound() {
        if (underlyingSocket != null) {
            return underlyingSocket.isBound();
        } else {
            return super.isBound();
        }
    }

    @Override
    public boolean isClosed() {
        if (underlyingSocket != null) {
            return underlyingSocket.isClosed();
        } else {
            return super.isClosed();
        }
    }

    @Override
    public boolean isConnected() {
        if (underlyingSocket != null) {
            return underlyingSocket.isConnected();
        } else {
            return super.isConnected();
        }
    }

    @Override
    public boolean isInputShutdown() {
        if (underlyingSocket != null) {
            return underlyingSocket.isInputShutdown();
        } else {
            return super.isInputShutdown();
        }
    }

    @Override
    public boolean isOutputShutdown() {
        if (underlyingSocket != null) {
            return underlyingSocket.isOutputShutdown();
        } else {
            return super.isOutputShutdown();
        }
    }

    @Override
    public void sendUrgentData(int value) throws IOException {
        throw new SocketException("This method is not supported by SSLSockets.");
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setKeepAlive(keepAlive);
        } else {
            super.setKeepAlive(keepAlive);
        }
    }

    @Override
    public void setOOBInline(boolean oobinline) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setOOBInline(oobinline);
        } else {
            super.setOOBInline(oobinline);
        }
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setReceiveBufferSize(size);
        } else {
            super.setReceiveBufferSize(size);
        }
    }

    @Override
    public void setReuseAddress(boolean reuse) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setReuseAddress(reuse);
        } else {
            super.setReuseAddress(reuse);
        }
    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setSendBufferSize(size);
        } else {
            super.setSendBufferSize(size);
        }
    }

    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setSoLinger(on, timeout);
        } else {
            super.setSoLinger(on, timeout);
        }
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setSoTimeout(timeout);
        } else {
            super.setSoTimeout(timeout);
        }
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setTcpNoDelay(on);
        } else {
            super.setTcpNoDelay(on);
        }
    }

    @Override
    public void setTrafficClass(int value) throws SocketException {
        if (underlyingSocket != null) {
            underlyingSocket.setTrafficClass(value);
        } else {
            super.setTrafficClass(value);
        }
    }

    @Override
    public void shutdownInput() throws IOException {
        throw new UnsupportedOperationException(
                "The method shutdownInput() is not supported in SSLSocket.");
    }

    @Override
    public void shutdownOutput() throws IOException {
        throw new UnsupportedOperationException(
                "The method shutdownOutput() is not supported in SSLSocket.");
    }

    /** Closes the socket when there are no references to it. */
    @Override
    protected void finalize() {
        try {
            close(); // close stream if open
        } catch (Exception e) {
            //ignore
            if (Util.isDebug()) {
                Util.log("ignore excpt: " + e.getMessage());
            }
        }
    }

    /**
     * Closes the SSLSocket.
     *
     * Returns immediately if the socket has already been closed.
     * Frees the security parameters and streams and
     * sends a "close_notify" alert to the peer.
     *
     * This method does not wait for the peer's close_notify message.
     */
    @Override
    public synchronized void close() throws IOException {
        if (isClosed()) {
            return;
        }

        // clear listeners immediately
        handshakeListeners.clear();

        String id = null;
        if (session != null && session.getId() != null) {
            id = Util.toHexString(session.getId(), ' ');
        }
        if (Util.isDebug()) {
            Util.log("SSLSocket start close (session ID = " + id + ").");
        }
        try {
            // Send close alert
            sendCloseAlert();
            if (Util.isDebug()) {
                Util.log("SSLSocket close alert sent (session ID = " + id + ").");
            }
            // Skip waiting for peer's close alert
        } catch (IOException e) {
            //ignore
            if (Util.isDebugTrash()) {
                Util.log("ignore excpt: ");
                e.printStackTrace();
            }
        } finally {
            // Free ressources
            cleanUpSecurityParameters();
            cleanUpSecurityParametersOld();
            cleanUp();
            // Close underlaying socket.
            if (underlyingSocket != null && autoClose) {
                underlyingSocket.close();
            } else {
                super.close();
            }
        }
        if (Util.isDebug()) {
            Util.log("Socket closed: " + hashCode() + " (session ID = " + id + ")");
        }
    }

    /**
     * Free ressources.
     */
    void cleanUp() {
    	if (!renewHandshake) {
            if (recordIn !=null) {
                recordIn = null;
            }
            if (recordOut !=null) {
                recordOut = null;
            }
            in = null;
            out = null;

            if (session != null) {
                session.notifyClientFinished(this);
            }
    	}
    }

    /** Backup clean up. */
    private void cleanUpSecurityParameters() {
        try {
            if (securityParameters != null) {
                securityParameters.destroy();
            }
        } catch (Exception ignored) {
            // ignore all exceptions at this point
        }
    }
    void cleanUpSecurityParametersOld() {
        try {
            if (securityParametersOld != null) {
                securityParametersOld.destroy();
            }
        } catch (Exception ignored) {
            // ignore all exceptions at this point
        }
    }

    /**
     * Sends alert close_notify.
     */
    private void sendCloseAlert() throws IOException {
        OutputStream os = null;
        if (underlyingSocket != null) {
            os = underlyingSocket.getOutputStream();
        } else {
            os = super.getOutputStream();
        }
        if (os  == null) {
            return;
        }
        // Create an alert and send it.
        Alert alert = Alert.warn("close_notify");
        writeAlert(alert, os);
    }

    /**
     * Writes alert to the stream.
     *
     * @param alert the Alert for sending
     * @param os the OutputStream to write to
     * @throws IOException if an I/O error occures
     */
    void writeAlert(Alert alert, OutputStream os) throws IOException {
        TLSText record = new TLSText(ContentType.ALERT,
                (chosenProtocolVersion != null ? chosenProtocolVersion : ProtocolVersion.TLS_1),
                alert.getEncoded());
        if (getConnectionState().isCurrent()) {
            getSecurityParameters().processWriteAlert(record);
        }
        record.write(os);
    }

    /**
     * Indicates an end of the connection.
     */
    static class ConnectionEnd {

        /**
         * The client end of the connection.
         */
        public static final ConnectionEnd CLIENT = new ConnectionEnd();

        /**
         * The server end of the connection.
         */
        public static final ConnectionEnd SERVER = new ConnectionEnd();

        /**
         * Constructs, makes impossible creation any new instances.
         */
        private ConnectionEnd() {

        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }

        /**
         * Checks if this is client.
         *
         * @return <b>true</b> if this is client end and <b>false</b> otherwise
         */
        public boolean isClient() {
            return this == CLIENT;
        }

        /**
         * Checks if this is server.
         *
         * @return <b>true</b> if this is server end and <b>false</b> otherwise
         */
        public boolean isServer() {
            return this == SERVER;
        }

    }

    /**
     * Indicates a state of the connection.
     */
    static final class ConnectionState {

        /**
         * The connection is in pending state.
         */
        public static final ConnectionState PENDING = new ConnectionState();

        /**
         * The connection is in current state.
         */
        public static final ConnectionState CURRENT = new ConnectionState();

        /**
         * Constructs, makes impossible creation any new instances.
         */
        private ConnectionState() {
            // no instances
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }

        /**
         * Checks if the connection is in current state.
         *
         * @return <b>true</b> if the connection is in current state and <b>false</b> otherwise
         */
        public boolean isCurrent() {
            return this == CURRENT;
        }

        /**
         * Checks if the connection is in pending state.
         *
         * @return <b>true</b> if the connection is in pending state and <b>false</b> otherwise
         */
        public boolean isPending() {
            return this == PENDING;
        }

    }

    /**
     * Wraps Record Input Stream and decrypts Application Data.
     */
    class ApplicationInputStream extends FilterInputStream {

        protected ApplicationInputStream() throws IOException {
            super(getRecordInput());
        }

        @Override
        public int read() throws IOException {
            ensureHandshakeDone();
            try {
                return recordIn.read(ContentType.APPLICATION_DATA);
            } catch (EOFException e) {
                if (Util.isDebug()) {
                    Util.log("EOF caught during application data reading");
                    e.printStackTrace();
                }
                return -1;
            }
        }

        @Override
        public int read(byte[] b) throws IOException {
            ensureHandshakeDone();
            try {
                return recordIn.read(ContentType.APPLICATION_DATA, b);
            } catch (EOFException e) {
                if (Util.isDebug()) {
                    Util.log("EOF caught during application data reading");
                    e.printStackTrace();
                }
                return -1;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            ensureHandshakeDone();
            try {
                return recordIn.read(ContentType.APPLICATION_DATA, b, off, len);
            } catch (EOFException e) {
                if (Util.isDebug()) {
                    Util.log("EOF caught during application data reading");
                    e.printStackTrace();
                }
                return -1;
            }
        }

    }

    /**
     * Wraps Record Output Stream and encrypts Application Data.
     */
    class ApplicationOutputStream extends FilterOutputStream {

        protected ApplicationOutputStream() throws IOException {
            super(getRecordOutput());
        }

        @Override
        public void write(int b) throws IOException {
            ensureHandshakeDone();
            recordOut.write(ContentType.APPLICATION_DATA, b);
            recordOut.flush();
        }

        @Override
        public void write(byte[] b) throws IOException {
            ensureHandshakeDone();
            recordOut.write(ContentType.APPLICATION_DATA, b);
            recordOut.flush();
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ensureHandshakeDone();
            recordOut.write(ContentType.APPLICATION_DATA, b, off, len);
            recordOut.flush();
        }

    }

    class SocketDebugInputStream extends FilterInputStream {

        protected SocketDebugInputStream(InputStream is) {
            super(is);
        }

        @Override
        public int read() throws IOException {
            if (Util.isDebug()) {
                Util.log("SocketDebugInputStream: attempt to read 1 byte");
            }
            int i = super.read();
            if (Util.isDebug()) {
                Util.log("SocketDebugInputStream: 1 byte read");
            }
            return i;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (Util.isDebug()) {
                Util.log("SocketDebugInputStream: attempt to read " + len + " bytes");
            }
            int i = super.read(b, off, len);
            if (Util.isDebug()) {
                Util.log("SocketDebugInputStream: " + i + " bytes read");
            }
            return i;
        }

    }

}
