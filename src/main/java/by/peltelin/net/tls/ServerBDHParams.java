/*
 * Holds the three byte strings p, g and va that the server sends for the BDH exchange, and
 * converts them to and from the wire. write and read use the same layout: each value in turn, in
 * the order p, g, va, as a two-byte big-endian length followed by its bytes. The constructor
 * copies the arrays it is given, and the getters return the stored arrays.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

class ServerBDHParams implements Constructed {

    private final byte[] paramP;
    private final byte[] paramG;
    private final byte[] paramVa;

    /**
     * Each argument is cloned, so later changes to the caller's arrays do not alter this object; a
     * null argument throws NullPointerException.
     */
    ServerBDHParams(byte[] paramP, byte[] paramG, byte[] paramVa) {
        this.paramP = paramP.clone();
        this.paramG = paramG.clone();
        this.paramVa = paramVa.clone();
    }

    public void write(OutputStream out) throws IOException {
        // The length is written high byte first and only its low 16 bits are kept, e.g. a 300-byte
        // value gives 0x01 then 0x2C.
        out.write((paramP.length >>> 8) & 0xff);
        out.write((paramP.length) & 0xff);
        out.write(paramP);
        out.write((paramG.length >>> 8) & 0xff);
        out.write((paramG.length) & 0xff);
        out.write(paramG);
        out.write((paramVa.length >>> 8) & 0xff);
        out.write((paramVa.length) & 0xff);
        out.write(paramVa);
    }

    public static ServerBDHParams read(InputStream is) throws IOException {
        ServerBDHParams result = null;
        int length = 0;

        // Each length is built from two bytes, high byte first, and checked against the stream
        // with Util.checkAvailable before the value itself is read.
        length = (is.read() & 0xff) << 8;
        length |= is.read() & 0xff;
        Util.checkAvailable(length, is);
        byte[] paramP = Util.read(is, length);
        length = (is.read() & 0xff) << 8;
        length |= is.read() & 0xff;
        Util.checkAvailable(length, is);
        byte[] paramG = Util.read(is, length);
        length = (is.read() & 0xff) << 8;
        length |= is.read() & 0xff;
        Util.checkAvailable(length, is);
        byte[] paramVa = Util.read(is, length);
        result = new ServerBDHParams(paramP, paramG, paramVa);
        return result;
    }

    /**
     * @return the paramP
     */
    public byte[] getParamP() {
        return paramP;
    }

    /**
     * @return the paramG
     */
    public byte[] getParamG() {
        return paramG;
    }

    /**
     * @return the paramVa
     */
    public byte[] getParamVa() {
        return paramVa;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringWriter str = new StringWriter();
        PrintWriter out = new PrintWriter(str);

        out.println("struct {");
        out.println("p = " + Util.toHexString(paramP, ' ') + ";");
        out.println("g = " + Util.toHexString(paramG, ' ') + ";");
        out.println("va = " + Util.toHexString(paramVa, ' ') + ";");
        out.println("} ServerBDHParams;");

        String result = str.toString();
        return result;
    }
}
