/*
 * Represents the ServerHello handshake body: protocol version, server random, session ID, cipher
 * suite, compression method and an optional list of extensions. write emits these fields in that
 * order, and read parses them back in the same order by handing each field to its own read method.
 * Extensions form one block with a two-byte total length. write includes the block only when the
 * list is not null, and read parses it only if the stream still reports available bytes.
 * getExtensionById finds an extension by its numeric ID.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

class ServerHello implements Handshake.Body {

    private final ProtocolVersion protocolVersion;
    private final Random random;
    private final SSLSession.ID sessionID;
    private final CipherSuite cipherSuite;
    private final CompressionMethod compressionMethod;
    private final List<Extension> extensions;

    ServerHello(ProtocolVersion protocolVersion,
            Random random,
            SSLSession.ID sessionID,
            CipherSuite cipherSuite,
            CompressionMethod compressionMethod,
            List<Extension> extensions) {
        this.protocolVersion = protocolVersion;
        this.random = random;
        this.sessionID = sessionID;
        this.cipherSuite = cipherSuite;
        this.compressionMethod = compressionMethod;
        // The list is copied so later changes to the caller's list do not show here; null is kept
        // and means no extensions block is written.
        this.extensions = extensions == null ? null : new ArrayList<Extension>(extensions);
    }

    public void write(OutputStream out) throws IOException {
        protocolVersion.write(out);
        random.write(out);
        sessionID.write(out);
        out.write(cipherSuite.getEncoded());
        out.write(compressionMethod.getEncoded());
        if (extensions != null) {
            // Extensions go to a buffer first because the block's total length must precede them,
            // e.g. extensions of 5 and 9 bytes give the prefix 0x00 0x0E.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (Extension extension : extensions) {
                extension.write(baos);
            }
            out.write(baos.size() >>> 8 & 0xFF);
            out.write(baos.size() & 0xFF);
            baos.writeTo(out);
        }
    }

    public static Handshake.Body read(InputStream is) throws IOException {
        Handshake.Body result = null;
        ProtocolVersion protocolVersion = ProtocolVersion.read(is);
        Random random = Random.read(is);
        SSLSession.ID sessionID = SSLSession.ID.read(is);
        CipherSuite cipherSuite = CipherSuite.read(is);
        CompressionMethod compressionMethod = CompressionMethod.read(is);
        // read always produces a non-null list, empty when no extension bytes follow, so writing a
        // parsed hello emits a zero-length extensions block.
        List<Extension> extensions = new ArrayList<Extension>();
        // Whether extensions are present is decided by available(), so this relies on the stream
        // reporting exactly the bytes left in this body.
        if (is.available() > 0) {
            DataInputStream din = new DataInputStream(is);
            int extLen = din.readUnsignedShort();
            Util.checkAvailable(extLen, is);
            byte[] buf = new byte[extLen];
            din.readFully(buf);
            // The block is copied into its own buffer so that each Extension.read stops at the
            // block's end instead of running into the data that follows.
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            while (bais.available() > 0) {
                extensions.add(Extension.read(bais));
            }
        }
        result = new ServerHello(protocolVersion, random, sessionID, cipherSuite, compressionMethod, extensions);
        return result;
    }

    /**
     * @return the protocolVersion
     */
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * @return the cipherSuite
     */
    public CipherSuite getCipherSuite() {
        return cipherSuite;
    }

    /**
     * @return the compressionMethod
     */
    public CompressionMethod getCompressionMethod() {
        return compressionMethod;
    }

    /**
     * @return the random
     */
    public Random getRandom() {
        return random;
    }

    /**
     * @return the sessionID
     */
    public SSLSession.ID getSessionID() {
        return sessionID;
    }
    
    /**
     * @return the extensions
     */
    public List<Extension> getExtensions() {
        return extensions;
    }

    /**
     * Returns the first extension whose ID matches, or null when none matches or the list is null
     * or empty.
     */
    public Extension getExtensionById(int id) {
        if (extensions != null && !extensions.isEmpty()) {
            for (Extension extension: extensions) {
                if (id == extension.getId()) {
                    return extension;
                }
            }
        } else {
            return null;
        }
        return null;
    }   

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String result = null;
        StringWriter str = new StringWriter();
        PrintWriter out = new PrintWriter(str);

        out.println("struct {");
        out.println("protocolVersion = " + protocolVersion);
        out.println(random);
        out.println("sessionID = " + sessionID);
        out.println("cipherSuite = " + cipherSuite);
        out.println("compressionMethod = " + compressionMethod);
        if (extensions != null) {
            out.println("list { ");
            for (Extension extension : extensions) {
                out.println(extension);
            }
            out.println("} Extensions;");
        }
        out.println("} ServerHello;");

        result = str.toString();
        return result;
    }   
}
