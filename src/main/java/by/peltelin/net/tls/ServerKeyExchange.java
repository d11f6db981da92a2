/*
 * Represents the ServerKeyExchange handshake body: the server's BDH parameters followed by a
 * signature. write emits the parameters through ServerBDHParams.write and then the signature with
 * a two-byte big-endian length; read consumes the same layout in the same order.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

class ServerKeyExchange implements Handshake.Body {

    private final ServerBDHParams params;
    private final byte[] signature;

    ServerKeyExchange(ServerBDHParams params, byte[] signature) {
        this.params = params;
        // The signature array is cloned, so a null signature throws NullPointerException; params
        // is stored as given.
        this.signature = signature.clone();
    }

    /**
     * @return the params
     */
    public ServerBDHParams getParams() {
        return params;
    }

    /**
     * @return the signature
     */
    public byte[] getSignature() {
        return signature;
    }

    public void write(OutputStream out) throws IOException {
        params.write(out);
        out.write((signature.length >>> 8) & 0xff);
        out.write((signature.length) & 0xff);
        out.write(signature);
    }

    /**
     * The parameters are read first because they come first on the wire; the signature length then
     * follows as two bytes, high byte first, e.g. 0x00 0x40 for 64 bytes.
     */
    public static ServerKeyExchange read(InputStream is, ProtocolVersion protocolVersion, CipherSuite cipherSuite) throws IOException {
        ServerKeyExchange result = null;
        ServerBDHParams params = ServerBDHParams.read(is);
        int length = (is.read() & 0xff) << 8;
        length |= is.read() & 0xff;
        Util.checkAvailable(length, is);
        byte[] signature = Util.read(is, length);
        result = new ServerKeyExchange(params, signature);
        return result;
    }

    @Override
    public String toString() {
        StringWriter str = new StringWriter();
        PrintWriter out = new PrintWriter(str);

        out.println("struct {");
        out.println(params);
        out.println("signature = " + Util.toHexString(signature, ' ') + ";");
        out.println("} ServerKeyExchange;");

        String result = str.toString();
        return result;
    }
}
