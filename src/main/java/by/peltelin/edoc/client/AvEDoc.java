/*
 * Reads and writes an "e-document" XML envelope that holds one base64-encoded, optionally zipped
 * payload and a list of detached PKCS#7 signatures over it. load parses an existing envelope; for
 * each signature element, loadPKCS7 finds the payload by its id, decodes it, optionally
 * canonicalizes it into document, and collects the PKCS7. sign makes a new detached signature over
 * document's encoding with the stored key and first chain certificate, appends it, and rebuilds
 * eDoc as a fresh envelope that carries every collected signature. verify and verifySign check a
 * signature against document and its certificate against builderParams, leaving the reason for a
 * failure in lastError.
 */
package by.peltelin.edoc.client;

import by.peltelin.crypto.cert.verify.CertVerify;
import by.peltelin.crypto.cert.verify.CertVerifyResult;
import by.peltelin.crypto.pkcs.pkcs7.PKCS7;
import by.peltelin.crypto.pkcs.pkcs7.PKCS7Builder;
import by.peltelin.crypto.pkcs.pkcs7.SignerInfo;
import by.peltelin.crypto.pkcs.pkcs7.SignerInfoBuilder;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attribute;
import by.peltelin.crypto.pkcs.pkcs9.PKCS9Attributes;
import by.peltelin.crypto.utils.BuilderException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sun.security.util.DerValue;
import sun.security.util.KnownOIDs;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AVA;
import sun.security.x509.X500Name;

/**
 * Keeps mutable state that its methods share: load fills eDoc, document and pkcs7List; sign
 * appends to pkcs7List and replaces eDoc; the verification paths write lastError. A caller should
 * read getLastError right after the call it concerns.
 */
public class AvEDoc {
	static final Logger logger = Logger.getLogger(AvEDoc.class);

	/**
	 * Common name that isServerSign compares with the signer certificate's CN; String.equals makes
	 * the match exact and case-sensitive.
	 */
	protected static final String SERVER_DN_CN = "Автоматизированный сервис портала АИС УСФ";
	/**
	 * Dotted OID of the X.500 commonName attribute, used as the attr key for getSignProperty.
	 */
	protected static final String OID_CN = "2.5.4.3";

	/**
	 * getSignProperty key, matched ignoring case, that returns the signing-time attribute
	 * formatted by XmlUtil.date2String.
	 */
	public static final String PROP_SIGN_DATE = "SIGNDATE";

	/**
	 * getSignProperty key, matched ignoring case, that returns the whole subject DN string of the
	 * signer certificate.
	 */
	public static final String PROP_SUBJECT_DN = "SUBJECT_DN";

	/**
	 * OID under which getSignProperty looks up the signing time among the signer's authenticated
	 * attributes.
	 */
	private static final ObjectIdentifier OID_SIGNING_TIME = ObjectIdentifier.of(KnownOIDs.SigningTime);

	/** Размер буфера */
	private static final int BUFFER_SIZE = 4096;

	/** Ключ подписываемого документа */
	private PrivateKey key;
	/** Цепочка сертификатов подписываемого документа */
	private X509Certificate[] chain;
	/** Параметры PKIX для проверки сертификатов */
	private PKIXBuilderParameters builderParams;

	/** Электронный документ */
	private AvDoc eDoc;
	/** Содержимое электронного документа */
	private AvDoc document;
	/** Список всех подписей */
	private List<PKCS7> pkcs7List;
	/** Идентификатор документа */
	private String refId;

	/**
	 * Written by the verification paths when a check fails and never reset in this class, so after
	 * a later success it can still hold an earlier message.
	 */
	private AvError lastError;

	/**
	 * key and chain are used only by sign, and builderParams only by certificate checks; refId
	 * stays null until load or sign sets it.
	 */
	AvEDoc(PrivateKey key, X509Certificate[] chain, PKIXBuilderParameters builderParams) {
		this.key = key;
		this.chain = chain;
		this.builderParams = builderParams;
		this.pkcs7List = new LinkedList<PKCS7>();
		this.document = new AvDoc();
		this.eDoc = new AvDoc();
		this.refId = null;
	}

	public AvDoc getDocument() {
		return document;
	}

	/**
	 * eDoc keeps the raw input so getEncoded returns the bytes as loaded. Only the first
	 * 'signatures' child is used. A 'signatures' element with no 'signature' children raises no
	 * error and leaves pkcs7List empty.
	 */
	public void load(byte[] docData) throws IOException, AvDocException, ParseException {
		eDoc.load(docData);

		Document doc = XmlUtil.byteArray2Xml(docData);
		// item(0) is the first child of the Document node, so it must be the root element itself;
		// a leading comment or processing instruction makes the name check fail.
		Node edoc = doc.getChildNodes().item(0);
		if (!edoc.getNodeName().equalsIgnoreCase("e-document")) {
			throw new AvDocException("Не удалось найти XML элемент 'e-document'.");
		}

		Node signatures = null;
		NodeList edocChildren = edoc.getChildNodes();
		for (int i = 0; i < edocChildren.getLength(); i++) {
			Node node = edocChildren.item(i);
			if (node.getNodeName().equalsIgnoreCase("signatures")) {
				signatures = node;
				break;
			}
		}

		if (signatures == null) {
			throw new AvDocException("Не удалось найти XML элемент 'signatures'.");
		}

		Node signature = null;
		NodeList signaturesNodes = signatures.getChildNodes();
		for (int i = 0; i < signaturesNodes.getLength(); i++) {
			Node node = signaturesNodes.item(i);
			if (node.getNodeName().equalsIgnoreCase("signature")) {
				signature = node;
				// Each call reloads document and resets refId, so after load both reflect the last
				// signature processed; any failure aborts the whole load.
				loadPKCS7(doc, signature);
			}
		}
	}

	/**
	 * Before load or sign this is the encoding of the empty AvDoc the constructor created.
	 */
	public byte[] getEncoded() throws AvDocException {
		if (eDoc != null)
			return eDoc.getEncoded();

		return null;
	}

	/**
	 * Resolves one signature: reference URI, then payload element, decoding, the PKCS7 value, and
	 * optional canonicalization. The PKCS7 is added only if every step succeeds.
	 */
	private void loadPKCS7(Document doc, Node signature) throws IOException, AvDocException {
		NodeList signatureChildren = signature.getChildNodes();
		Node reference = null;
		for (int i = 0; i < signatureChildren.getLength(); i++) {
			Node node = signatureChildren.item(i);
			if (node.getNodeName().equalsIgnoreCase("reference")) {
				reference = node;
				break;
			}
		}
		if (reference == null) {
			throw new AvDocException("Не удалось найти XML элемент 'reference'.");
		}

		NamedNodeMap referenceAttrs = reference.getAttributes();
		Node referenceUri = referenceAttrs.getNamedItem("URI");
		if (referenceUri == null) {
			throw new AvDocException("Не удалось найти XML элемент 'URI'.");
		}

		// Cleared first, so a URI without a leading '#' leaves refId null when the exception is
		// thrown.
		this.refId = null;
		String referenceUriValue = referenceUri.getNodeValue();
		if (referenceUriValue.startsWith("#")) {
			this.refId = referenceUriValue.substring(1);
		} else {
			throw new AvDocException("Значение атрибута 'URI' должно начинаться с символа '#'.");
		}

		XPath xpath = XPathFactory.newInstance().newXPath();
		// Идентификатор передаётся как переменная XPath, а не вставляется в текст выражения
		final String id = this.refId;
		xpath.setXPathVariableResolver(new XPathVariableResolver() {
			public Object resolveVariable(QName variableName) {
				return "refId".equals(variableName.getLocalPart()) ? id : null;
			}
		});
		Node document = null;
		try {
			// Finds the first element, in document order anywhere in the tree, whose attribute
			// named exactly 'id' equals the fragment; for URI '#abc' it matches id='abc'.
			document = (Node) xpath.evaluate("//*[@id=$refId]", doc, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new AvDocException("При поиске элемента с атрибутом id = '" + this.refId + "' произошла ошибка.", e);
		}

		if (document == null) {
			throw new AvDocException("XML документ не содержит элемент с атрибутом id = '" + this.refId + "'.");
		}

		NamedNodeMap documentAttrs = document.getAttributes();
		Node documentContentType = documentAttrs.getNamedItem("contentType");
		if (documentContentType == null) {
			throw new AvDocException("Не найден атрибут 'contentType'.");
		}
		String contentTypeValue = documentContentType.getNodeValue();
		// Only XML payloads are accepted, because they may be parsed and canonicalized below; the
		// value is compared ignoring case.
		if (!contentTypeValue.equalsIgnoreCase("xml")) {
			throw new AvDocException("Атрибут 'contentType' должен принимать значение 'xml'.");
		}
		String docContent = document.getTextContent();

		Node documentEncodingType = documentAttrs.getNamedItem("contentEncoding");
		if (documentEncodingType == null) {
			throw new AvDocException("Не удалось найти XML элемент 'contentEncoding'.");
		}

		String contentEncodingValue = documentEncodingType.getNodeValue();
		byte[] docValue = null;
		// "zip;base64" means the base64 text decodes to a zip archive holding exactly one entry;
		// plain "base64" decodes straight to the payload.
		if (contentEncodingValue.equalsIgnoreCase("zip;base64")) {
			byte[] docZipped = null;
			try {
				docZipped = Base64.decode(docContent);
			} catch (Base64DecodingException e) {
				throw new AvDocException("При декодировании данных из Base64 формата произошла ошибка.", e);
			}
			docValue = unzip(docZipped);
		} else if (contentEncodingValue.equalsIgnoreCase("base64")) {
			try {
				docValue = Base64.decode(docContent);
			} catch (Base64DecodingException e) {
				throw new AvDocException("При декодировании данных из Base64 формата произошла ошибка.", e);
			}
		} else {
			throw new AvDocException("Значение '" + contentEncodingValue + "' атрибута 'contentEncoding' не поддерживается.");
		}

		Node value = null;
		for (int i = 0; i < signatureChildren.getLength(); i++) {
			Node node = signatureChildren.item(i);
			if (node.getNodeName().equalsIgnoreCase("value")) {
				value = node;
				break;
			}
		}
		if (value == null) {
			throw new AvDocException("Не удалось найти XML элемент 'value'.");
		}

		PKCS7 pkcs7 = null;
		try {
			// The contentType and contentEncoding attributes of 'value' are not read; its text is
			// always treated as a base64 DER PKCS7.
			pkcs7 = new PKCS7(Base64.decode(value.getTextContent()));
		} catch (Base64DecodingException e) {
			throw new AvDocException("При декодировании данных из Base64 формата произошла ошибка.", e);
		} catch (DOMException e) {
			throw new AvDocException("При получении значения элемента 'value' произошла ошибка.", e);
		}

		Node canonElem = null;
		for (int i = 0; i < signatureChildren.getLength(); i++) {
			Node node = signatureChildren.item(i);
			if (node.getNodeName().equalsIgnoreCase("canonicalizationMethod")) {
				canonElem = node;
				break;
			}
		}

		// verify hashes document.getEncoded(), so the bytes loaded here must equal the bytes the
		// signer hashed: canonical form when a method is named, otherwise the raw decoded payload.
		if (canonElem != null) {
			Document doc2verify = XmlUtil.byteArray2Xml(docValue);
			// The element must carry a lowercase 'algorithm' attribute holding an identifier that
			// Canonicalizer accepts.
			String canonAlgId = canonElem.getAttributes().getNamedItem("algorithm").getNodeValue();
			// Init.init() registers the library's algorithms and must run before
			// Canonicalizer.getInstance.
			Init.init();
			try {
				Canonicalizer c14n = Canonicalizer.getInstance(canonAlgId);
				ByteArrayOutputStream canonical = new ByteArrayOutputStream();
				c14n.canonicalizeSubtree(doc2verify, canonical);
				this.document.load(canonical.toByteArray());
			} catch (InvalidCanonicalizerException e) {
				throw new AvDocException("Неправильный алгоритм канонизации '" + canonAlgId + "'.", e);
			} catch (CanonicalizationException e) {
				throw new AvDocException("В процессе приведения XML данных к каноническому виду произошла ошибка.", e);
			}
		} else {
			this.document.load(docValue);
		}

		pkcs7List.add(pkcs7);
	}

	/**
	 * Reads the archive's single entry in 4096-byte chunks; an archive with zero entries, or with
	 * a second entry after the first, is rejected.
	 */
	private static byte[] unzip(byte[] docZipped) throws IOException, AvDocException {
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(docZipped));
		ZipEntry ze = zis.getNextEntry();
		if (ze == null) {
			throw new AvDocException("Архив не содержит ни одного объекта.");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);
		byte[] bytesIn = new byte[BUFFER_SIZE];
		int read = 0;
		while ((read = zis.read(bytesIn)) != -1) {
			bos.write(bytesIn, 0, read);
			// The flush moves buffered bytes into baos; without a flush before toByteArray, up to
			// the BufferedOutputStream buffer size of trailing bytes would be missing.
			bos.flush();
		}

		zis.closeEntry();
		byte[] result = baos.toByteArray();
		baos.close();

		// This is checked only after the first entry has been read fully, so the whole of it is
		// decompressed first.
		ze = zis.getNextEntry();
		if (ze != null) {
			throw new AvDocException("Архив содержит более одного объекта.");
		}

		zis.close();

		return result;
	}

	/**
	 * Signs document as it is now: after load that is the last loaded payload. The new signature
	 * is appended, so an envelope loaded with 2 signatures is written back with 3.
	 */
	public void sign() throws IOException, GeneralSecurityException, AvDocException {
		if (key == null) {
			throw new IllegalStateException("Private key is not specified.");
		}

		if (chain == null || chain.length == 0) {
			throw new IllegalStateException("Certificate chain is not specified.");
		}

		PKCS7Builder builder = PKCS7Builder.newBuilder();
		// The hash name follows the key algorithm's prefix: a key algorithm starting with "Av"
		// gives "AvBelt", any other gives "Belt".
		if (key.getAlgorithm().startsWith("Av")) {
			builder.hashedWith(new String[] { "AvBelt" });
		} else {
			builder.hashedWith(new String[] { "Belt" });
		}

		SignerInfoBuilder signerInfoBuilder = SignerInfoBuilder.newBuilder();
		signerInfoBuilder.withCredentials(key, chain[0]);
		// The signing time is taken from the local clock; getSignProperty later reads it back
		// through PROP_SIGN_DATE.
		signerInfoBuilder.withSigningTime(new Date());
		builder.signedBy(signerInfoBuilder);

		byte[] data2sign = document.getEncoded();
		// Detached mode keeps the payload out of the PKCS7; the payload travels zipped in the
		// envelope, and verify supplies document.getEncoded() again.
		builder.forDetachedData(data2sign);

		PKCS7 pkcs7 = null;
		try {
			pkcs7 = builder.build();
		} catch (BuilderException e) {
			throw new AvDocException("При формировании подписи произошла ошибка.", e);
		}

		pkcs7List.add(pkcs7);

		String docContent = null;
		byte[] docZipped = zipDoc(document.getEncoded());
		docContent = Base64.encode(docZipped);

		// A fresh id on every sign; earlier signatures are re-emitted unchanged but now reference
		// this new id.
		UUID documentIdValue = UUID.randomUUID();
		this.refId = documentIdValue.toString();

		this.eDoc = buildEDocXml(docContent, this.refId, pkcs7List);
	}

	/**
	 * Produces e-document(version=1) > document(id, contentType=xml, contentEncoding=zip;base64)
	 * plus signatures > signature for each PKCS7. No canonicalizationMethod is written, so loading
	 * this output verifies against the raw unzipped bytes.
	 */
	private static AvDoc buildEDocXml(String doc, String refId, List<PKCS7> pkcs7List) throws IOException, AvDocException {
		AvDoc result = new AvDoc();
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new AvDocException("Не удалось создать объект XML данных.", e);
		}
		Document eDoc = docBuilder.newDocument();

		Element edocNode = eDoc.createElement("e-document");
		eDoc.appendChild(edocNode);

		Attr edocVersion = eDoc.createAttribute("version");
		edocVersion.setValue("1");
		edocNode.setAttributeNode(edocVersion);

		Element document = eDoc.createElement("document");
		Attr documentId = eDoc.createAttribute("id");
		documentId.setValue(refId);
		document.setAttributeNode(documentId);

		Attr documentContentType = eDoc.createAttribute("contentType");
		documentContentType.setValue("xml");
		document.setAttributeNode(documentContentType);

		Attr documentContentEnc = eDoc.createAttribute("contentEncoding");
		documentContentEnc.setValue("zip;base64");
		document.setAttributeNode(documentContentEnc);

		document.appendChild(eDoc.createTextNode(doc));
		edocNode.appendChild(document);

		Element signatures = eDoc.createElement("signatures");
		for (PKCS7 pkcs7 : pkcs7List) {
			Element signature = buildSignatureNode(eDoc, refId, pkcs7.getEncoded());
			signatures.appendChild(signature);
		}
		edocNode.appendChild(signatures);

		byte[] eDocEnc = XmlUtil.xml2ByteArray(eDoc);
		// Serializing and loading the result gives the envelope in the same form that load
		// produces from bytes.
		result.load(eDocEnc);

		return result;
	}

	/**
	 * Writes a reference element and then a value element; loadPKCS7 finds both children by name,
	 * so their order does not matter when reading.
	 */
	private static Element buildSignatureNode(Document result, String refId, byte[] pkcs7) {
		Element reference = result.createElement("reference");
		Attr referenceUri = result.createAttribute("URI");
		referenceUri.setValue("#" + refId);
		reference.setAttributeNode(referenceUri);

		Element value = result.createElement("value");
		Attr valueContentType = result.createAttribute("contentType");
		valueContentType.setValue("pkcs7");
		value.setAttributeNode(valueContentType);
		Attr valueContentEncoding = result.createAttribute("contentEncoding");
		valueContentEncoding.setValue("base64");
		value.setAttributeNode(valueContentEncoding);
		value.appendChild(result.createTextNode(Base64.encode(pkcs7)));

		Element signature = result.createElement("signature");
		signature.appendChild(reference);
		signature.appendChild(value);

		return signature;
	}

	/**
	 * Stores the payload as the single entry "document.xml", the one-entry shape that unzip
	 * requires.
	 */
	private byte[] zipDoc(byte[] doc) throws IOException {
		String zipEntryName = "document.xml";
		ByteArrayOutputStream baosZip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(baosZip));
		zos.putNextEntry(new ZipEntry(zipEntryName));
		zos.write(doc);
		// close finishes the zip's central directory and flushes the buffered stream; reading
		// baosZip before close would give an incomplete archive.
		zos.close();

		byte[] result = baosZip.toByteArray();
		return result;
	}

	/**
	 * Gives "lastError: <message>;" for log lines, or an empty string when there is no error or no
	 * message.
	 */
	private static String getLastErrorMsg(AvError lastError) {
		return lastError != null && lastError.getMessage() != null ? "lastError: " + lastError.getMessage() + ";" : "";
	}

	/**
	 * All signatures must pass: checking stops at the first failure, and that signature's reason
	 * stays in lastError. An empty list returns false.
	 */
	@Deprecated
	public boolean verify() throws AvDocException {
		boolean result = true;

		if (logger.isDebugEnabled()) {
			logger.info("EDoc verification start.");
		}

		if (pkcs7List == null || pkcs7List.size() == 0) {
			if (logger.isDebugEnabled()) {
				logger.info("Документ не содержит ни одной подписи.");
			}
			setLastError(new AvError("Документ не содержит ни одной подписи."));
			result = false;
		}

		int index = 0;
		for (PKCS7 pkcs7 : pkcs7List) {
			if (logger.isDebugEnabled()) {
				logger.info("Signature #" + (index++) + " verification start.");
			}

			result = verify(pkcs7);

			if (logger.isDebugEnabled()) {
				logger.info("Signature #" + index + " verification done. Result: " + result + "; " + getLastErrorMsg(lastError));
			}

			if (!result) {
				break;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.info("EDoc verification done. Result: " + result + "; " + getLastErrorMsg(lastError));
		}

		return result;
	}

	/**
	 * index is zero-based into pkcs7List, in load order with signatures from sign appended after;
	 * an index outside the list makes LinkedList.get throw IndexOutOfBoundsException.
	 */
	public boolean verifySign(int index) throws AvDocException {
		boolean result = true;

		if (logger.isDebugEnabled()) {
			logger.info("Signature #" + index + " verification start.");
		}

		if (pkcs7List == null || pkcs7List.size() == 0) {
			setLastError(new AvError("Документ не содержит ни одной подписи."));
		}

		PKCS7 pkcs7 = pkcs7List.get(index);
		if (pkcs7 == null) {
			setLastError(new AvError("Подпись с индексом '" + index + "' не найдена."));
		} else {
			result = verify(pkcs7);
		}

		if (logger.isDebugEnabled()) {
			logger.info("Signature #" + index + " verification done. Result: " + result + "; " + getLastErrorMsg(lastError));
		}

		return result;
	}

	/**
	 * Checks run in order: exactly one signer, an embedded signer certificate, the signature over
	 * document's bytes, then certificate validity. The method returns false at the first failure
	 * with lastError set, and true only if every check passes.
	 */
	private boolean verify(PKCS7 pkcs7) throws AvDocException {
		boolean result = false;
		if (pkcs7 == null) {
			setLastError(new AvError("Для проверки передана пустая подпись."));
		}
		if (document == null) {
			setLastError(new AvError("Для проверки переданы пустые данные."));
		}
		SignerInfo signer = getSignerInfo(pkcs7);
		if (signer == null) {
			return result;
		}
		X509Certificate cert = null;
		try {
			cert = signer.getCertificate(pkcs7);
		} catch (IOException e) {
			setLastError(new AvError("При извлечении сертификата возникла ошибка.", e));
			return result;
		}
		if (cert == null) {
			setLastError(new AvError("Подпись не содержит сертификат подписавшей стороны."));
			return result;
		}
		if (logger.isDebugEnabled()) {
			logger.info("Certificate subject: " + cert.getSubjectDN() + "; validity: " + cert.getNotBefore() + " - "
					+ cert.getNotAfter());
		}
		try {
			// A non-null result from PKCS7.verify is treated as a valid signature.
			boolean isSignValid = pkcs7.verify(signer, document.getEncoded()) != null;
			if (!isSignValid) {
				if (logger.isDebugEnabled()) {
					logger.info("Signature verificatuion result: " + result + ".");
				}
				lastError = new AvError("Неверная подпись.");
				return result;
			}
		} catch (NoSuchAlgorithmException e) {
			lastError = new AvError("При проверке подписи возникла ошибка.", e);
			return result;
		} catch (SignatureException e) {
			lastError = new AvError("При проверке подписи возникла ошибка.", e);
			return result;
		}
		// The certificate is checked at the current time, not at the signing time, so a signature
		// made while the certificate was valid fails once it has expired or been revoked.
		Date certWasValid = new Date();
		try {
			CertVerify certVerify = new CertVerify(builderParams, true);
			CertVerifyResult cvResult = certVerify.verify(cert, certWasValid);
			if (!cvResult.isCertValid()) {
				StringBuilder resMsg = new StringBuilder();
				resMsg.append("Сертификат не действителен на ").append(certWasValid).append(". ");
				// Codes 2, 3, 4, 5 and 8 add a specific reason: not yet valid, expired, revoked,
				// no chain built, or no revocation information. Any other code leaves only the
				// date sentence.
				switch (cvResult.getResultCode()) {
				case 2:
					resMsg.append("Срок действия сертификата ещё не наступил.");
					break;
				case 3:
					resMsg.append("Истёк срок действия сертификата.");
					break;
				case 4:
					resMsg.append("Сертификат отозван.");
					break;
				case 5:
					resMsg.append("Не удалось построить удостоверяющую сертификат цепочку.");
					break;
				case 8:
					resMsg.append("Отсутствует информация об отзыве сертификата.");
					break;
				}
				lastError = new AvError(resMsg.toString());
				if (logger.isDebugEnabled()) {
					logger.info("Certificate verificatuion result: " + result + "; message: " + resMsg.toString() + ".");
				}
				return result;
			}
		} catch (InvalidAlgorithmParameterException e) {
			lastError = new AvError("При проверке сертификата возникла ошибка.", e);
			return result;
		}
		result = true;
		return result;
	}

	/**
	 * Accepts exactly one SignerInfo; returns null for zero or several, with the reason in
	 * lastError.
	 */
	private SignerInfo getSignerInfo(PKCS7 pkcs7) {
		SignerInfo result = null;
		SignerInfo[] signers = pkcs7.getSignerInfos();
		if (signers == null || signers.length == 0) {
			setLastError(new AvError("Подпись не содержит информации о подписавшей стороне."));
			return result;
		}
		if (1 < signers.length) {
			setLastError(new AvError("Информация о подписавшей стороне может быть только одна."));
			return result;
		}
		result = signers[0];
		return result;
	}

	void setLastError(AvError lastError) {
		this.lastError = lastError;
	}

	public AvError getLastError() {
		return this.lastError;
	}

	public int getSignCount() {
		int result = 0;
		if (pkcs7List != null) {
			result = pkcs7List.size();
		}
		return result;
	}

	/**
	 * attr is SIGNDATE, SUBJECT_DN (both matched ignoring case) or a dotted OID such as OID_CN,
	 * which returns the first subject AVA with that OID. The method returns null when attr is
	 * null, the time attribute is absent, or no AVA matches. Zero or several signers throw.
	 */
	public String getSignProperty(int index, String attr) throws AvDocException, IOException {
		String result = null;
		if (pkcs7List == null) {
			return result;
		}
		if (attr == null) {
			return result;
		}
		PKCS7 pkcs7 = pkcs7List.get(index);
		SignerInfo[] signers = pkcs7.getSignerInfos();
		if (signers == null || signers.length == 0) {
			throw new AvDocException("Подпись не содержит информации о подписавшей стороне.");
		}
		if (1 < signers.length) {
			throw new AvDocException("Информация о подписавшей стороне может быть только одна.");
		}
		SignerInfo signerInfo = signers[0];
		if (attr.equalsIgnoreCase(AvEDoc.PROP_SIGN_DATE)) {
			PKCS9Attributes attrs = signerInfo.getAuthenticatedAttributes();
			PKCS9Attribute signTime = attrs.getAttribute(OID_SIGNING_TIME);
			if (signTime != null) {
				DerValue dv = signTime.getValue();
				Date date = dv.getUTCTime();
				if (date != null) {
					result = XmlUtil.date2String(date);
				}
			}
			return result;
		}
		X509Certificate cert = signerInfo.getCertificate(pkcs7);
		if (attr.equalsIgnoreCase(AvEDoc.PROP_SUBJECT_DN)) {
			return cert.getSubjectDN().getName();
		}
		// An attr that is neither of the two keys must be a well-formed dotted OID, or
		// ObjectIdentifier.of throws.
		ObjectIdentifier oid = ObjectIdentifier.of(attr);
		X500Name name = (X500Name) cert.getSubjectDN();
		List<AVA> avas = name.allAvas();
		for (AVA ava : avas) {
			if (ava.getObjectIdentifier().equals(oid)) {
				result = ava.getValueString();
				break;
			}
		}
		return result;
	}

	/**
	 * True only when the signer certificate's CN, read through getSignProperty with OID_CN, equals
	 * SERVER_DN_CN exactly.
	 */
	protected boolean isServerSign(int i) throws AvDocException, IOException {
		boolean result = false;
		String commonName = getSignProperty(i, OID_CN);
		result = AvEDoc.SERVER_DN_CN.equals(commonName);
		return result;
	}
}
