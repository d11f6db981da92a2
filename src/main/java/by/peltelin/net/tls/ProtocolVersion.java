/*
 * Models a protocol version as a major/minor pair with a fixed two-byte encoding and an optional
 * name. The five constants are shared, and getInstance returns them for matching input, so known
 * versions can be compared with ==. Any other pair becomes a new instance without a name.
 * compareTo orders versions by major number, then by minor number.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ProtocolVersion implements Constructed, Comparable<ProtocolVersion> {
  final private int major;
  final private int minor;
  final private byte[] encoded;
  final private String name;

  /**
   * NONE uses minor -1, so it sorts below every real version and encodes its minor as the byte
   * 0xff.
   */
  public static final ProtocolVersion NONE = new ProtocolVersion("NONE", 0, -1);
  public static final ProtocolVersion SSL_3 = new ProtocolVersion("SSLv3", 3, 0);
  public static final ProtocolVersion TLS_1 = new ProtocolVersion("TLSv1", 3, 1);
  public static final ProtocolVersion TLS_1_1 = new ProtocolVersion("TLSv1.1", 3, 2);
  public static final ProtocolVersion TLS_1_2 = new ProtocolVersion("TLSv1.2", 3, 3);

  private ProtocolVersion(String name, int major, int minor) {
    this.major = major;
    this.minor = minor;
    this.name = name;
    this.encoded = new byte[] { (byte) major, (byte) minor };
  }

  public void write(OutputStream out) throws IOException {
    out.write(getEncoded());
  }

  public String getName() {
    return name;
  }

  public static ProtocolVersion read(InputStream is) throws IOException {
    ProtocolVersion result = null;
    // read() returns -1 at end of stream, and masking turns that into 255, so an exhausted stream
    // yields UNKNOWN {255,255} rather than an exception.
    int major = (is.read() & 0xff);
    int minor = (is.read() & 0xff);
    result = getInstance(major, minor);
    return result;
  }

  public static ProtocolVersion getInstance(int major, int minor) {
    if (major == 3) {
      switch (minor) {
      case 0:
        return SSL_3;
      case 1:
        return TLS_1;
      case 2:
        return TLS_1_1;
      case 3:
        return TLS_1_2;
      }
    }
    ProtocolVersion result = new ProtocolVersion(null, major, minor);
    return result;
  }

  /**
   * Matches names without regard to case. A null name gives null, while NONE and any other
   * unlisted name throw IllegalArgumentException.
   */
  public static ProtocolVersion getInstance(String protocol){
    if (protocol == null){
      return null;
    }
    
    if (protocol.equalsIgnoreCase(SSL_3.name)){
      return SSL_3;
    }; 
    
    if (protocol.equalsIgnoreCase(TLS_1.name)){
      return TLS_1;
    };
    
    if (protocol.equalsIgnoreCase(TLS_1_1.name)){
      return TLS_1_1;
    };
    
    if (protocol.equalsIgnoreCase(TLS_1_2.name)){
      return TLS_1_2;
    };
    
    throw new IllegalArgumentException("Unsupported protocol: " + protocol + ".");
      
  }
  
  // -- <Object> methods.

  @Override
  public String toString() {
    if (name != null) {
      return name;
    }

    return "UNKNOWN {" + major + "," + minor + "}";
  }

  public byte[] getEncoded() {
    return encoded;
  }

  /**
   * For example, TLSv1 {3,1} against TLSv1.2 {3,3} has equal majors and a smaller minor, so the
   * result is -1.
   */
  public int compareTo(ProtocolVersion other) {
    if (this.major == other.major && this.minor == other.minor) {
      return 0;
    }

    if (this.major == other.major) {
      return (this.minor < other.minor ? -1 : 1);
    }

    return (this.major < other.major ? -1 : 1);
  }
}
