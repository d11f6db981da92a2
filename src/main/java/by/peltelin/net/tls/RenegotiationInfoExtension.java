/*
 * Holds the renegotiated_connection bytes of the TLS renegotiation_info extension (type 0xff01).
 * The value is either built from client and server verify data or parsed from a stream. It is
 * encoded as a one-byte length followed by the bytes.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

class RenegotiationInfoExtension extends Extension {

    public final static int ID = 65281; // 0xff01

    private byte[] renegotiatedConnection = new byte[0];

    public RenegotiationInfoExtension(byte[] clientVerify, byte[] serverVerify) {
        super(ID);

        // Empty client verify data leaves the value empty; server data is appended after the
        // client's only when the client's is present. Example: 12 client bytes and 12 server bytes
        // give 24 bytes.
        if (clientVerify.length > 0) {

            renegotiatedConnection = new byte[clientVerify.length
                    + serverVerify.length];

            System.arraycopy(clientVerify, 0, renegotiatedConnection, 0,
                    clientVerify.length);

            if (serverVerify.length > 0) {
                System.arraycopy(serverVerify, 0, renegotiatedConnection,
                        clientVerify.length, serverVerify.length);
            }
        }
    }

    private RenegotiationInfoExtension(byte[] buf) {
        super(ID);
        this.renegotiatedConnection = buf;
    }

    public byte[] getRenegotiatedConnection() {
        return renegotiatedConnection;
    }

    @Override
    public byte[] getEncoded() throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the length prefix is a
        // single byte.
        baos.write(this.renegotiatedConnection.length);
        baos.write(this.renegotiatedConnection);
        return baos.toByteArray();
    }

    public static RenegotiationInfoExtension read(InputStream is) throws IOException {

        // The length prefix is one byte, so at most 255 bytes are read.
        int len = is.read() & 0xFF; // 0...255
        Util.checkAvailable(len, is);
        
        byte[] buf = new byte[len];
        (new DataInputStream(is)).readFully(buf);
        
        // The parsed buffer is kept as is, without copying.
        return new RenegotiationInfoExtension(buf);
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        out.println("struct {");
        out.println("renegotiated_connection = "
                + Util.toHexString(renegotiatedConnection, ' ') + ";");
        out.print("} RenegotiationInfoExtension;");
        String result = writer.toString();
        return result;
    }
}
