package by.peltelin.edoc.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** XML документ, проверяемый на соответствие схеме XSD. 
 */
public class AvDoc {

	static final Logger logger = Logger.getLogger(AvDoc.class);
	
	boolean isValid = true;
	private Document document;
	private byte[] documentEnc;

	AvDoc() {
	}

	/** Загружает XML документ. Происходит чтение из переданного массива байт и преобразование их в XML документ в объекте Document.
	 * @param documentEnc массив байт, содержащий XML документ.
	 * @throws AvDocException
	 * @throws IOException
	 */
	public void load(byte[] documentEnc) throws AvDocException, IOException {
		this.document = null;
		this.documentEnc = documentEnc;
		if (documentEnc == null) {
			throw new InvalidParameterException("Input stream must not be null.");
		}
		this.document = XmlUtil.byteArray2Xml(documentEnc);
	}

	/** Возвращает содержимое документа.
	 * @return массив байт, содержащий все содержимое документа.
	 */
	public byte[] getEncoded() throws AvDocException {
		byte [] result = null;
		if (documentEnc != null) {
			return documentEnc;
		}
		documentEnc = XmlUtil.xml2ByteArray(document);
		return documentEnc;
	}

	/**
	 * Возвращает содержимое XML ноды с именем указанным как аргумент.
	 * @param nodePath название ноды.
	 * @return строковое значение из ноды.
	 */
	public String getXmlNodeValue(String nodePath) {
		return XmlUtil.getXmlNodeValue(document, nodePath);
	}
	
	/** Проверяет XML документ на соответствие XSD схеме.
	 * @param xsdSchema массив байт, содержащий схему.
	 * @return возвращает "истина", если XML документ соответствует XSD схеме, иначе возвращает "ложь".
	 * @throws IOException
	 * @throws AvDocException
	 */
	public boolean validateXML(byte[] xsdSchema) throws IOException, AvDocException {
		SchemaFactory schemafactory=SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema=null;
		try {
			schema=schemafactory.newSchema(new StreamSource(new ByteArrayInputStream(xsdSchema)));
		} catch (SAXException e) {
			throw new AvDocException("Ошибка при загрузке XSD схемы.", e);
		}
		Validator validator=schema.newValidator();
		//attach error handler
		validator.setErrorHandler(new ErrorHandler() {

			public void warning(SAXParseException exception) throws SAXException {
				StringBuilder sb  = new StringBuilder("config validaiton warning");
				handleException(exception, sb); 
			}
			public void fatalError(SAXParseException exception) throws SAXException {
				StringBuilder sb  = new StringBuilder("config validaiton fatal error");
				handleException(exception, sb);
				isValid  = false;
			}
			public void error(SAXParseException exception) throws SAXException {
				StringBuilder sb  = new StringBuilder("config validaiton error");
				handleException(exception, sb);
				isValid  = false;
			}
			private void handleException(SAXParseException e, StringBuilder sb) {
				if(e.getLineNumber()!=-1&&e.getColumnNumber()!=-1) {
					sb.append(" (line:" + e.getLineNumber() + ";col:" + e.getColumnNumber() + ")");
				}
				sb.append(": ");
				sb.append(e.getMessage());
				if (logger.isDebugEnabled()) {
					logger.info("XSD validation error: " + sb.toString());
				}
			}
        });
		// forbid loading external DTDs and entities from the document
		try {
			validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		} catch (SAXException e) {
			// property not supported by this validator implementation
		}
		//validate document
		isValid = true;
		try {
			validator.validate(new StreamSource(new ByteArrayInputStream(getEncoded())));
		} catch (SAXException e) {
			throw new AvDocException("При проверке документа на соответствие XSD схеме произошла ошибка.", e);
		}
		return isValid;
    }
}
