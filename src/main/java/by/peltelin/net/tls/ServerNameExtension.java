/*
 * Implements the server name extension with ID 0, a map from name type to name value: host names
 * are decoded as ASCII strings and other types are kept as raw bytes. read parses a list with a
 * two-byte length whose entries are a one-byte type followed by a value with a two-byte length,
 * and it records the order in which types first appear. getEncoded writes the entries back with
 * the same framing and follows that order when it exists. The nested NameType, HostName and
 * UnknownName types each read and write their own part of an entry.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class ServerNameExtension extends Extension {

    public static final int ID = 0;

    /**
     * NameType does not override equals or hashCode, so keys compare by identity: the shared
     * HOSTNAME instance matches across reads, while each unknown type that is read is a new
     * instance and never matches an earlier key.
     */
    private Map<NameType, Constructed> names = new HashMap<NameType, Constructed>();

    /**
     * List of the name types.
     * The list saves the order in which the initial input data were sorted.
     * null: order is not important
     */
    private Set<NameType> order;

    /**
     * Entries are copied into this object's own map, and order stays null, so encoding and
     * printing follow the HashMap's key order.
     */
    public ServerNameExtension(Map<NameType, Constructed> names) {
        super(ID);
        this.names.putAll(names);
    }

    private ServerNameExtension(Map<NameType, Constructed> names, Set<NameType> order) {
        super(ID);
        this.names.putAll(names);
        this.order = order;
    }

    public static ServerNameExtension read(InputStream is) throws IOException {
        DataInputStream din = new DataInputStream(is);
        int namesLength = din.readUnsignedShort();
        Util.checkAvailable(namesLength, is);
        byte[] buf = new byte[namesLength];
        din.readFully(buf);
        Map<NameType, Constructed> names = new HashMap<NameType, Constructed>();
        Set<NameType> order = new LinkedHashSet<NameType>();
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        // An IOException from the nested reads passes on unchanged; any other exception becomes an
        // Error carrying only its text.
        try {
            while (bais.available() > 0) {
                NameType nameType = NameType.read(bais);
                // A type's first appearance fixes its place in the LinkedHashSet, which keeps
                // insertion order for getEncoded and toString.
                if (!names.containsKey(nameType)) {
                    order.add(nameType);
                    if (nameType == NameType.HOSTNAME) {
                        names.put(nameType, HostName.read(bais));
                    } else {
                        names.put(nameType, UnknownName.read(bais));
                    }
                }
            }
        } catch(IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
            throw new Error(ex.toString());
        }
        return new ServerNameExtension(names, order);
    }

    @Override
    public byte[] getEncoded() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Entries are written to temp first because the list's two-byte total length must precede
        // them, e.g. one 11-character host name gives 1 + 2 + 11 = 14, written as 0x00 0x0E.
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        for (NameType nameType : order == null ? names.keySet() : order) {
            temp.write(nameType.getEncoded());
            names.get(nameType).write(temp);
        }
        int len = temp.size();
        baos.write((len >>> 8) & 0xff);
        baos.write((len) & 0xff);
        baos.write(temp.toByteArray());
        return baos.toByteArray();
    }

    public Map<NameType, Constructed> getNames() {
        return names;
    }   

    @Override
    public String toString() {
        StringWriter str = new StringWriter();
        PrintWriter out = new PrintWriter(str);

        out.println("struct {");
        out.println("list { ");
        for (NameType nameType : order == null ? names.keySet() : order) {
            out.println("struct {");
            out.println("name_type = " + nameType + ";");
            out.println("name = " + names.get(nameType) + ";");
            out.println("} ServerName;");
        }

        out.println("} names;");
        out.print("} ServerNameExtension;");

        String result = str.toString();
        return result;
    }   

    /**
     * One-byte name type: value 0 maps to the shared HOSTNAME constant and any other value to a
     * new instance.
     */
    static final class NameType implements Enumerated {

        static final NameType HOSTNAME = new NameType(0);

        private final int value;

        public NameType(int value) {
            this.value = value;
        }

        public static NameType read(InputStream in) throws IOException {
            int i = in.read();
            if (i == -1) {
                throw new EOFException("Unexpected end of input stream.");
            }
            switch (i & 0xff) {
                case 0 : return HOSTNAME;
                default : return new NameType(i);
            }
        }

        public byte[] getEncoded() {
            // Only the low eight bits of value are written, e.g. 256 would encode as 0.
            return new byte[] { (byte)value };
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            switch (value) {
                case 0  : return "host_name";
                default : return "unknown(" + value + ")";
            }
        }
    }

    /**
     * Host name entry, encoded as a two-byte big-endian length followed by ASCII bytes.
     */
    static final class HostName implements Constructed {

        private static final String ENCODING = "ASCII";

        private String hostname;

        public HostName(String hostname) {
            this.hostname = hostname;
        }

        public static HostName read(InputStream in) throws IOException {
            DataInputStream din = new DataInputStream(in);
            int len = din.readUnsignedShort();
            Util.checkAvailable(len, in);
            byte[] name = new byte[len];
            din.readFully(name);
            return new HostName(new String(name, ENCODING));
        }

        public String getHostname() {
            return hostname;
        }

        public void write(OutputStream out) throws IOException {
            // getBytes with the ASCII charset replaces each character outside that charset with a
            // substitute byte, so such names do not come back unchanged.
            byte[] name = hostname.getBytes(ENCODING);
            out.write((name.length >>> 8) & 0xff);
            out.write((name.length) & 0xff);
            out.write(name);
        }

        @Override
        public String toString() {
            return hostname;
        }   
    }

    /**
     * Name of any type other than host name, kept as raw bytes with the same two-byte length
     * framing; toString shows the bytes in hex.
     */
    static final class UnknownName implements Constructed {

        private byte[] name;

        public UnknownName(byte[] name) {
            this.name = name;
        }

        public static UnknownName read(InputStream in) throws IOException {
            DataInputStream din = new DataInputStream(in);
            int len = din.readUnsignedShort();
            Util.checkAvailable(len, in);
            byte[] name = new byte[len];
            din.readFully(name);
            return new UnknownName(name);
        }

        public byte[] getName() {
            return name;
        }

        public void write(OutputStream out) throws IOException {
            out.write((name.length >>> 8) & 0xff);
            out.write((name.length) & 0xff);
            out.write(name);
        }

        @Override
        public String toString() {
            return Util.toHexString(name, ' ');
        }   
    }
}
