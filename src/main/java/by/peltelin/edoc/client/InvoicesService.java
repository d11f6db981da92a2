package by.peltelin.edoc.client;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceFeature;

class InvoicesService extends Service {

    public final static QName SERVICE = new QName("http://ws.peltelin.by/", "InvoicesService");
    public final static QName InvoicesPort = new QName("http://ws.peltelin.by/", "InvoicesPort");

    public InvoicesService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     *
     * @return
     *     returns InvoicesIntf
     */
    @WebEndpoint(name = "InvoicesPort")
    public InvoicesIntf getInvoicesPort() {
        return super.getPort(InvoicesPort, InvoicesIntf.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns InvoicesIntf
     */
    @WebEndpoint(name = "InvoicesPort")
    public InvoicesIntf getInvoicesPort(WebServiceFeature... features) {
        return super.getPort(InvoicesPort, InvoicesIntf.class, features);
    }

}
