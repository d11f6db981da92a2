/*
 * Creates client sockets of the package's own SSLSocket type. Each createSocket overload passes
 * its host, address, port, local binding or layered-socket arguments to the matching SSLSocket
 * constructor. It then calls setup to give the new socket the key managers, trust managers and
 * session context supplied at construction. Every socket from one factory receives the same
 * references, so all of them share one SSLSessionContext. Cipher suite lists are read from static
 * SSLContext methods.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {

  private KeyManager[] keyManagers;
  private TrustManager[] trustManagers;
  /**
   * This is the same context instance the caller passed in; sockets from this factory share
   * whatever sessions it caches.
   */
  private SSLSessionContext sessions;

  /**
   * Constructs socket factory.
   * 
   * @param keyManagers key material.
   * @param trustManagers trusted certificates.
   * @param sessions sessions.
   */
  public SSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers,
      SSLSessionContext sessions) {
    this.keyManagers = keyManagers;
    this.trustManagers = trustManagers;
    this.sessions = sessions;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return Util.list2StringArray(SSLContext.getDefaultCipherSuites());
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return Util.list2StringArray(SSLContext.getSupportedCipherSuites());
  }

  @Override
  public Socket createSocket() throws IOException, UnknownHostException {
    // The socket is unconnected, but it is still configured, so a later connect runs with these
    // managers.
    SSLSocket result = new SSLSocket();
    setup(result);
    return result;
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    SSLSocket result = new SSLSocket(host, port);
    setup(result);
    return result;
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException {
    // Layers TLS over an already open socket; autoClose decides whether closing the result also
    // closes the underlying socket.
    SSLSocket result = new SSLSocket(socket, host, port, autoClose);
    setup(result);
    return result;
  }

  @Override
  public Socket createSocket(InetAddress address, int port) throws IOException {
    SSLSocket result = new SSLSocket(address, port);
    setup(result);
    return result;
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
      throws IOException, UnknownHostException {
    SSLSocket result = new SSLSocket(host, port, localAddress, localPort);
    setup(result);
    return result;
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException {
    SSLSocket result = new SSLSocket(address, port, localAddress, localPort);
    setup(result);
    return result;
  }

  /**
   * Runs after construction in every overload, so a constructor that connects does so before the
   * managers are set on the socket.
   */
  private void setup(SSLSocket socket) {
    socket.setKeyManagers(keyManagers);
    socket.setTrustManagers(trustManagers);
    socket.setSessionContext(sessions);
  }

}
