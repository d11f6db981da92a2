/*
 * A server socket that returns each accepted connection as this package's SSLSocket. Each socket
 * gets the protocols, cipher suites, client-auth mode, managers and session context held here. The
 * protocol and suite lists start as copies of the SSLContext defaults and are replaced whole by
 * the setters once every name passes the supported check. The managers and session context are set
 * through package-private setters and passed to each accepted socket as stored. Changes take
 * effect only for sockets accepted afterwards.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

class SSLServerSocket extends javax.net.ssl.SSLServerSocket {

    private List<ProtocolVersion> enabledProtocols;

    private List<CipherSuite> enabledCipherSuites;

    private boolean enableSessionCreation;

    private boolean wantClientAuth;

    private boolean needClientAuth;

    private boolean useClientMode;

    private KeyManager[] keyManagers;

    private TrustManager[] trustManagers;

    /**
     * Session cache handed to every accepted socket; it stays null until setSessionContext is
     * called.
     */
    private SSLSessionContext sesisons;

    SSLServerSocket() throws IOException {
        super();
        init();
    }

    SSLServerSocket(int port) throws IOException {
        super(port);
        init();
    }

    SSLServerSocket(int port, int backlog) throws IOException {
        super(port, backlog);
        init();
    }

    SSLServerSocket(int port, int backlog, InetAddress address) throws IOException {
        super(port, backlog, address);
        init();
    }

    /**
     * Shared by all constructors, so every instance starts with session creation on, no client
     * authentication, and its own copies of the default lists.
     */
    private void init() {

        this.enableSessionCreation = true;
        this.wantClientAuth = false;
        this.needClientAuth = false;

        enabledProtocols = new ArrayList<ProtocolVersion>(SSLContext.getDefaultProtocols());

        enabledCipherSuites = new ArrayList<CipherSuite>(SSLContext.getDefaultCipherSuites());
    }

    @Override
    public Socket accept() throws IOException {
        // The socket is configured before implAccept connects it to the incoming peer, so its
        // settings are in place before any handshake.
        SSLSocket socket = new SSLSocket();
        socket.setEnabledCipherSuites(getEnabledCipherSuites());
        socket.setEnabledProtocols(getEnabledProtocols());
        socket.setUseClientMode(this.useClientMode);
        // Only a true flag is forwarded; a false one leaves the new socket's own setting
        // untouched.
        if (this.wantClientAuth)
            socket.setWantClientAuth(this.wantClientAuth);
        if (this.needClientAuth)
            socket.setNeedClientAuth(this.needClientAuth);

        socket.setKeyManagers(this.keyManagers);
        socket.setTrustManagers(this.trustManagers);
        socket.setSessionContext(this.sesisons);
        socket.setEnableSessionCreation(this.enableSessionCreation);

        implAccept(socket);

        return socket;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return Util.list2StringArray(SSLContext.getSupportedCipherSuites());
    }

    private List<CipherSuite> getEnabledCipherSuitesList() {
        // The view is backed by the current list, so it reflects whichever list the last setter
        // stored.
        return Collections.synchronizedList(this.enabledCipherSuites);
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return Util.list2StringArray(getEnabledCipherSuitesList());
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {

        // Null is rejected, but an empty array is accepted and leaves no suites enabled.
        if (suites == null)
            throw new IllegalArgumentException("Cipher suites parameter cannot be null.");
        List<CipherSuite> newList = new ArrayList<CipherSuite>();
        // An unsupported name throws before the field is assigned, so one bad entry leaves the
        // previous list in place.
        for (String suite : suites) {
            SSLContext.checkCipherSuiteSupported(suite);
            newList.add(CipherSuite.getInstance(suite));
        }
        this.enabledCipherSuites = newList;
    }

    @Override
    public String[] getSupportedProtocols() {
        return Util.list2StringArray(SSLContext.getSupportedProtocols());
    }

    private List<ProtocolVersion> getEnabledProtocolsList() {
        return Collections.unmodifiableList(this.enabledProtocols);
    }

    @Override
    public String[] getEnabledProtocols() {
        return Util.list2StringArray(getEnabledProtocolsList());
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        if (protocols == null)
            throw new IllegalArgumentException("Protocols parameter cannot be null.");

        List<ProtocolVersion> newList = new ArrayList<ProtocolVersion>();
        // As with cipher suites, one unsupported name throws and leaves the previous list in
        // place.
        for (String protocol : protocols) {
            SSLContext.checkProtocolSupported(protocol);
            newList.add(ProtocolVersion.getInstance(protocol));
        }
        this.enabledProtocols = newList;

    }

    @Override
    public void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return this.enableSessionCreation;
    }

    @Override
    public void setUseClientMode(boolean useClientMode) {
        this.useClientMode = useClientMode;
    }

    @Override
    public boolean getUseClientMode() {
        return this.useClientMode;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        // Need and want exclude each other: setting either clears the other whatever value is
        // passed. Example: setWantClientAuth(true) then setNeedClientAuth(false) leaves both
        // false.
        this.wantClientAuth = false;
        this.needClientAuth = need;
    }

    @Override
    public boolean getNeedClientAuth() {
        return this.needClientAuth;
    }

    @Override
    public void setWantClientAuth(boolean want) {
        this.needClientAuth = false;
        this.wantClientAuth = want;
    }

    @Override
    public boolean getWantClientAuth() {
        return this.wantClientAuth;
    }

    /**
     * Stored by reference; every accepted socket receives this same array.
     */
    void setKeyManagers(KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;
    }

    void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    void setSessionContext(SSLSessionContext sesisons) {
        this.sesisons = sesisons;
    }
}
