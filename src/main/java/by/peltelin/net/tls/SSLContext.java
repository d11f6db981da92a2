/*
 * Provides the SSLContextSpi for this TLS implementation. It keeps the key managers, trust
 * managers and SecureRandom given to init, plus separate client and server session contexts, and
 * passes them to the socket factories it creates. Static tables of supported and default
 * protocols, cipher suites and compression methods are filled once in the static block and exposed
 * only as unmodifiable views. The string check methods match names against them ignoring case.
 * When no managers are given, the factories get fallbacks: the platform default trust managers if
 * they load, otherwise a manager that rejects all certificates, and a key manager offering no
 * keys.
 */
package by.peltelin.net.tls;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLContext extends SSLContextSpi {

    /**
     * Filled by the static block at class load; the getters wrap it read-only.
     */
    private static final List<ProtocolVersion> supportedProtocols = new ArrayList<ProtocolVersion>();

    private static final List<CipherSuite> supportedCipherSuites = new ArrayList<CipherSuite>();

    private static final List<CompressionMethod> supportedCompressionMethods = new ArrayList<CompressionMethod>();

    static List<ProtocolVersion> getSupportedProtocols() {
        return Collections.unmodifiableList(supportedProtocols);
    }

    /**
     * The same protocols as supportedProtocols, copied in the static block.
     */
    private static final List<ProtocolVersion> defaultProtocols = new ArrayList<ProtocolVersion>();

    static List<ProtocolVersion> getDefaultProtocols() {
        return Collections.unmodifiableList(defaultProtocols);
    }

    static void checkProtocolSupported(String protocol) {
        if (protocol == null)
            throw new IllegalArgumentException("Protocol name cannot be null.");

        // Matching uses toString() and ignores case, so the accepted spelling is whatever
        // ProtocolVersion.toString returns.
        for (ProtocolVersion element : supportedProtocols)
            if (protocol.equalsIgnoreCase(element.toString()))
                return;

        throw new IllegalArgumentException("Unsupported protocol: " + protocol + ".");
    }

    /**
     * The supported suites minus TLS_NULL_WITH_NULL_NULL, so the null suite is used only when it
     * is enabled explicitly.
     */
    private static final List<CipherSuite> defaultCipherSuites = new ArrayList<CipherSuite>();

    static List<CipherSuite> getSupportedCipherSuites() {
        return Collections.unmodifiableList(supportedCipherSuites);
    }

    static List<CipherSuite> getDefaultCipherSuites() {
        return Collections.unmodifiableList(defaultCipherSuites);
    }

    /**
     * Matches with equals, unlike the string checks below; a null argument throws rather than
     * reporting unsupported.
     */
    static boolean isCipherSuiteSupported(CipherSuite cipherSuite) {
        if (cipherSuite == null)
            throw new IllegalArgumentException("Cipher suite name cannot be null.");

        for (CipherSuite element : getSupportedCipherSuites())
            if (cipherSuite.equals(element))
                return true;

        return false;
    }

    /**
     * Throws instead of returning false, so a caller validating a list stops at the first bad
     * name.
     */
    static void checkCipherSuiteSupported(String cipherSuite) {
        if (cipherSuite == null)
            throw new IllegalArgumentException("Cipher suite name cannot be null.");

        for (CipherSuite element : getSupportedCipherSuites())
            if (cipherSuite.equalsIgnoreCase(element.toString()))
                return;

        throw new IllegalArgumentException("Unsupported cipher suite: " + cipherSuite + ".");
    }

    private static final List<CompressionMethod> defaultCompressionMethods = new ArrayList<CompressionMethod>();

    static List<CompressionMethod> getSupportedCompressionMethods() {
        return Collections.unmodifiableList(supportedCompressionMethods);
    }

    static List<CompressionMethod> getDefaultCompressionMethods() {
        return Collections.unmodifiableList(defaultCompressionMethods);
    }

    static void checkCompressionMethodSupported(String method) {
        if (method == null)
            throw new IllegalArgumentException("Compression method name cannot be null.");

        for (CompressionMethod element : getSupportedCompressionMethods())
            if (method.equalsIgnoreCase(element.toString()))
                return;

        throw new IllegalArgumentException("Unsupported compression method: " + method + ".");
    }

    private KeyManager[] keyManagers;

    private TrustManager[] trustManagers;

    private SecureRandom secureRandom;

    /**
     * Client factories receive the client context and server factories the server one, so the two
     * session caches stay separate.
     */
    private SSLSessionContext clientSessionContext = new SSLSessionContext();

    private SSLSessionContext serverSessionContext = new SSLSessionContext();

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        return null;
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String arg0, int arg1) {

        return null;
    }

    @Override
    protected javax.net.ssl.SSLSessionContext engineGetClientSessionContext() {
        return clientSessionContext;
    }

    @Override
    protected javax.net.ssl.SSLSessionContext engineGetServerSessionContext() {
        return serverSessionContext;
    }

    @Override
    protected javax.net.ssl.SSLSocketFactory engineGetSocketFactory() {

        // Each call builds a new factory with the managers resolved now; managers from a later
        // init affect only factories made after it.
        SSLSocketFactory result = new SSLSocketFactory(getKeyManagers(), getTrustManagers(), this.clientSessionContext);

        return result;
    }

    @Override
    protected javax.net.ssl.SSLServerSocketFactory engineGetServerSocketFactory() {

        SSLServerSocketFactory result = new SSLServerSocketFactory(getKeyManagers(), getTrustManagers(), this.serverSessionContext);
        return result;
    }

    @Override
    protected synchronized void engineInit(KeyManager[] kms, TrustManager[] tms, SecureRandom sr) throws KeyManagementException {
        initKeyManager(kms);
        initTrustManager(tms);
        // Stored as given, even when null, and returned by getSecureRandom.
        this.secureRandom = sr;
    }

    private void initKeyManager(KeyManager[] kms) throws KeyManagementException {
        // The array is cloned, so later changes to the caller's array do not alter this context;
        // null is stored and replaced by defaults when a factory is made.
        if (kms != null)
            this.keyManagers = kms.clone();
        else
            this.keyManagers = null;
    }

    private void initTrustManager(TrustManager[] tms) throws KeyManagementException {
        if (tms != null)
            this.trustManagers = tms.clone();
        else
            this.trustManagers = null;
    }

    private KeyManager[] getKeyManagers() {
        // An empty array counts as no managers, just like null.
        if ((this.keyManagers == null) || (this.keyManagers.length == 0))
            return getDefaultKeyManagers();
        else
            return this.keyManagers;
    }

    private KeyManager[] getDefaultKeyManagers() {
        return new KeyManager[] { DummyX509KeyManager.INSTANCE };
    }

    private TrustManager[] getTrustManagers() {
        if ((this.trustManagers == null) || (this.trustManagers.length == 0))
            return getDefaultTrustManagers();
        else
            return this.trustManagers;
    }

    private TrustManager[] getDefaultTrustManagers() {
        try {
            // Initialising with a null KeyStore makes the factory use the platform default trust
            // store; any failure here falls back to the rejecting manager below.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            return new TrustManager[] { DummyX509TrustManager.INSTANCE };
        }
    }

    synchronized SecureRandom getSecureRandom() {
        return this.secureRandom;
    }

    /**
     * Fallback trust manager: every client and server chain is rejected with a
     * CertificateException, and no issuers are accepted.
     */
    static final class DummyX509TrustManager implements X509TrustManager {

        static final X509TrustManager INSTANCE = new DummyX509TrustManager();

        private DummyX509TrustManager() {

        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("No X509TrustManager implementation avaiable");
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            throw new CertificateException("No X509TrustManager implementation available");
        }

        public X509Certificate[] getAcceptedIssuers() {

            return new X509Certificate[0];
        }

    }

    /**
     * Fallback key manager returning null from every method, so it offers no aliases, chains or
     * private keys.
     */
    static final class DummyX509KeyManager implements X509KeyManager {

        static final X509KeyManager INSTANCE = new DummyX509KeyManager();

        private DummyX509KeyManager() {

        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {

            return null;
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {

            return null;
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {

            return null;
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {

            return null;
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return null;
        }

        public PrivateKey getPrivateKey(String alias) {
            return null;
        }
    }

    static {

        // The order added here is also the order of the default lists.
        supportedProtocols.add(ProtocolVersion.TLS_1);
        supportedProtocols.add(ProtocolVersion.TLS_1_1);
        supportedProtocols.add(ProtocolVersion.TLS_1_2);

        defaultProtocols.addAll(supportedProtocols);

        supportedCipherSuites.add(CipherSuite.TLS_BDH_BDS_WITH_GOST28147_CFB_BHF);
        supportedCipherSuites.add(CipherSuite.TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT);
        supportedCipherSuites.add(CipherSuite.TLS_NULL_WITH_NULL_NULL);

        defaultCipherSuites.addAll(supportedCipherSuites);
        // The null suite, which has no encryption or authentication, stays supported but is left
        // out of the defaults.
        defaultCipherSuites.remove(CipherSuite.TLS_NULL_WITH_NULL_NULL);

        supportedCompressionMethods.add(CompressionMethod.NULL);

        defaultCompressionMethods.addAll(supportedCompressionMethods);
    }
}
