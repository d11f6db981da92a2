package by.peltelin.edoc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class XmlUtilTest {

	@Test
	void aBareNameIsTheNodesAttributeAndWhatIsNotFoundIsNull() throws Exception {
		Document doc = XmlUtil.byteArray2Xml(("<list><item kind='in'><document><number>7</number></document></item></list>")
				.getBytes(StandardCharsets.UTF_8));
		Node item = doc.getDocumentElement().getFirstChild();
		assertEquals("in", XmlUtil.getXmlNodeValue(item, "kind"));
		assertNull(XmlUtil.getXmlNodeValue(doc, "list/item/missing"));
		assertNull(XmlUtil.getXmlNodeValue(doc, "list@missing"));
		assertNull(XmlUtil.getXmlNodeValue(doc, "item/document/number"));
	}

	@Test
	void aDateAloneIsMidnight() throws Exception {
		assertEquals("2024-05-06T00:00:00", XmlUtil.date2String(XmlUtil.string2Date("2024-05-06")));
	}

	@Test
	void documentTypeDeclarationsAreRefused() {
		assertThrows(AvDocException.class, () -> XmlUtil.byteArray2Xml(
				"<!DOCTYPE a [<!ENTITY x SYSTEM 'file:///etc/passwd'>]><a>&x;</a>".getBytes(StandardCharsets.UTF_8)));
	}
}
