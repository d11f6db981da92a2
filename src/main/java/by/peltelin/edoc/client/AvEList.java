/*
 * Wraps a signed list document. load first runs the superclass load, then reads the list's to_date
 * attribute and keeps the child nodes of the root 'list' XML element. getCount walks those nodes
 * and checks their shape, and getItemAttribute reads one attribute of an item chosen by index.
 * verify depends on the server signature. Before load, or when to_date is missing, the node list
 * is null, so getCount returns 0 and getItemAttribute returns null.
 */
package by.peltelin.edoc.client;

import java.io.IOException;
import java.security.cert.PKIXBuilderParameters;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AvEList extends AvEDoc {

	private Date toDate;
	private NodeList listNodes;

	AvEList(PKIXBuilderParameters builderParams) {
		super(null, null, builderParams);
	}

	@Override
	public void load(byte[] docData) throws IOException, AvDocException, ParseException {
		// The superclass load has to run first, because getDocument and getEncoded read what it
		// loaded.
		super.load(docData);
		AvDoc doc = getDocument();
		String dateStr = doc.getXmlNodeValue("list@to_date");
		// The XML is parsed into list nodes only when to_date is present. Without it, listNodes
		// stays null and toDate is not set.
		if (dateStr != null) {
			toDate = XmlUtil.string2Date(dateStr);
			Document docxml = XmlUtil.byteArray2Xml(doc.getEncoded());
			NodeList childnodes = docxml.getChildNodes();
			// The document's first child must be an element named 'list', with case ignored.
			// Anything else throws rather than leaving an empty list.
			if (childnodes.getLength() < 1 || !childnodes.item(0).getNodeName().equalsIgnoreCase("list")) {
				throw new AvDocException("Не удалось найти XML элемент 'list'.");
			}
			listNodes = childnodes.item(0).getChildNodes();
		}
	}

	public Date getToDate() {
		return toDate;
	}

	/**
	 * @return возвращает количество элементов 'item' в элементе 'list'. Если количество элементов не определено, возвращает нуль.
	 */
	public int getCount() throws AvDocException, IOException {
		int result = 0;
		if (listNodes == null) {
			return 0;
		}
		for (int i = 0; i < listNodes.getLength(); i++) {
			Node item = listNodes.item(i);
			if (!item.getNodeName().equalsIgnoreCase("item")) {
				throw new AvDocException("Не найден XML элемент 'item'.");
			}
			// Only the first child is checked at each level (item, then document, then number).
			// Other children are not examined.
			Node document = item.getChildNodes().item(0);
			if (!document.getNodeName().equalsIgnoreCase("document")) {
				throw new AvDocException("Не найден XML элемент 'document'.");
			}
			Node number = document.getChildNodes().item(0);
			if (!number.getNodeName().equalsIgnoreCase("number")) {
				throw new AvDocException("Не найден XML элемент 'number'.");
			}
			// Each node must pass all three checks, so three well-formed items give 3. One
			// malformed item throws instead of being skipped.
			result++;
		}
		return result;
	}

	/**
	 * @return возвращает значение XML атрибута 'attr' элемента 'item', расположенного по индексу 'index'.
	 */
	public String getItemAttribute(int index, String attr) {
		if (listNodes == null) {
			return null;
		}
		// NodeList.item returns null for an index outside 0..length-1, and that null is passed on
		// unchanged.
		Node item = listNodes.item(index);
		return XmlUtil.getXmlNodeValue(item, attr);
	}

	/**
	 * Проверяет подпись сервера в списке.
	 * @see by.peltelin.edoc.client.AvEDoc#verify()
	 */
	public boolean verify() throws AvDocException {
		boolean result = false;
		int  signCount = getSignCount();
		if (signCount == 0) {
			throw new AvDocException("Документ не содержит ни одной подписи.");
		}
		// Only the first signature that isServerSign accepts decides the result; later signatures
		// are never looked at. If none qualifies, the last error is set and false is returned.
		for (int i = 0; i < signCount; i++) {
			try {
				if (!isServerSign(i)) {
					continue;
				}
				result = verifySign(i);
				return result;
			} catch (IOException e) {
				throw new AvDocException("При получении атрибутов подписи возникла ошибка.", e);
			}
		}
		setLastError(new AvError("Подпись сервера не найдена."));
		return result;
	}


}
