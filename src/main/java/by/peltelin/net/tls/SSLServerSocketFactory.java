/*
 * Builds server sockets of the package's own SSLServerSocket type. Each createServerSocket
 * overload passes its port, backlog and bind address to the matching constructor, then calls setup
 * to give the socket the key managers, trust managers and session context supplied at
 * construction. Every socket from one factory gets the same references, so all of them share one
 * SSLSessionContext. Cipher suite lists are read from static SSLContext methods, not from the
 * stored managers.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

class SSLServerSocketFactory extends javax.net.ssl.SSLServerSocketFactory {

  private KeyManager[] keyManagers;
  private TrustManager[] trustManagers;
  /**
   * The same reference is handed to every socket this factory creates, so they all share one
   * session cache.
   */
  private SSLSessionContext sessions;

  /**
   * Constructs socket factory.
   * 
   * @param keyManagers key material.
   * @param trustManagers trusted certificates.
   * @param sessions sessions.
   */
  SSLServerSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers,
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
  public ServerSocket createServerSocket() throws IOException {
    // The socket is unbound here; setup runs before it is returned, so this method never hands out
    // a socket without managers.
    SSLServerSocket result = new SSLServerSocket();
    setup(result);
    return result;
  }

  @Override
  public ServerSocket createServerSocket(int port) throws IOException {
    SSLServerSocket result = new SSLServerSocket(port);
    setup(result);
    return result;
  }

  @Override
  public ServerSocket createServerSocket(int port, int backlog) throws IOException {
    SSLServerSocket result = new SSLServerSocket(port, backlog);
    setup(result);
    return result;
  }

  @Override
  public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress)
      throws IOException {
    SSLServerSocket result = new SSLServerSocket(port, backlog, bindAddress);
    setup(result);
    return result;
  }

  /**
   * Passes the stored references unchanged, so a null array or context given to the constructor
   * reaches the socket as null.
   */
  private void setup(SSLServerSocket serverSocket) {
    serverSocket.setKeyManagers(keyManagers);
    serverSocket.setTrustManagers(trustManagers);
    serverSocket.setSessionContext(sessions);
  }

}
