/*
 * Declares a JAX-WS service contract whose seven operations each take one byte array, either a
 * document or selectors, and return a byte array.
 */
package by.peltelin.edoc.client;

import javax.jws.WebService;

@WebService(targetNamespace = "http://ws.peltelin.by/", name = "InvoicesIntf")
interface InvoicesIntf {

    public byte[] post(byte[] doc);

    public byte[] put(byte[] doc);

    public byte[] patch(byte[] doc);

    public byte[] putFinal(byte[] doc);

    public byte[] list(byte[] selectors);

    public byte[] get(byte[] selectors);

    public byte[] status(byte[] selectors);
}
