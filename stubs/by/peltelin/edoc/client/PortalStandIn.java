// Stands in for the e-VAT tax portal's SOAP service InvoicesService (InvoicesIntf), on 127.0.0.1.
package by.peltelin.edoc.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jws.WebService;
import javax.net.ssl.SSLServerSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;

import org.apache.cxf.jaxws.EndpointImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Portal stand-in: verifies the documents it is sent with the client's own classes, keeps them by invoice number and
 * answers with documents signed by the server key it is given (its certificate's CN must be AvEDoc.SERVER_DN_CN).
 */
@WebService(serviceName = "InvoicesService", portName = "InvoicesPort", targetNamespace = "http://ws.peltelin.by/",
		endpointInterface = "by.peltelin.edoc.client.InvoicesIntf")
public class PortalStandIn implements InvoicesIntf {

	private static final String PATH = "/InvoicesService";

	private final PrivateKey key;
	private final X509Certificate[] chain;
	private final PKIXBuilderParameters params;
	/** Stored documents by invoice number: the document as uploaded, its status, the time it was set, its message. */
	private final Map<String, Object[]> documents = new LinkedHashMap<String, Object[]>();
	private Endpoint endpoint;
	private ServerSocket tlsSocket;

	public PortalStandIn(PrivateKey key, X509Certificate[] chain, PKIXBuilderParameters params) {
		this.key = key;
		this.chain = chain;
		this.params = params;
	}

	/** Publishes the service on a free loopback port; with a TLS server socket factory, behind a TLS front on another.
	 * @return the service URL to pass to EVatService.
	 */
	public String start(SSLServerSocketFactory tls) throws IOException {
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final int httpPort = probe.getLocalPort();
		probe.close();
		String url = "http://127.0.0.1:" + httpPort + PATH;
		EndpointImpl impl = (EndpointImpl) Endpoint.create(this);
		if (tls != null) {
			tlsSocket = tls.createServerSocket(0, 50, InetAddress.getLoopbackAddress());
			impl.setPublishedEndpointUrl("https://127.0.0.1:" + tlsSocket.getLocalPort() + PATH);
			daemon(new Runnable() {
				public void run() {
					while (!tlsSocket.isClosed()) {
						try {
							Socket in = tlsSocket.accept();
							Socket out = new Socket(InetAddress.getLoopbackAddress(), httpPort);
							pipe(in, out);
							pipe(out, in);
						} catch (IOException e) {
							// closed by stop(), or one connection failed
						}
					}
				}
			});
		}
		impl.publish(url);
		endpoint = impl;
		return tls == null ? url : impl.getPublishedEndpointUrl();
	}

	/** Stops the service; the caller shuts the CXF bus down when it is done with it. */
	public void stop() throws IOException {
		endpoint.stop();
		if (tlsSocket != null) {
			tlsSocket.close();
		}
	}

	private static void pipe(final Socket from, final Socket to) {
		daemon(new Runnable() {
			public void run() {
				try {
					from.getInputStream().transferTo(to.getOutputStream());
				} catch (IOException e) {
					// the other side closed
				}
				try {
					from.close();
					to.close();
				} catch (IOException e) {
					// already closed
				}
			}
		});
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task, "portal-stand-in-tls");
		thread.setDaemon(true);
		thread.start();
	}

	public byte[] put(byte[] doc) {
		return receive(doc, "COMPLETED", "Выставлен.");
	}

	public byte[] putFinal(byte[] doc) {
		return receive(doc, "COMPLETED_SIGNED", "Выставлен. Подписан получателем.");
	}

	/** Verifies every signature but the server's, keeps the document if all hold and answers with a signed ticket. */
	private synchronized byte[] receive(byte[] doc, String status, String message) {
		try {
			AvEDoc eDoc = new AvEDoc(null, null, params);
			eDoc.load(doc);
			String number = eDoc.getDocument().getXmlNodeValue("issuance/general/number");
			String error = number == null ? "Документ не содержит элемент 'issuance/general/number'." : null;
			for (int i = 0; error == null && i < eDoc.getSignCount(); i++) {
				if (!eDoc.isServerSign(i) && !eDoc.verifySign(i)) {
					error = eDoc.getLastError().getMessage();
				}
			}
			if (error == null) {
				documents.remove(number);
				documents.put(number, new Object[] { doc, status, new Date(), message });
			}
			Document ticket = newDocument("ticket");
			Element id = append(append(ticket.getDocumentElement(), "reference"), "objectIdentifier");
			id.setAttribute("path", "issuance/general/number");
			append(id, "value").setTextContent(number);
			Element receipt = append(ticket.getDocumentElement(), "receipt");
			receipt.setAttribute("accepted", String.valueOf(error == null));
			append(receipt, "message").setTextContent(error == null ? "Документ принят." : error);
			return sign(ticket);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public synchronized byte[] status(byte[] selectors) {
		Object[] stored = find(selectors);
		try {
			Document status = newDocument("status_info");
			Element state = append(status.getDocumentElement(), "document_state");
			append(state, "status").setTextContent((String) stored[1]);
			append(state, "message").setTextContent((String) stored[3]);
			append(state, "since").setTextContent(XmlUtil.date2String((Date) stored[2]));
			return sign(status);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Lists the invoice numbers whose state was set since the selector's date. */
	public synchronized byte[] list(byte[] selectors) {
		try {
			Date from = XmlUtil.string2Date(selector(selectors, "issuance:billed:from_date"));
			Document list = newDocument("list");
			list.getDocumentElement().setAttribute("to_date", XmlUtil.date2String(new Date()));
			for (Map.Entry<String, Object[]> entry : documents.entrySet()) {
				if (!((Date) entry.getValue()[2]).before(from)) {
					append(append(append(list.getDocumentElement(), "item"), "document"), "number")
							.setTextContent(entry.getKey());
				}
			}
			return sign(list);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public synchronized byte[] get(byte[] selectors) {
		return (byte[]) find(selectors)[0];
	}

	public byte[] post(byte[] doc) {
		throw new UnsupportedOperationException("post");
	}

	public byte[] patch(byte[] doc) {
		throw new UnsupportedOperationException("patch");
	}

	private Object[] find(byte[] selectors) {
		String number = selector(selectors, "issuance:number");
		Object[] stored = documents.get(number);
		if (stored == null) {
			throw new IllegalArgumentException("Документ '" + number + "' не найден.");
		}
		return stored;
	}

	private static String selector(byte[] selectors, String type) {
		try {
			Document doc = XmlUtil.byteArray2Xml(selectors);
			if (!type.equals(XmlUtil.getXmlNodeValue(doc, "selectors/selector@type"))) {
				throw new IllegalArgumentException("Ожидается селектор '" + type + "'.");
			}
			return XmlUtil.getXmlNodeValue(doc, "selectors/selector");
		} catch (AvDocException | IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private byte[] sign(Document doc) throws Exception {
		AvEDoc reply = new AvEDoc(key, chain, params);
		reply.getDocument().load(XmlUtil.xml2ByteArray(doc));
		reply.sign();
		return reply.getEncoded();
	}

	private static Document newDocument(String root) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement(root));
		return doc;
	}

	private static Element append(Node parent, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}
}
