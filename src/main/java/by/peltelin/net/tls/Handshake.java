/*
 * Parses and writes TLS handshake messages, each made of a one-byte type, a three-byte big-endian
 * body length and the body. read gets the type through Type.read, buffers exactly the stated
 * number of body bytes, and hands that buffer to the parser for the type, along with the protocol
 * version and cipher suite some parsers take. write encodes the body first so that its length can
 * be put ahead of it. Known Type values are shared constants compared by identity, so the dispatch
 * in read depends on Type.read returning those same objects.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pairs a handshake type with its parsed body; the body is null for messages that carry no
 * content, such as hello_request and server_hello_done as read here.
 */
final class Handshake implements Constructed {

  final private Type type;
  final private Body body;

  Handshake(Type type, Body body) {
    this.type = type;
    this.body = body;
  }
  
  interface Body extends Constructed {
  }

  /**
   * The constructor is private, so an instance is either one of the constants below or a one-off
   * object that read makes for an unlisted code. No equals is defined, so two Types match only
   * when they are the same object.
   */
  static class Type implements Enumerated {
    final private int value;

    static final Type HELLO_REQUEST = new Type(0);
    static final Type CLIENT_HELLO = new Type(1);
    static final Type SERVER_HELLO = new Type(2);
    static final Type CERTIFICATE = new Type(11);
    static final Type SERVER_KEY_EXCHANGE = new Type(12);
    static final Type CERTIFICATE_REQUEST = new Type(13);
    static final Type SERVER_HELLO_DONE = new Type(14);
    static final Type CERTIFICATE_VERIFY = new Type(15);
    static final Type CLIENT_KEY_EXCHANGE = new Type(16);
    static final Type FINISHED = new Type(20);
    static final Type CERTIFICATE_URL = new Type(21);
    static final Type CERTIFICATE_STATUS = new Type(22);

    private Type(int value) {
      this.value = value;
    }

    public byte[] getEncoded() {
      return new byte[] { (byte) value };
    }

    public static Type read(InputStream is) throws IOException {
      Type result = null;
      int code = is.read();
      // InputStream.read returns -1 at end of stream, and that case is reported as EOFException
      // rather than mapped to a type.
      if (code == -1) {
        throw new EOFException("Unexpected end of input stream.");
      }

      switch (code & 0xff) {
      case 0:
        result = HELLO_REQUEST;
        break;
      case 1:
        result = CLIENT_HELLO;
        break;
      case 2:
        result = SERVER_HELLO;
        break;
      case 11:
        result = CERTIFICATE;
        break;
      case 12:
        result = SERVER_KEY_EXCHANGE;
        break;
      case 13:
        result = CERTIFICATE_REQUEST;
        break;
      case 14:
        result = SERVER_HELLO_DONE;
        break;
      case 15:
        result = CERTIFICATE_VERIFY;
        break;
      case 16:
        result = CLIENT_KEY_EXCHANGE;
        break;
      case 20:
        result = FINISHED;
        break;
      case 21:
        result = CERTIFICATE_URL;
        break;
      case 22:
        result = CERTIFICATE_STATUS;
        break;
      default:
        // Unknown handshake types are kept with their raw code.
        result = new Type(code);
      }

      return result;
    }

    @Override
    public String toString() {
      // An unlisted code prints with its number, so code 99 gives unknown(99).
      switch (value) {
      case 0:
        return "hello_request";
      case 1:
        return "client_hello";
      case 2:
        return "server_hello";
      case 11:
        return "certificate";
      case 12:
        return "server_key_exchange";
      case 13:
        return "certificate_request";
      case 14:
        return "server_hello_done";
      case 15:
        return "certificate_verify";
      case 16:
        return "client_key_exchange";
      case 20:
        return "finished";
      case 21:
        return "certificate_url";
      case 22:
        return "certificate_status";
      default:
        return "unknown(" + value + ")";
      }
    }

    public int getValue() {
      return value;
    }
  }

  public Type getType() {
    return type;
  }
  
  Body getBody() {
    return body;
  }

  /**
   * Reads one whole handshake message. The body bytes are taken in full before parsing, so a body
   * parser works on its own stream and cannot consume bytes of the next message. Types with no
   * parser here, including certificate_url, certificate_status and unknown codes, raise
   * RuntimeException after their body has already been removed from the stream.
   */
  public static Handshake read(InputStream is, ProtocolVersion protocolVersion, CipherSuite cipherSuite) throws IOException {
    Handshake result = null;

    Type type = Type.read(is);
    int bodyLength = readBodyLength(is);
    byte[] bodyBuffer = Util.read(is, bodyLength);
    ByteArrayInputStream bais = new ByteArrayInputStream(bodyBuffer);

    Body body = null;
    // For hello_request and server_hello_done any body bytes present are read and dropped, and
    // body stays null.
    if (type == Type.HELLO_REQUEST) {
      // HelloRequest has no body
    } else if (type == Type.CLIENT_HELLO) {
      body = ClientHello.read(bais);
    } else if (type == Type.SERVER_HELLO) {
      body = ServerHello.read(bais);
    } else if (type == Type.CLIENT_KEY_EXCHANGE) {
      body = ClientKeyExchange.read(bais, protocolVersion, cipherSuite);
    } else if (type == Type.SERVER_KEY_EXCHANGE) {
      body = ServerKeyExchange.read(bais, protocolVersion, cipherSuite);
    } else if (type == Type.CERTIFICATE) {
      body = Certificate.read(bais, protocolVersion, cipherSuite);
    } else if (type == Type.SERVER_HELLO_DONE) {
      // Nothing to read
    } else if (type == Type.FINISHED) {
      body = Finished.read(bais, protocolVersion, cipherSuite);
    } else if (type == Type.CERTIFICATE_REQUEST) {
      body = CertificateRequest.read(bais, protocolVersion, cipherSuite);
    } else if (type == Type.CERTIFICATE_VERIFY) {
      body = CertificateVerify.read(bais, protocolVersion, cipherSuite);
    } else {
      throw new RuntimeException("HANDSHAKE TYPE " + type + " not implemented yet.");
    }

    result = new Handshake(type, body);

    return result;
  }

  /**
   * Decodes the 24-bit big-endian length, so bytes 00 01 2C give 256 + 44 = 300. A single read
   * call has to return all three bytes; otherwise IOException is thrown.
   */
  private static int readBodyLength(InputStream is) throws IOException {
    int result = 0;

    final byte buffer[] = new byte[3];
    int length = is.read(buffer);
    if (length != buffer.length) {
      throw new IOException("Failed to read body length bytes.");
    }
    result = ((buffer[0] & 0xff) << 16) | ((buffer[1] & 0xff) << 8) | (buffer[2] & 0xff);
    return result;
  }

  /**
   * The body is first encoded into a memory buffer because its length has to come before it, so a
   * 300-byte body is preceded by the length bytes 00 01 2C. A null body is written as length zero
   * with nothing after it.
   */
  public void write(OutputStream out) throws IOException {
    out.write(type.getEncoded());

    if (body == null) {
      out.write(0); // byte_hi;
      out.write(0); // byte_mid;
      out.write(0); // byte_lo;
    } else {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      body.write(baos);
      byte[] bodyEnc = baos.toByteArray();
      out.write(((bodyEnc.length >>> 16) & 0xff)); // byte_hi;
      out.write(((bodyEnc.length >>> 8) & 0xff)); // byte_mid;
      out.write((bodyEnc.length & 0xff)); // byte_lo;
      out.write(bodyEnc);
    }
  }

  // -- <Object> methods.

  @Override
  public String toString() {
    // The body part shows the text null when there is no body.
    String result = null;

    StringBuffer sb = new StringBuffer();
    sb.append("type = \n" + type + ";\n");
    sb.append("struct {\n" + body + "} Body\n");
    result = sb.toString();

    return result;
  }
}
