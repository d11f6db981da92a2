/*
 * Reads a store XML file with SAX and fills the given store: each FIELD inside METADATA and each
 * ROW inside ROWDATA is built from its attributes and handed to the store when its end tag
 * arrives. Parsing runs inside either constructor, so the store is filled by the time the object
 * exists. A mode value tracks the open section and rejects elements found outside it. Element
 * names match case-insensitively.
 */
package by.peltelin.certstore.avstore;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AvStoreSaxParser extends DefaultHandler {

	/**
	 * METADATA and ROWDATA may open only from mdUnknown, so neither section can nest inside the
	 * other.
	 */
	private enum Mode
	{
		mdUnknown,
		mdFields,
		mdRows
	}

	private AvStoreXml avStore;
	private File file;
	//temp objects
	private Field fieldTmp;
	private Row rowTmp;

	private Mode mode;

    public AvStoreSaxParser(AvStoreXml avStore, String fileName) throws ParserConfigurationException, SAXException, IOException {
	this.avStore = avStore;
	file = new File(fileName);
        parseDocument();
    }
	public AvStoreSaxParser(AvStoreFilteredXml avStore, File file) throws ParserConfigurationException, SAXException, IOException {
		this.avStore = avStore;
		this.file = file;
        parseDocument();
	}

    private void parseDocument() throws ParserConfigurationException, SAXException, IOException {
	// Reset so each parse starts outside any section.
	mode = Mode.mdUnknown;

	SAXParserFactory factory = SAXParserFactory.newInstance();
	// do not resolve external entities or DTDs
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	SAXParser parser = factory.newSAXParser();
	// The parser calls back startElement and endElement on this handler; parse errors propagate
	// out of the constructor.
	parser.parse(file, this);
    }

    @Override
    public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
    	if (elementName.equalsIgnoreCase("METADATA")) {
        	if(mode != Mode.mdUnknown)
        		throw new SAXException("Unexpected METADATA");
        	
    		mode = Mode.mdFields;
        } else if (elementName.equalsIgnoreCase("FIELD")) {
        	if(mode != Mode.mdFields)
        		throw new SAXException("Unexpected FIELD");
        	
        	fieldTmp = new Field();
        	fieldTmp.setAttrname(attributes.getValue("attrname"));
        	fieldTmp.setFieldtype(attributes.getValue("fieldtype"));
        	// Attribute names are looked up with exact case, and an absent attribute yields null.
        	fieldTmp.setSubtype(attributes.getValue("SUBTYPE"));
        	fieldTmp.setWidth(attributes.getValue("WIDTH"));
        } else if(elementName.equalsIgnoreCase("ROWDATA")) {
        	if(mode != Mode.mdUnknown)
        		throw new SAXException("Unexpected ROWDATA");
        	
        	mode = Mode.mdRows;
        } else if(elementName.equalsIgnoreCase("ROW")) {
        	if(mode != Mode.mdRows)
        		throw new SAXException("Unexpected ROW");

        	rowTmp = new Row();
        	
			// Every ROW attribute is copied, keyed by its qualified name.
			for(int i = 0; i < attributes.getLength(); ++i)
				rowTmp.getAttributes().put(attributes.getQName(i), attributes.getValue(i));
        }
    }

    @Override
    public void endElement(String uri, String localName, String element) throws SAXException {
        if (element.equalsIgnoreCase("METADATA")) {
    		// Returning to mdUnknown lets ROWDATA open next, and the store checks the collected
    		// fields before any following row arrives.
    		mode = Mode.mdUnknown;
    		avStore.verifyFields();
        } else if(element.equalsIgnoreCase("ROWDATA")) {
    		mode = Mode.mdUnknown;
        } else if(element.equalsIgnoreCase("field")) {
        	avStore.addField(fieldTmp);
        } else if (element.equalsIgnoreCase("ROW")) {
        	avStore.addRow(rowTmp);
        }
    }

	public AvStoreXml getAvStore()
	{
		return avStore;
	}
}
