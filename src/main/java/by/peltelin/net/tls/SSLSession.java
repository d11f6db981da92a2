/*
 * Holds the negotiated state of one TLS session (protocol version, cipher suite, compression,
 * session ID, master secret and certificates) and exposes it through the standard
 * javax.net.ssl.SSLSession view. The handshake code fills it through package-private setters, and
 * sockets attach and detach through notifyClientStarted and notifyClientFinished. Expiry runs on a
 * shared daemon scheduler: restartTimer schedules a SessionWatcherJob that invalidates the session
 * when the delay elapses. Invalidation removes the session from its context, and the master secret
 * is destroyed at once only when no socket is attached; otherwise the last detaching socket
 * destroys it.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.provider.Destroyable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

class SSLSession implements javax.net.ssl.SSLSession {

  /**
   * One daemon thread serves expiry timers for every session. It is declared before NULL, so it
   * already exists when NULL is built during class initialisation.
   */
  private static ScheduledExecutorService executor = Executors
      .newSingleThreadScheduledExecutor(new DaemonThreadFactory());

  /**
   * Placeholder session with a null host and port -1. The static block gives it a null cipher
   * suite, an empty ID and the invalid state.
   */
  static final SSLSession NULL = new SSLSession(null, -1);

  private String peerHost;
  private int peerPort;

  private long creationTime;
  private boolean valid;
  private long lastAccessedTime;
  private long lastRestartTime;

  private ID id;
  private ProtocolVersion protocolVersion;
  private CipherSuite cipherSuite;
  private CompressionMethod compressionMethod;
  private PreMasterSecret preMasterSecret;
  private SecretKey masterSecret;
  private Certificate[] peerCertificates;
  private Certificate[] localCertificates;
  private SSLSessionContext sessionContext;
  private ScheduledFuture<?> future;
  /**
   * Attached sockets are held as weak keys, so a socket that is no longer strongly reachable drops
   * out of the count. Access is guarded by synchronizing on this map.
   */
  private Map<SSLSocket, Boolean> sockets = new WeakHashMap<SSLSocket, Boolean>();

  static {
    NULL.setProtocolVersion(ProtocolVersion.NONE);
    NULL.setCipherSuite(CipherSuite.TLS_NULL_WITH_NULL_NULL);
    NULL.setCompressionMethod(CompressionMethod.NULL);
    NULL.setId(new ID(new byte[] {}));
    // Invalidating here is harmless: NULL has no timer, context, attached sockets or master
    // secret, so invalidation only clears the valid flag.
    NULL.invalidate();
  }

  /**
   * Constructs session instance.
   * 
   * @param peerHost peer host name.
   * @param peerPort peer port.
   */
  SSLSession(String peerHost, int peerPort) {
    this.creationTime = System.currentTimeMillis();
    this.lastAccessedTime = creationTime;
    this.valid = true;
    this.peerHost = peerHost;
    this.peerPort = peerPort;
  }

  @Override
  public long getCreationTime() {
    return creationTime;
  }

  /**
   * Each setter only stores its argument; nothing checks the values, and setting them in sequence
   * is done by the handshake code.
   */
  void setId(ID id) {
    this.id = id;
  }

  @Override
  public byte[] getId() {
    if (id != null) {
      return id.getId();
    }
    return null;
  }

  ID getIdInt() {
    return id;
  }

  void setMasterSecret(SecretKey masterSecret) {
    this.masterSecret = masterSecret;
  }

  SecretKey getMasterSecret() {
    return masterSecret;
  }

  void setPreMasterSecret(PreMasterSecret preMasterSecret) {
    this.preMasterSecret = preMasterSecret;
  }

  PreMasterSecret getPreMasterSecret() {
    return preMasterSecret;
  }

  void setPeerCertificates(Certificate[] peerCertificates) {
    this.peerCertificates = peerCertificates;
  }

  @Override
  public javax.security.cert.X509Certificate[] getPeerCertificateChain()
      throws SSLPeerUnverifiedException {
    // The peer counts as verified exactly when the certificate array has been set, whatever its
    // length.
    if (isPeerUnverified()) {
      throw new SSLPeerUnverifiedException("Peer's identity has not been verified.");
    }
    List<javax.security.cert.X509Certificate> peerCertChain =
        new ArrayList<javax.security.cert.X509Certificate>();
    // Each certificate is converted to the legacy javax.security.cert form. Either conversion
    // failure stops the loop and is rethrown wrapped in AvTLSProviderException.
    for (Certificate peerCertificate : peerCertificates) {
      try {
        peerCertChain.add(Util.convert(peerCertificate));
      } catch (CertificateEncodingException e) {
        throw new AvTLSProviderException(e);
      } catch (CertificateException e) {
        throw new AvTLSProviderException(e);
      }
    }
    return peerCertChain.toArray(new javax.security.cert.X509Certificate[0]);
  }

  private boolean isPeerUnverified() {
    return peerCertificates == null;
  }

  @Override
  public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
    if (isPeerUnverified()) throw new SSLPeerUnverifiedException(
        "Peer's identity has not been verified.");
    return peerCertificates;
  }

  @Override
  public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
    if (isPeerUnverified()) {
      throw new SSLPeerUnverifiedException("Peer's identity has not been verified.");
    } else if (peerCertificates[0] instanceof java.security.cert.X509Certificate) {
      // The principal is the X.500 subject of the first certificate in the chain; a non-X.509
      // certificate yields null.
      return ((java.security.cert.X509Certificate) peerCertificates[0]).getSubjectX500Principal();
    } else if (peerCertificates[0] instanceof java.security.cert.X509Certificate) {
      return ((java.security.cert.X509Certificate) peerCertificates[0]).getSubjectX500Principal();
    }
    return null;
  }

  void setCipherSuite(CipherSuite cipherSuite) {
    this.cipherSuite = cipherSuite;
  }

  @Override
  public String getCipherSuite() {
    return cipherSuite.toString();
  }

  CipherSuite getCipherSuiteInt() {
    return cipherSuite;
  }

  void setCompressionMethod(CompressionMethod compressionMethod) {
    this.compressionMethod = compressionMethod;
  }

  CompressionMethod getCompressionMethod() {
    return compressionMethod;
  }

  void setProtocolVersion(ProtocolVersion protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  @Override
  public String getProtocol() {
    return protocolVersion.toString();
  }

  ProtocolVersion getProtocolVersion() {
    return protocolVersion;
  }

  void setLocalCertificates(Certificate[] localCertificates) {
    this.localCertificates = localCertificates;
  }

  @Override
  public Certificate[] getLocalCertificates() {
    return localCertificates;
  }

  @Override
  public Principal getLocalPrincipal() {
    // Returns null when no local certificates were sent, for example on a client that did not
    // authenticate.
    if (localCertificates == null || localCertificates.length == 0) return null;
    if (localCertificates[0] instanceof java.security.cert.X509Certificate) {
      return ((java.security.cert.X509Certificate) localCertificates[0]).getSubjectX500Principal();
    }
    return null;
  }

  @Override
  public String getPeerHost() {
    return peerHost;
  }

  @Override
  public int getPeerPort() {
    return peerPort;
  }

  void setSessionContext(javax.net.ssl.SSLSessionContext sessionContext)
      throws SSLHandshakeException {
    // Only this package's SSLSessionContext is accepted, because invalidation later calls its
    // removeSession. A null argument also fails the instanceof test and is rejected.
    if (!(sessionContext instanceof SSLSessionContext)) {
      throw new SSLHandshakeException("Unsupported SSLSessionContext instance.");
    }
    this.sessionContext = (SSLSessionContext) sessionContext;
  }

  @Override
  public javax.net.ssl.SSLSessionContext getSessionContext() {
    return sessionContext;
  }

  void touch() {
    this.lastAccessedTime = System.currentTimeMillis();
  }

  @Override
  public long getLastAccessedTime() {
    return lastAccessedTime;
  }

  @Override
  public int getPacketBufferSize() {
    // Both buffer sizes are fixed at 16384 bytes (2^14), the largest plaintext fragment a TLS
    // record may carry.
    return 16384;
  }

  @Override
  public int getApplicationBufferSize() {
    return 16384;
  }

  @Override
  public Object getValue(String name) {
    return null;
  }

  @Override
  public String[] getValueNames() {
    return null;
  }

  @Override
  public void putValue(String name, Object value) {}

  @Override
  public void removeValue(String name) {}

  @Override
  public synchronized boolean isValid() {
    return valid;
  }

  @Override
  public synchronized void invalidate() {
    if (Util.isDebug()) {
      Util.log("Session invalidate, ID: " + Util.toHexString(getId(), ' ') + ".");
    }
    // The pending expiry job is cancelled first so it cannot run invalidation a second time.
    stopTimer();
    invalidateInternal();
    if (Util.isDebug()) {
      Util.log("Session invalidated.");
    }
  }

  private void invalidateInternal() {
    this.valid = false;
    if (sessionContext != null) {
      sessionContext.removeSession(this);
      sessionContext = null;
    }
    // Destruction is deferred while sockets still use the session. notifyClientFinished performs
    // it once the session is invalid and the count drops to zero.
    synchronized (sockets) {
      int count = sockets.size();
      if (count == 0) {
        destroyMasterSecret();
      } else {
        if (Util.isDebug()) {
          Util
            .log("Session master secret destroy pending. Clients still using this session: "
              + count);
        }
      }
    }
  }

  void destroyMasterSecret() {
    // Only keys implementing the package's Destroyable are wiped and cleared. Any other key stays
    // referenced.
    if (masterSecret instanceof Destroyable) {
      if (Util.isDebug()) {
        Util.log("Session master secret destroy.");
      }
      ((Destroyable) masterSecret).destroy();
      masterSecret = null;
      if (Util.isDebug()) {
        Util.log("Session master secret destroyed.");
      }
    }
  }

  synchronized void startTimer(long delay) {
    if (Util.isDebug()) {
      Util.log("Schedule session expiration event after: " + delay + " ms.");
    }
    future = executor.schedule(new SessionWatcherJob(this), delay, TimeUnit.MILLISECONDS);
  }

  synchronized void stopTimer() {
    if (future != null) {
      // Passing false lets a job that is already running finish rather than interrupting it.
      future.cancel(false);
    }
  }

  /**
   * On the first start, or when no timer exists yet, the full delay is used. A later restart with
   * initial false only schedules what is left of the delay measured from the previous restart, so
   * restarting never extends a session's lifetime.
   */
  void restartTimer(long delay, boolean initial) {
    if (future != null) {
      if (!initial) {
        delay = calcRemainingDelay(delay);
      }
    }
    // The restart time is recorded after the remaining delay is computed, so the next calculation
    // measures from this restart.
    lastRestartTime = System.currentTimeMillis();
    stopTimer();
    startTimer(delay);
  }

  void setDelay(long delay) {}

  /**
   * Example: with a delay of 60000 ms and 15000 ms since the last restart, the result is 45000 ms.
   * If 70000 ms have passed, the negative difference is clamped to 0 and the job runs immediately.
   */
  private long calcRemainingDelay(long delay) {
    long timePassed = System.currentTimeMillis() - lastRestartTime;
    long result = delay - timePassed;
    if (result < 0) result = 0;
    return result;
  }

  void notifyClientStarted(SSLSocket socket) {
    synchronized (sockets) {
      // put returns the previous value, so null means the socket was not yet attached. A repeated
      // attach is only logged and leaves the count unchanged.
      boolean add = sockets.put(socket, Boolean.TRUE) == null;
      long count = sockets.size();
      if (add) {
        if (Util.isDebug()) {
          Util.log("Client started using session, ID: " + Util.toHexString(getId(), ' ')
            + ". New client count: " + count);
        }
      } else {
        if (Util.isDebug()) {
          Util.logTrace("WARNING: Client wanted to attach to session twice, ID: "
            + Util.toHexString(getId(), ' ') + ". Client count: " + count);
        }
      }
    }
  }

  void notifyClientFinished(SSLSocket socket) {
    synchronized (sockets) {
      // remove returns null when the socket was never attached or has already detached. Only a
      // real detach can trigger destruction of the master secret.
      Boolean remove = sockets.remove(socket);
      long count = sockets.size();
      if (remove != null && remove) {
        if (Util.isDebug()) {
          Util.log("Client finished using session, ID: " + Util.toHexString(getId(), ' ')
            + ". New client count: " + count + ". Session valid: " + valid);
        }
        if (!valid && count == 0) {
          destroyMasterSecret();
        }
      } else {
        if (Util.isDebug()) {
          Util.logTrace("WARNING: Client wanted to detach from session twice, ID: "
            + Util.toHexString(getId(), ' ') + ". Client count: " + count);
        }
      }
    }
  }

  /**
   * Session identifier compared by content. The stored bytes are copied on construction and on
   * getId, so callers cannot change the identity used by equals and hashCode.
   */
  static class ID implements Constructed {
    private byte[] id;

    /**
     * Same result as Arrays.hashCode: for bytes {1, 2} it goes 1 to 32 (31*1+1) and then 994
     * (31*32+2). A null array gives 0.
     */
    private static int hashCode(byte[] array) {
      final int prime = 31;
      if (array == null) return 0;
      int result = 1;
      for (byte element : array)
        result = prime * result + element;
      return result;
    }

    ID() {
      this(null);
    }

    ID(byte[] id) {
      if (id == null) {
        // A null argument becomes an empty ID, the value that isEmpty reports as true.
        this.id = new byte[] {};
      } else {
        this.id = id.clone();
      }
    }

    @Override
    public void write(OutputStream out) throws IOException {
      // Wire form is a single length byte followed by the ID bytes. Only the low eight bits of the
      // length are written.
      out.write(id.length);
      out.write(id);
    }

    public static ID read(InputStream is) throws IOException {
      // The length byte is masked to 0..255, and the stream is checked for that many bytes before
      // the array is allocated.
      int idLength = is.read() & 0xff;
      Util.checkAvailable(idLength, is);
      byte[] id = new byte[idLength];
      is.read(id);
      return new ID(id);
    }

    public boolean isEmpty() {
      return id == null || id.length == 0;
    }

    public byte[] getId() {
      return id.clone();
    }

    public String toString() {
      return Util.toHexString(id, ' ');
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // For bytes {1, 2} the inner hash is 994, so the result is 31*1+994 = 1025.
      result = prime * result + hashCode(id);
      return result;
    }

    
    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (!(obj instanceof ID)) return false;
      ID other = (ID) obj;
      if (!Arrays.equals(id, other.id)) return false;
      return true;
    }

  }

  static class DaemonThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "AvTLSJava session watcher");
      // Daemon threads keep a pending expiry timer from stopping the JVM from exiting.
      thread.setDaemon(true);
      return thread;
    }

  }

  private static final class SessionWatcherJob implements Runnable {

    private SSLSession session;

    /**
     * Construct a session watcher given a particular session to watch
     * 
     * @param sslSession session to watch.
     */
    public SessionWatcherJob(SSLSession sslSession) {
      this.session = sslSession;
    }

    /**
     * Called when the session time-out has been reached in order to invalidate the session and
     * remove it from its containing context.
     * 
     */
    public void run() {
      if (Util.isDebug()) {
        Util.log("Session timeout action performed.");
      }
      // Calls invalidateInternal rather than invalidate, so the job does not try to cancel its own
      // future while it is running.
      session.invalidateInternal();
      if (Util.isDebug()) {
        Util.log("Expired session ID: " + Util.toHexString(session.getId(), ' ') + ".");
      }
      if (Util.isDebug()) {
        Util.log("Session invalidated and removed from context.");
      }
    }

  }

}
