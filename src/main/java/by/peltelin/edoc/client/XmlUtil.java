package by.peltelin.edoc.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** Преобразования XML документов, поиск значений по пути и формат дат обмена с сервисом.
 */
final class XmlUtil {

	/** Формат даты и времени в документах сервиса. */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	/** Формат даты без времени. */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private XmlUtil() {
	}

	/** Читает XML документ из массива байт (с учётом пространств имён, без DOCTYPE).
	 */
	static Document byteArray2Xml(byte[] data) throws AvDocException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace-aware parsing keeps prefixes in node names, so path segments must be
			// written with the prefix as it appears in the document.
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Any input that declares a DOCTYPE is rejected with SAXException, which reaches the
			// caller as AvDocException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		} catch (ParserConfigurationException e) {
			throw new AvDocException("Не удалось создать объект XML данных.", e);
		} catch (SAXException e) {
			throw new AvDocException("При разборе XML документа произошла ошибка.", e);
		}
	}

	/** Записывает XML документ в массив байт в кодировке UTF-8.
	 */
	static byte[] xml2ByteArray(Document document) throws AvDocException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Only the encoding is set, so the output has no indentation and keeps the
			// transformer's default XML declaration.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		} catch (TransformerException e) {
			throw new AvDocException("При записи XML документа произошла ошибка.", e);
		}
	}

	/** Возвращает значение по пути относительно узла: "a/b/c" - текст элемента, "a/b@x" - атрибут x элемента "a/b",
	 * имя без '/' и '@', совпадающее с атрибутом узла, - значение этого атрибута. Для документа первый элемент пути -
	 * корневой элемент, ведущий '/' не учитывается.
	 * @return значение или null, если узел или атрибут не найден.
	 */
	static String getXmlNodeValue(Node node, String path) {
		if (node == null || path == null) {
			return null;
		}
		// Only one leading slash is stripped; empty segments from "//" are skipped in the loop
		// below, so "a//b" reads as "a/b".
		String elementPath = path.startsWith("/") ? path.substring(1) : path;
		String attrName = null;
		// Everything after the first '@' is the attribute name: "a/b@x" gives elementPath "a/b"
		// and attrName "x", and "@x" reads x from the node itself.
		int at = elementPath.indexOf('@');
		if (at >= 0) {
			attrName = elementPath.substring(at + 1);
			elementPath = elementPath.substring(0, at);
		} else if (elementPath.indexOf('/') < 0 && node instanceof Element && ((Element) node).hasAttribute(elementPath)) {
			return ((Element) node).getAttribute(elementPath);
		}
		Node current = node;
		for (String name : elementPath.split("/")) {
			if (!name.isEmpty()) {
				// Takes the first matching child only; later siblings with the same name are never
				// reached.
				current = getChildElement(current, name);
				if (current == null) {
					return null;
				}
			}
		}
		if (attrName == null) {
			// An empty path, or one made only of slashes, walks nowhere and yields null rather
			// than the node's own text.
			return current == node ? null : current.getTextContent();
		}
		if (!(current instanceof Element) || !((Element) current).hasAttribute(attrName)) {
			return null;
		}
		return ((Element) current).getAttribute(attrName);
	}

	private static Node getChildElement(Node parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Compares the qualified name, so "a" does not match an element written as "p:a".
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return child;
			}
		}
		return null;
	}

	/** Разбирает дату в формате "yyyy-MM-dd'T'HH:mm:ss" или "yyyy-MM-dd".
	 */
	static Date string2Date(String value) throws ParseException {
		// A 'T' anywhere in the value selects the date-time format; a null value throws
		// NullPointerException here.
		String format = value.indexOf('T') < 0 ? DATE_FORMAT : DATE_TIME_FORMAT;
		// A new formatter per call, as SimpleDateFormat is not thread-safe; it parses in the JVM
		// default time zone.
		return new SimpleDateFormat(format).parse(value);
	}

	/** Записывает дату в формате "yyyy-MM-dd'T'HH:mm:ss".
	 */
	static String date2String(Date date) {
		// No zone suffix is written, so the text is local time in the JVM default zone.
		return new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
	}
}
