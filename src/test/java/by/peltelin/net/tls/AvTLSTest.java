package by.peltelin.net.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * AvTLS server and client sockets on 127.0.0.1, with bign keys on the software token.
 */
@Timeout(120)
class AvTLSTest {

    private static final String DHT = "TLS_DHT_BIGN_WITH_BELT_CTR_MAC_HBELT";

    private static final String LEGACY = "TLS_BDH_BDS_WITH_GOST28147_CFB_BHF";

    private static final ExecutorService SERVER = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "AvTLS test server");
        thread.setDaemon(true);
        return thread;
    });

    private static BignTlsPki pki;
    private static SSLContext serverContext;
    private static BignTlsPki.Identity clientIdentity;

    interface Job<T> {
        T run(SSLSocket socket) throws Exception;
    }

    @BeforeAll
    static void pki() throws Exception {
        pki = new BignTlsPki();
        serverContext = pki.context(pki.issue("127.0.0.1"));
        clientIdentity = pki.issue("AvTLS client");
    }

    @AfterAll
    static void stop() {
        SERVER.shutdownNow();
    }

    private static SSLServerSocket listen() throws IOException {
        SSLServerSocket server = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(60000);
        return server;
    }

    /** Accepts one connection and runs {@code job} on it in the server thread. */
    private static <T> Future<T> serve(SSLServerSocket server, Job<T> job) {
        return SERVER.submit(() -> {
            try (SSLSocket socket = (SSLSocket) server.accept()) {
                socket.setSoTimeout(60000);
                return job.run(socket);
            }
        });
    }

    private static SSLSocket connect(SSLContext context, SSLServerSocket server) throws IOException {
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
        socket.setSoTimeout(60000);
        return socket;
    }

    private static String readLine(SSLSocket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    private static void writeLine(SSLSocket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One connection: the client sends a line, the server answers it.
     *
     * @return the client's and the server's session
     */
    private static SSLSession[] exchange(SSLContext clientContext, SSLServerSocket server) throws Exception {
        Future<SSLSession> served = serve(server, socket -> {
            writeLine(socket, "re: " + readLine(socket));
            return socket.getSession();
        });
        try (SSLSocket client = connect(clientContext, server)) {
            writeLine(client, "a line for the server");
            assertEquals("re: a line for the server", readLine(client));
            return new SSLSession[] {client.getSession(), served.get()};
        }
    }

    /** Both sides insist on the RFC 5746 signalling here: the SCSV and the server's renegotiation_info. */
    @Test
    void fullHandshakeExchangesDataBothWays() throws Exception {
        System.setProperty("by.peltelin.net.tls.allowLegacyHelloMessages", "false");
        try (SSLServerSocket server = listen()) {
            SSLSession session = exchange(pki.context(null), server)[0];
            assertEquals(DHT, session.getCipherSuite());
            assertEquals("TLSv1.2", session.getProtocol());
            assertEquals("CN=127.0.0.1", session.getPeerPrincipal().getName());
        } finally {
            System.clearProperty("by.peltelin.net.tls.allowLegacyHelloMessages");
        }
    }

    @Test
    void secondConnectionResumesTheSession() throws Exception {
        SSLContext clientContext = pki.context(null);
        try (SSLServerSocket server = listen()) {
            SSLSession[] first = exchange(clientContext, server);
            SSLSession[] second = exchange(clientContext, server);
            assertArrayEquals(first[0].getId(), second[0].getId());
            assertArrayEquals(first[1].getId(), second[1].getId());
            assertFalse(Arrays.equals(first[0].getId(), exchange(pki.context(null), server)[0].getId()));
        }
    }

    @Test
    void serverAuthenticatesTheClientWhenAskedTo() throws Exception {
        try (SSLServerSocket server = listen()) {
            server.setNeedClientAuth(true);
            SSLSession session = exchange(pki.context(clientIdentity), server)[1];
            assertEquals("CN=AvTLS client", session.getPeerPrincipal().getName());

            Future<Object> refused = serve(server, socket -> {
                socket.startHandshake();
                return null;
            });
            try (SSLSocket client = connect(pki.context(null), server)) {
                AlertException e = assertThrows(AlertException.class, client::startHandshake);
                assertEquals("handshake_failure: remotely generated; fatal", e.getMessage());
            }
            assertEquals("handshake_failure: locally generated; fatal", cause(refused).getMessage());

            server.setWantClientAuth(true);
            SSLSession anonymous = exchange(pki.context(null), server)[1];
            assertThrows(SSLPeerUnverifiedException.class, anonymous::getPeerCertificates);
        }
    }

    private static Throwable cause(Future<?> future) {
        return assertThrows(ExecutionException.class, future::get).getCause();
    }

    @Test
    void httpsUrlConnectionGetsThroughTheSocketFactory() throws Exception {
        byte[] body = "invoices".getBytes(StandardCharsets.UTF_8);
        try (SSLServerSocket server = listen()) {
            Future<String> request = serve(server, socket -> {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.US_ASCII));
                String requestLine = in.readLine();
                while (!in.readLine().isEmpty()) {
                    // headers
                }
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                socket.getOutputStream().write(body);
                return requestLine;
            });
            HttpsURLConnection connection = (HttpsURLConnection) new URL(
                    "https://127.0.0.1:" + server.getLocalPort() + "/list").openConnection();
            connection.setSSLSocketFactory(pki.context(null).getSocketFactory());
            assertArrayEquals(body, connection.getInputStream().readAllBytes());
            assertEquals(DHT, connection.getCipherSuite());
            assertEquals("GET /list HTTP/1.1", request.get());
        }
    }

    /**
     * The legacy suite runs up to its Finished message, which this implementation does not know: hello, the server's
     * signed BDH parameters, the master secret and the key material on the token, then a refusal.
     */
    @Test
    void legacySuiteStopsAtItsFinishedMessage() throws Exception {
        String[][] serverProtocols = {{"TLSv1", "TLSv1.1", "TLSv1.2"}, {"TLSv1.1", "TLSv1.2"}};
        String[] negotiated = {"TLSv1", "TLSv1.1"};
        try (SSLServerSocket server = listen()) {
            for (int i = 0; i < negotiated.length; i++) {
                server.setEnabledProtocols(serverProtocols[i]);
                Future<Object> served = serve(server, socket -> {
                    socket.startHandshake();
                    return null;
                });
                try (SSLSocket client = connect(pki.context(null), server)) {
                    client.setEnabledCipherSuites(new String[] {LEGACY});
                    SSLHandshakeException e = assertThrows(SSLHandshakeException.class, client::startHandshake);
                    assertEquals("The Finished message of " + LEGACY + " (" + negotiated[i] + ") is not supported.",
                            e.getMessage());
                }
                assertInstanceOf(SSLHandshakeException.class, cause(served));
            }
        }
    }

    @Test
    void jsseClientIsRefusedWithAnAlert() throws Exception {
        SSLContext jsse = SSLContext.getInstance("TLS", "SunJSSE");
        jsse.init(null, null, null);
        try (SSLServerSocket server = listen()) {
            Future<Object> served = serve(server, socket -> {
                socket.startHandshake();
                return null;
            });
            try (SSLSocket client = connect(jsse, server)) {
                assertThrows(SSLHandshakeException.class, client::startHandshake);
            }
            AlertException e = assertInstanceOf(AlertException.class, cause(served));
            assertEquals("illegal_parameter: remotely generated; fatal", e.getMessage());
        }
    }

    @Test
    void tamperedRecordEndsInBadRecordMac() throws Exception {
        try (SSLServerSocket server = listen()) {
            Future<Object> served = serve(server, socket -> socket.getInputStream().read());
            TamperingSocket raw = new TamperingSocket();
            raw.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            try (SSLSocket client = (SSLSocket) pki.context(null).getSocketFactory().createSocket(raw, "127.0.0.1",
                    server.getLocalPort(), true)) {
                client.startHandshake();
                raw.armed = true;
                writeLine(client, "changed on the way");
                AlertException e = assertInstanceOf(AlertException.class, cause(served));
                assertEquals("bad_record_mac: locally generated; fatal", e.getMessage());
            }
        }
    }

    /** Flips the last byte (of the MAC) of the next record it sends once armed. */
    private static final class TamperingSocket extends Socket {
        volatile boolean armed;

        @Override
        public OutputStream getOutputStream() throws IOException {
            return new FilterOutputStream(super.getOutputStream()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (armed) {
                        armed = false;
                        b = b.clone();
                        b[off + len - 1] ^= 1;
                    }
                    out.write(b, off, len);
                }
            };
        }
    }
}
