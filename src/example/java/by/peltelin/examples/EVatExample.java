package by.peltelin.examples;

import by.peltelin.crypto.pkcs11.provider.universal.AvUniversalProvider;
import by.peltelin.edoc.client.AvEDoc;
import by.peltelin.edoc.client.AvEStatus;
import by.peltelin.edoc.client.AvETicket;
import by.peltelin.edoc.client.EVatService;
import by.peltelin.edoc.client.PersonalKeyManager;
import by.peltelin.edoc.client.PortalStandIn;
import by.peltelin.net.tls.AvTLSProvider;
import by.peltelin.net.tls.BignTlsPki;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.util.Comparator;

import org.apache.cxf.BusFactory;

/**
 * Logs in to the e-VAT service with a personal key (KeyStore AvPersonal over the stand-in system certificate stores
 * and an AvToken key container, written to a temporary folder), builds and signs an invoice, sends it to the portal
 * stand-in on 127.0.0.1, and prints the ticket and the invoice's status.
 */
public class EVatExample {

    private static final String PIN = "12345678";

    public static void main(String[] args) throws Exception {
        Security.addProvider(new AvUniversalProvider());
        Security.addProvider(new AvTLSProvider()); // EVatService asks for an AvTLS socket factory even over http

        // the machine's part: the system certificate stores, the AvToken device and the portal (stand-ins)
        BignTlsPki pki = new BignTlsPki("e-VAT Example CA");
        Path folder = Files.createTempDirectory("evat-example");
        pki.writeStores(folder, pki.issue("Seller"), PIN);
        BignTlsPki.Identity server = pki.issue("Автоматизированный сервис портала АИС УСФ");
        KeyStore root = KeyStore.getInstance("AvRoot");
        root.load(null);
        PKIXBuilderParameters params = new PKIXBuilderParameters(root, null);
        params.addCertStore(CertStore.getInstance("AvCA", null));
        PortalStandIn portal = new PortalStandIn(server.key, server.chain, params);
        String url = portal.start(null);
        try {
            EVatService service = new EVatService(url, new PersonalKeyManager(KeyStore.getInstance("AvPersonal")));
            service.login(PIN);
            System.out.println("logged in as " + service.getMyCertProperty(EVatService.OID_COMMON_NAME));
            service.connect();

            String number = "190000001-2024-0000000001";
            AvEDoc invoice = service.createEDoc();
            invoice.getDocument().load(("<issuance><general><number>" + number + "</number>"
                    + "<dateIssuance>2024-05-06</dateIssuance></general><total>100.00</total></issuance>")
                    .getBytes(StandardCharsets.UTF_8));
            invoice.sign();
            AvETicket ticket = service.sendEDoc(invoice);
            System.out.println("ticket: accepted " + ticket.accepted() + ", \"" + ticket.getMessage() + "\"");
            AvEStatus status = service.getStatus(number);
            System.out.println("status (server signature valid: " + status.verify() + "): " + status.getStatus()
                    + " since " + status.getSince() + ", \"" + status.getMessage() + "\"");
            service.disconnect();
            service.logout();
        } finally {
            portal.stop();
            BusFactory.getDefaultBus().shutdown(true);
            Files.walk(folder).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
