package by.peltelin.edoc.client;

import by.peltelin.crypto.cert.verify.CertVerify;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.message.Message;
import org.apache.cxf.policy.PolicyCalculator;
import org.apache.cxf.policy.PolicyDataEngine;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.http.HTTPConduitConfigurer;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.policy.PolicyDataEngineImpl;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AVA;
import sun.security.x509.X500Name;

/**
 * AvEdoc service client.
 */
public class EVatService {
    static final Logger logger = Logger.getLogger(EVatService.class);
    
    // Service properties
    public static final String CONNECTION_READ_TIMEOUT = "connection.readTimeout";

    /** Connection read timeout default value. */
    private static final long CONNECTION_READ_TIMEOUT_DEF = 60 * 1000  * 5; //5 мин.
    private static final long CONNECTION_CONNECT_TIMEOUT_DEF = 60 * 1000  * 2; //2 мин.

    /** Поля Distinguished Name */
    public static final String OID_ORGANIZATION_UNP_GOSSUOK   = "1.2.112.1.2.1.1.1.1.2";    // УНП организации
    public static final String OID_ORGANIZATION_UNP_RUPIIC    = "1.3.6.1.4.1.12656.106.101";// УНП организации
    public static final String OID_ORGANIZATION_NAME          = "2.5.4.10";    // Наименование организации
    public static final String OID_SURNAME                    = "2.5.4.4";    // LASTNAME (Фамилия)
    public static final String OID_NAME                       = "2.5.4.41";   // NAME (Имя и Отчество)
    public static final String OID_DATE_OF_BIRTH              = "1.3.6.1.5.5.7.9.1"; // DATE OF BIRTH (Дата рождения)
    public static final String OID_COUNTRY_NAME               = "2.5.4.6";    // COUNTRYNAME (Страна)
    public static final String OID_STATE_OR_PROVINCE_NAME     = "2.5.4.8";    // STATEORPROVINCENAME (Область)
    public static final String OID_LOCALITY_NAME              = "2.5.4.7";    // LOCALITYNAME (Населенный пункт)
    public static final String OID_ORGANIZATIONAL_UNIT_NAME   = "2.5.4.11";   // ORGANIZATIONALUNITNAME (Подразделение)
    public static final String OID_TITLE                      = "2.5.4.12";   // TITLE (Должность)
    public static final String OID_PLACE_OF_EMPLOYMENT        = "1.3.6.1.4.1.12656.5.1"; // PLACE OF EMPLOYMENT (Место трудоустройства)
    public static final String OID_IDENTITY_INFO              = "1.3.6.1.4.1.12656.5.3"; // IDENTITYINFO (Сведения по документу...)
    public static final String OID_STREET_ADDRESS             = "2.5.4.9";    // STREETADDRESS (Адрес)
    public static final String OID_COMMON_NAME                = "2.5.4.3";    // COMMONNAME (Ключ)
    public static final String OID_EMAIL_ADDRESS              = "1.2.840.113549.1.9.1";   // EMAIL ADDRESS (Адрес электронной почты)

    /** Subject Directory Attributes OID. */
    private static final String OID_SUBJECT_DIR_ATTRS = "2.5.29.9";
    
    private Map<String, String> serviceProps;
    private String wsdlLocation;
    private InvoicesIntf port;
    private PersonalKeyManager keyManager;
    private String alias;
    private PKIXBuilderParameters builderParams;
    private TrustManager[] trustManagers;

    /**
     * Appends the "?wsdl" suffix to the service location if it is missing.
     * 
     * @param wsdlLocation Service location.
     * @return Service WSDL location.
     */
    private static String fixWSDLLocation(String wsdlLocation) {
        if (!wsdlLocation.endsWith("?wsdl")) {
            return wsdlLocation + "?wsdl";
        }
        return wsdlLocation;
    }

    /**
     * Create the service client.
     * 
     * @param wsdlLocation Service WSDL location.
     * @param keyManager Personal key manager.
     * @throws AvDocException
     */
    public EVatService(String wsdlLocation, PersonalKeyManager keyManager) throws CertificateException, KeyStoreException, IOException, AvDocException {
        if (wsdlLocation == null) {
            throw new AvDocException("Адрес сервиса не указан.");
        }
        if (keyManager == null) {
            throw new AvDocException("Мэнеджер личных ключей не указан.");
        }
        this.wsdlLocation = fixWSDLLocation(wsdlLocation);
        this.keyManager = keyManager;
        this.builderParams = CertStoreBuilderParams.getBuilderParams();
        this.keyManager.setCertVerify(new CertVerify(this.builderParams, true));
        this.trustManagers = CertStoreBuilderParams.getTrustManagers(builderParams);
        this.serviceProps = new HashMap<String, String>(); 
    }
    
    /**
     * Creating of new AvEDoc document.
     */
    public AvEDoc createEDoc() {
        ensureLoggedIn();
        PrivateKey key = getMngrKey();
        X509Certificate[] chain = getMngrChain();
        AvEDoc result = new AvEDoc(key, chain, builderParams);
        return result;
    }

    private PrivateKey getMngrKey() {
        return keyManager.getPrivateKey(alias);
    }

    private X509Certificate getMngrCert() {
        X509Certificate result = null;
        X509Certificate[] chain = getMngrChain();
        if (chain != null && chain.length != 0) {
            result = chain[0];
        }
        return result;
    }

    private X509Certificate[] getMngrChain() {
        X509Certificate[] result = keyManager.getCertificateChain(alias);
        return result;
    }

    /**
     * Log in to service.
     * 
     * @throws AvDocException
     */
    public void login() throws AvDocException {
        alias = keyManager.chooseClientAlias(new String[0], null, null);
        keyManager.getPrivateKey(alias);
        keyManager.getCertificateChain(alias);
    }
    
    /**
     * Log in to service.
     * 
     * @param pin Key container PIN code.
     * @throws AvDocException
     */
    public void login(String pin) throws AvDocException {
        if (pin == null || pin.isEmpty()) {
            login();
        } else {
            keyManager.init(pin);
            alias = keyManager.chooseClientAlias(new String[0], null, null);
            keyManager.getPrivateKey(alias);
            keyManager.getCertificateChain(alias);
        }
    }
    
    /**
     * Open connection to service.
     * 
     * @throws KeyManagementException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws IOException
     * @throws AvDocException
     */
    public void connect() throws 
            KeyManagementException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, AvDocException {
        ensureLoggedIn();
        port = openServicePort(wsdlLocation);
    }
    
    private SSLSocketFactory getSocketFactory() throws KeyManagementException, AvDocException {
        SSLContext context = null;
        try {
            context = SSLContext.getInstance("AvTLS");
        } catch (NoSuchAlgorithmException e) {
            throw new AvDocException("Неверный алгоритм SSL протокола.", e);
        }
        context.init(new KeyManager[] {keyManager}, trustManagers, null);
        SSLSocketFactory result = context.getSocketFactory();
        return result;
    }

    private InvoicesIntf openServicePort(String wsdlLocation) throws 
    KeyStoreException, CertificateException, IOException, KeyManagementException, AvDocException {
        logger.debug("Open service port to " + wsdlLocation);
        logger.debug("Configure bus factory.");
        Bus bus = BusFactory.getThreadDefaultBus();
        if (
                !bus.hasExtensionByName("org.apache.cxf.policy.PolicyDataEngine") || 
                !(bus.getExtension(PolicyDataEngine.class) instanceof UpdatePolicyDataEngineImpl)
           ) {
            logger.debug("Add UpdatePolicyDataEngineImpl.");
            UpdatePolicyDataEngineImpl ext = new UpdatePolicyDataEngineImpl(bus);
            bus.setExtension(ext, PolicyDataEngine.class);
        }
        SSLSocketFactory socketfactory = getSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(socketfactory); // for WS client
        final TLSClientParameters tls = new TLSClientParameters(); // CXF ignores the default factory set above
        tls.setSSLSocketFactory(socketfactory);
        bus.setExtension(new HTTPConduitConfigurer() { // every conduit of the bus, the WSDL fetch's too
            public void configure(String name, String address, HTTPConduit c) {
                c.setTlsClientParameters(tls);
            }
        }, HTTPConduitConfigurer.class);
        
        URL wsdlURL = new URL(wsdlLocation);
        InvoicesService ss = new InvoicesService(wsdlURL, InvoicesService.SERVICE);
        port = ss.getInvoicesPort();
        ((HTTPConduit) ClientProxy.getClient(port).getConduit()).setTlsClientParameters(tls); // the port keeps this one: the bus's configurer is the last connect()'s
        ((SOAPBinding)((BindingProvider) port).getBinding()).setMTOMEnabled(true); // enable MTOM, that is disabled by default.
        return port;
    }
    
    /**
     * Send to server created document.
     * 
     * @param eDoc Document to send.
     * @return Ticket to manage send document
     * @throws IOException
     * @throws AvDocException
     * @throws ParseException 
     */
    public AvETicket sendEDoc(AvEDoc eDoc) throws IOException, AvDocException, ParseException {
        ensureLoggedIn();
        ensureConnected();
        AvDoc document = eDoc.getDocument();
        String generalNumber = document.getXmlNodeValue("/issuance/general/number");
        if (generalNumber == null) {
            throw new AvDocException("Документ не содержит элемент '/issuance/general/number'.");
        }
        byte[] response = null;
        if (eDoc.getSignCount() == 1) {
            response = port.put(eDoc.getEncoded());
        } else {
            response = port.putFinal(eDoc.getEncoded());
        }
        AvETicket result = new AvETicket(builderParams);
        result.setOidValue(generalNumber);
        result.load(response);
        return result;
    }

    /**
     * Get the AvEDoc document list. Each record in the list contains ticket and status elements.
     * 
     * @param date Date, start from.
     * @return List with ticket and status elements in each.
     * @throws IOException
     * @throws AvDocException
     * @throws ParseException 
     */
    public AvEList getList(Date date) throws IOException, AvDocException, ParseException {
        ensureLoggedIn();
        ensureConnected();
        Document selector = createSelectorByDate(XmlUtil.date2String(date));
        byte[] list = port.list(XmlUtil.xml2ByteArray(selector));
        AvEList result = new AvEList(builderParams);
        result.load(list);
        return result;
    }

    /**
     * Get the specified document status. 
     * 
     * @param invNum Invoice number.
     * @return Status of the specified document.
     * @throws AvDocException
     * @throws IOException
     * @throws ParseException 
     */
    public AvEStatus getStatus(String invNum) throws AvDocException, IOException, ParseException {
        ensureLoggedIn();
        ensureConnected();
        Document selector = createSelectorByInvNum(invNum);
        byte[] list = port.status(XmlUtil.xml2ByteArray(selector));
        AvEStatus result = new AvEStatus(builderParams);
        result.load(list);
        return result;
    }

    /**
     * Get the specified document. 
     * 
     * @param invNum Invoice number.
     * @return Requested document.
     * @throws IOException
     * @throws AvDocException
     * @throws ParseException 
     */
    public AvEDoc getEDoc(String invNum) throws IOException, AvDocException, ParseException {
        ensureLoggedIn();
        ensureConnected();
        Document selector = createSelectorByInvNum(invNum);
        byte[] invoice = port.get(XmlUtil.xml2ByteArray(selector));
        PrivateKey key = getMngrKey();
        X509Certificate[] chain = getMngrChain();
        AvEDoc result = new AvEDoc(key, chain, builderParams);
        result.load(invoice);
        return result;
    }

    /**
     * Creates selector document by start date.
     * 
     * @param startDate Start date. 
     * @return new selector document.
     * @throws AvDocException
     */
    private static Document createSelectorByDate(String startDate) throws AvDocException {
        //<selectors>
        //  <selector type="issuance:billed:from_date">startDate</selector>
        //</selectors>
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new AvDocException("Не удалось создать объект XML данных.", e);
        }
        Document doc = docBuilder.newDocument();
        Element selectors = doc.createElement("selectors");
        doc.appendChild(selectors);
        Element selector = doc.createElement("selector");
        Attr type = doc.createAttribute("type");
        type.setValue("issuance:billed:from_date");
        selector.setAttributeNode(type);
        selector.setTextContent(startDate);
        selectors.appendChild(selector);
        return doc;
    }

    /**
     * Creates selector document by invoice number.
     * 
     * @param invnumber Invoice number. 
     * @return new selector document.
     * @throws AvDocException
     */
    private static Document createSelectorByInvNum(String invnumber) throws AvDocException {
        //<selectors>
        //  <selector type="issuance:number">invNum</selector>
        //</selectors>
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try {
            docBuilder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new AvDocException("Не удалось создать объект XML данных.", e);
        }
        Document doc = docBuilder.newDocument();
        Element selectors = doc.createElement("selectors");
        doc.appendChild(selectors);
        Element selector = doc.createElement("selector");
        Attr type = doc.createAttribute("type");
        type.setValue("issuance:number");
        selector.setAttributeNode(type);
        selector.setTextContent(invnumber);
        selectors.appendChild(selector);
        return doc;
    }

    /**
     * Close connection to service.
     * 
     * @throws IOException
     */
    public void disconnect() throws IOException {
        // Close service port
        port = null;
    }

    /**
     * Logout from service.
     */
    public void logout() {
        alias = null;
        keyManager.reset();
    }

    private void ensureLoggedIn() {
        if (alias == null) {
            throw new AvLoginException("Логин не был выполнен.");
        }
    }
    
    private void ensureConnected() throws AvDocException {
        if (port == null) {
            throw new AvDocException("Подключение не было выполнено.");
        }
    }
    
    /**
     * Returns service connection timeout.
     * 
     * @return Connection timeout value.
     */
    private long getConnectionConnectTimeout() {
        return CONNECTION_CONNECT_TIMEOUT_DEF;
    }

    /**
     * Returns service read timeout.
     * 
     * @return Read timeout value.
     */
    private long getConnectionReadTimeout() {
        if (serviceProps.containsKey(CONNECTION_READ_TIMEOUT)) {
            return Long.parseLong(serviceProps.get(CONNECTION_READ_TIMEOUT));
        }
        return CONNECTION_READ_TIMEOUT_DEF;
    }

    /**
     * Sets specified service property to the specified value.
     * 
     * @param paramName Parameter name to set.
     * @param paramValue Parameter value.
     */
    public void setServiceProperty(String paramName, String paramValue) {
        if (paramName == null || paramName.length() == 0) {
            throw new InvalidParameterException("Empty service property name.");
        }
        if (paramValue == null || paramValue.length() == 0) {
            throw new InvalidParameterException("Empty service property value.");
        }
        if (paramName.equalsIgnoreCase(CONNECTION_READ_TIMEOUT)) {
            Long.parseLong(paramValue);
        }
        serviceProps.put(paramName, paramValue);
    }

    /**
     * Returns the specified parameter of the own certificate.
     * 
     * @param oid OID of the certificate parameter to return.
     * @return Certificate parameter or <code>null</code> if the OID is empty or the parameter isn't found in the certificate.
     * @throws IOException Parameter extraction error.
     */
    public String getMyCertProperty(String oid) throws IOException {
        ensureLoggedIn();
        X509Certificate cert = getMngrCert();
        return getParam(cert, oid);
    }

    private String getParam(X509Certificate cert, String oidString) throws IOException {
        String result = null;
        if (oidString == null || oidString.isEmpty()) {
            return null;
        }
        if (
                oidString.equalsIgnoreCase(OID_ORGANIZATION_UNP_GOSSUOK) ||
                oidString.equalsIgnoreCase(OID_ORGANIZATION_UNP_RUPIIC) 
           ) {
            result = parseUNP(cert, oidString);
        } else if (oidString.equalsIgnoreCase(OID_DATE_OF_BIRTH)) {
            result = parseDateOfBirth(cert, oidString);
        } else if (oidString.equalsIgnoreCase(OID_PLACE_OF_EMPLOYMENT)) {
            result = parsePlaceOfEmployment(cert);
        } else if (oidString.equalsIgnoreCase(OID_IDENTITY_INFO)) {
            result = parseIdentityInfo(cert);
        } else {
            ObjectIdentifier oid = ObjectIdentifier.of(oidString);
            X500Name subject = (X500Name) cert.getSubjectDN();
            List<AVA> avas = subject.allAvas();
            for (AVA ava: avas) {
                if (ava.getObjectIdentifier().equals(oid)) {
                    result = ava.getValueString();
                    break;
                }
            }
        }
        return result;
    }

    /** Parse универсальный номер плательщика from the extension with the given OID.
     * 
     * @param cert The user certificate.
     * @param unpOid Extension OID.
     * @return String representation of the field or <code>null</code> if extension is not found.
     * @throws IOException Extraction error.
     */
    private static String parseUNP(X509Certificate cert, String unpOid) throws IOException {
        String result = null;
        byte[] oidDer = cert.getExtensionValue(unpOid);
        if (oidDer == null) {
            return result;
        }
        DerValue oidOctet = new DerValue(oidDer);
        DerInputStream dis = oidOctet.getData();
        result = dis.getBMPString();
        return result;
    }

    private static String parseIdentityInfo(X509Certificate cert) throws IOException {
        String result = null;
        byte[] placeOfEmployment = cert.getExtensionValue(OID_IDENTITY_INFO);
        if (placeOfEmployment == null) {
            return result;
        }
        DerValue oct = new DerValue(placeOfEmployment);
        byte[] octVal = oct.getOctetString();
        DerValue bmp = new DerValue(octVal);
        result = bmp.getBMPString();
        return result;
    }

    /** Parse Место трудоустройства. <br/>
     * код: {@code 1.3.6.1.4.1.12656.5.1}
     * 
     * @param cert The user certificate.
     * @return String representation of the field or <code>null</code> if attribute is not found.
     * @throws IOException Extraction error.
     */
    private static String parsePlaceOfEmployment(X509Certificate cert) throws IOException {
        String result = null;
        byte[] placeOfEmployment = cert.getExtensionValue(OID_PLACE_OF_EMPLOYMENT);
        if (placeOfEmployment == null) {
            return result;
        }
        DerValue oct = new DerValue(placeOfEmployment);
        byte[] octVal = oct.getOctetString();
        DerValue bmp = new DerValue(octVal);
        result = bmp.getBMPString();
        return result;
    }

    /** Parse Дата рождения. <br/>
     * код: {@code 1.3.6.1.5.5.7.9.1}
     * 
     * @param cert The user certificate.
     * @return String representation of the field or <code>null</code> if attribute is not found.
     * @throws IOException Extraction error.
     */
    private static String parseDateOfBirth(X509Certificate cert, String unpOid) throws IOException {
        String result = null;
        byte[] subjDirAttrs = cert.getExtensionValue(OID_SUBJECT_DIR_ATTRS);
        if (subjDirAttrs == null) {
            return result;
        }
        DerValue oct = new DerValue(subjDirAttrs);
        byte[] octVal = oct.getOctetString();
        DerValue seq = new DerValue(octVal);
        DerValue seqVal[] = seq.toDerInputStream().getSequence(0);
        if (ObjectIdentifier.of(OID_DATE_OF_BIRTH).equals(seqVal[0].getOID())) {
            DerInputStream set = seqVal[1].toDerInputStream();
            Date date = set.getGeneralizedTime();
            result = XmlUtil.date2String(date);
        }
        return result;
    }

    /** Applies the service timeouts to the HTTP client policy. */
    private class UpdatePolicyDataEngineImpl extends PolicyDataEngineImpl {

        public UpdatePolicyDataEngineImpl(Bus bus) {
            super(bus);
        }

        @Override
        public <T> T getPolicy(Message message, T confPolicy, PolicyCalculator<T> intersector) {
            if (confPolicy instanceof HTTPClientPolicy) {
                HTTPClientPolicy clientPolicy = (HTTPClientPolicy) confPolicy;
                clientPolicy.setReceiveTimeout(getConnectionReadTimeout());   
                logger.debug("Connection read timeout set to " + getConnectionReadTimeout());
                clientPolicy.setConnectionTimeout(getConnectionConnectTimeout());
                logger.debug("Connection connect timeout set to " + getConnectionConnectTimeout());
            }
            return super.getPolicy(message, confPolicy, intersector);
        }
        
    }

}
