/*
 * Runs an AvTLS exchange of one line over the loopback interface. A server thread accepts a single
 * connection, reads a line and writes it back with a prefix, while the main thread connects,
 * sends, and prints the reply with the negotiated protocol, cipher suite and server name. The
 * server context carries an identity issued by the same BignTlsPki whose CA the client context
 * trusts. Both providers must be registered before the contexts are made.
 */
package by.peltelin.examples;

import by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider;
import by.peltelin.net.tls.AvTLSProvider;
import by.peltelin.net.tls.BignTlsPki;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * An AvTLS server socket and a client socket on 127.0.0.1 exchange a line. The server's bign key and certificate
 * and the CA that the client trusts are made at run time on the software token ({@link BignTlsPki}).
 */
public class AvTLSExample {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new AvUniversalProvider());
        Security.addProvider(new AvTLSProvider());

        BignTlsPki pki = new BignTlsPki();
        // SSLContext.getInstance("AvTLS").init(key managers, trust managers, null)
        SSLContext serverContext = pki.context(pki.issue("127.0.0.1"));
        SSLContext clientContext = pki.context(null);

        // Port 0 lets the system pick a free port, which is read back with getLocalPort; the
        // backlog is 1 because only one client connects.
        try (ServerSocket listener = serverContext.getServerSocketFactory().createServerSocket(0, 1,
                InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    String line = readLine(socket);
                    socket.getOutputStream().write(("server got: " + line + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            server.start();

            try (SSLSocket socket = (SSLSocket) clientContext.getSocketFactory().createSocket("127.0.0.1",
                    listener.getLocalPort())) {
                // The line ends in a newline because the server's readLine returns only at a line
                // end or at end of stream.
                socket.getOutputStream().write("Hello over AvTLS\n".getBytes(StandardCharsets.UTF_8));
                System.out.println("client got: " + readLine(socket));
                System.out.println(socket.getSession().getProtocol() + ", " + socket.getSession().getCipherSuite()
                        + ", server " + socket.getSession().getPeerPrincipal().getName());
            }
            // Waits for the server thread to finish before the try block closes the listener.
            server.join();
        }
    }

    private static String readLine(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }
}
