package by.peltelin.edoc.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.peltelin.crypto.avtkncsp.InvalidContainerPasswordException;
import by.peltelin.crypto.avtkncsp.TokenLibrary;
import by.peltelin.crypto.cert.verify.CertVerify;
import by.peltelin.net.tls.BignTlsPki;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.PKIXBuilderParameters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.apache.cxf.BusFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The e-VAT client through the project's own providers: bign keys on the software token, certificates signed with
 * BelTWithBign, AvRoot/AvCA/AvPersonal over the stand-in store folders, the portal stand-in on 127.0.0.1 over http
 * and over AvTLS https.
 */
class EVatServiceTest {

    private static final String PIN = "12345678";
    private static final byte[] XSD = ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='issuance'>"
            + "<xs:complexType><xs:sequence><xs:element name='general'><xs:complexType><xs:sequence>"
            + "<xs:element name='number' type='xs:string'/><xs:element name='dateIssuance' type='xs:date'/>"
            + "</xs:sequence></xs:complexType></xs:element><xs:element name='total' type='xs:decimal'/></xs:sequence>"
            + "</xs:complexType></xs:element></xs:schema>").getBytes(StandardCharsets.UTF_8);
    private static final long DAY = 86400000L;

    @TempDir
    static Path folder;
    private static BignTlsPki pki;
    private static BignTlsPki noCrl;
    private static BignTlsPki.Identity server;
    private static BignTlsPki.Identity revoked;
    private static PKIXBuilderParameters params;
    private static PortalStandIn portal;
    private static String url;
    private static int numbers;

    @BeforeAll
    static void setUp() throws Exception {
        pki = new BignTlsPki("e-VAT Test CA");
        server = pki.issue(AvEDoc.SERVER_DN_CN);
        revoked = pki.issue("Revoked");
        pki.writeStores(folder, pki.issue("Seller"), PIN, revoked.chain[0]);
        noCrl = new BignTlsPki("CA without CRL");
        Files.write(folder.resolve("stores/ROOT/no-crl"), noCrl.getCaCertificate().getEncoded());
        params = CertStoreBuilderParams.getBuilderParams();
        portal = new PortalStandIn(server.key, server.chain, params);
        url = portal.start(null);
    }

    @AfterAll
    static void tearDown() throws Exception {
        portal.stop();
        BusFactory.getDefaultBus().shutdown(true);
        System.clearProperty("by.peltelin.universal.stores");
        System.clearProperty(TokenLibrary.DEVICES);
    }

    private static byte[] invoice(String number, String total) {
        return ("<issuance><general><number>" + number + "</number><dateIssuance>2024-05-06</dateIssuance></general>"
                + "<total>" + total + "</total></issuance>").getBytes(StandardCharsets.UTF_8);
    }

    private static String nextNumber() {
        return "190000001-2024-" + System.nanoTime() + "-" + (++numbers);
    }

    /** A service client logged in with the personal key of KeyStore AvPersonal and connected. */
    private static EVatService connected(String serviceUrl) throws Exception {
        EVatService service = new EVatService(serviceUrl, new PersonalKeyManager(KeyStore.getInstance("AvPersonal")));
        service.login(PIN);
        service.connect();
        return service;
    }

    private static AvEDoc signed(EVatService service, String number) throws Exception {
        AvEDoc eDoc = service.createEDoc();
        eDoc.getDocument().load(invoice(number, "100.00"));
        eDoc.sign();
        return eDoc;
    }

    /** The factory's server sockets, counting the sockets they accept and the handshakes those complete. */
    private static SSLServerSocketFactory counting(final SSLServerSocketFactory factory, final AtomicInteger accepted,
            final AtomicInteger completed) {
        return new SSLServerSocketFactory() {
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
                final ServerSocket front = factory.createServerSocket(port, backlog, address);
                return new ServerSocket() {
                    public Socket accept() throws IOException {
                        SSLSocket socket = (SSLSocket) front.accept();
                        accepted.incrementAndGet();
                        socket.addHandshakeCompletedListener(event -> completed.incrementAndGet());
                        return socket;
                    }

                    public int getLocalPort() {
                        return front.getLocalPort();
                    }

                    public boolean isClosed() {
                        return front.isClosed();
                    }

                    public void close() throws IOException {
                        front.close();
                    }
                };
            }

            public ServerSocket createServerSocket(int port, int backlog) throws IOException {
                return createServerSocket(port, backlog, null);
            }

            public ServerSocket createServerSocket(int port) throws IOException {
                return createServerSocket(port, 50, null);
            }

            public String[] getDefaultCipherSuites() {
                return factory.getDefaultCipherSuites();
            }

            public String[] getSupportedCipherSuites() {
                return factory.getSupportedCipherSuites();
            }
        };
    }

    @Test
    void anInvoiceIsSignedSentListedFetchedAndCountersigned() throws Exception {
        EVatService service = connected(url);
        String number = nextNumber();
        Date from = new Date(System.currentTimeMillis() - 1000);
        AvEDoc eDoc = service.createEDoc();
        eDoc.getDocument().load(invoice(number, "100.00"));
        assertTrue(eDoc.getDocument().validateXML(XSD));
        eDoc.sign();
        AvETicket ticket = service.sendEDoc(eDoc);
        assertTrue(ticket.accepted(), () -> ticket.getLastError().getMessage());
        assertEquals("Документ принят.", ticket.getMessage());

        AvEStatus status = service.getStatus(number);
        assertTrue(status.verify());
        assertEquals("COMPLETED", status.getStatus());
        AvEList list = service.getList(from);
        assertTrue(list.verify());
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            listed.add(list.getItemAttribute(i, "document/number"));
        }
        assertTrue(listed.contains(number), listed::toString);
        assertNotNull(list.getToDate());

        AvEDoc fetched = service.getEDoc(number);
        assertArrayEquals(eDoc.getEncoded(), fetched.getEncoded());
        assertTrue(fetched.verify());
        assertEquals("Seller", fetched.getSignProperty(0, EVatService.OID_COMMON_NAME));
        assertNotNull(fetched.getSignProperty(0, AvEDoc.PROP_SIGN_DATE));
        assertEquals("CN=Seller", fetched.getSignProperty(0, AvEDoc.PROP_SUBJECT_DN));
        fetched.sign();
        assertEquals(2, fetched.getSignCount());
        assertTrue(service.sendEDoc(fetched).accepted());
        assertEquals("COMPLETED_SIGNED", service.getStatus(number).getStatus());
        assertEquals("Seller", service.getMyCertProperty(EVatService.OID_COMMON_NAME));
    }

    @Test
    void aChangedDocumentABadSignerOrAnUnsignedTicketIsRefused() throws Exception {
        EVatService service = connected(url);
        AvEDoc invalid = service.createEDoc();
        invalid.getDocument().load(invoice(nextNumber(), "many"));
        assertFalse(invalid.getDocument().validateXML(XSD));

        String first = new String(signed(service, nextNumber()).getEncoded(), StandardCharsets.UTF_8);
        String second = new String(signed(service, nextNumber()).getEncoded(), StandardCharsets.UTF_8);
        String secondContent = second.replaceFirst("(?s).*<document [^>]*>([^<]*)</document>.*", "$1");
        AvEDoc tampered = new AvEDoc(null, null, params); // the first envelope holding the second's document
        tampered.load(first.replaceFirst("(<document [^>]*>)[^<]*", "$1" + secondContent).getBytes(StandardCharsets.UTF_8));
        assertFalse(tampered.verify());
        assertEquals("Неверная подпись.", tampered.getLastError().getMessage());
        AvETicket refusal = service.sendEDoc(tampered);
        assertFalse(refusal.accepted());
        assertEquals("Документ не принят. Неверная подпись.", refusal.getLastError().getMessage());

        AvEDoc byRevoked = new AvEDoc(revoked.key, revoked.chain, params);
        byRevoked.getDocument().load(invoice(nextNumber(), "1.00"));
        byRevoked.sign();
        AvEDoc received = new AvEDoc(null, null, params);
        received.load(byRevoked.getEncoded());
        assertFalse(received.verify());
        assertTrue(received.getLastError().getMessage().endsWith("Сертификат отозван."));

        AvETicket notServers = new AvETicket(params);
        notServers.setOidValue("1");
        notServers.load(first.getBytes(StandardCharsets.UTF_8));
        assertFalse(notServers.accepted());
        assertTrue(notServers.getLastError().getMessage().endsWith("Подпись сервера не найдена."));
    }

    @Test
    void eachFaultOfTheSignerCertificateGivesItsCode() throws Exception {
        long now = System.currentTimeMillis();
        CertVerify verify = new CertVerify(params, true);
        Date date = new Date();
        assertEquals(0, verify.verify(server.chain[0], date).getResultCode());
        assertEquals(2, verify.verify(pki.issue("Not yet", now + DAY, now + 2 * DAY).chain[0], date).getResultCode());
        assertEquals(3, verify.verify(pki.issue("Expired", now - 2 * DAY, now - DAY).chain[0], date).getResultCode());
        assertEquals(4, verify.verify(revoked.chain[0], date).getResultCode());
        assertEquals(5, verify.verify(new BignTlsPki("e-VAT Test CA").issue("Unchained").chain[0], date)
                .getResultCode());
        assertEquals(8, verify.verify(noCrl.issue("No CRL").chain[0], date).getResultCode());
        assertEquals(0, new CertVerify(params, false).verify(revoked.chain[0], date).getResultCode());
    }

    @Test
    void aWrongPinIsRefused() throws Exception {
        EVatService service = new EVatService(url, new PersonalKeyManager(KeyStore.getInstance("AvPersonal")));
        AvLoginException refused = assertThrows(AvLoginException.class, () -> service.login("87654321"));
        assertInstanceOf(InvalidContainerPasswordException.class, refused.getCause().getCause());
        service.login(PIN);
    }

    @Test
    void theExchangeRunsOverAvTls() throws Exception {
        PortalStandIn tlsPortal = new PortalStandIn(server.key, server.chain, params);
        AtomicInteger accepted = new AtomicInteger();
        AtomicInteger completed = new AtomicInteger();
        String httpsUrl = tlsPortal.start(counting(pki.context(server).getServerSocketFactory(), accepted, completed));
        try {
            assertTrue(httpsUrl.startsWith("https://127.0.0.1:"), httpsUrl);
            EVatService service = connected(httpsUrl);
            String number = nextNumber();
            assertTrue(service.sendEDoc(signed(service, number)).accepted());
            assertEquals("COMPLETED", service.getStatus(number).getStatus());
            assertTrue(completed.get() >= 1);
            assertEquals(completed.get(), accepted.get(), "sockets the front accepted, each to complete an AvTLS handshake");
        } finally {
            tlsPortal.stop();
        }
    }
}
