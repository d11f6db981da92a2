/*
 * Carries the server's public key for the DHT exchange and writes it as its encoded form behind a
 * two-byte big-endian length prefix; toString prints the same encoded bytes in hex.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.PublicKey;

class ServerDHTParams implements Constructed {

    private final PublicKey serverPublicKey;

    ServerDHTParams(PublicKey serverPublicKey) {
        this.serverPublicKey = serverPublicKey;
    }

    public void write(OutputStream out) throws IOException {
        // The bytes come from getEncoded, so the length written is that of the key's standard
        // encoding, e.g. a 91-byte encoding gives 0x00 then 0x5B.
        byte[] encoded = serverPublicKey.getEncoded();
        out.write((encoded.length >>> 8) & 0xff);
        out.write((encoded.length) & 0xff);
        out.write(encoded);
    }

    public static ServerDHTParams read(InputStream is) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the serverPublicKey
     */
    public PublicKey getServerPublicKey() {
        return serverPublicKey;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringWriter str = new StringWriter();
        PrintWriter out = new PrintWriter(str);

        out.println("serverPublicKey = " + Util.toHexString(serverPublicKey.getEncoded(), ' ') + ";");
        String result = str.toString();
        return result;
    }
}
