/*
 * Holds a 32-bit time value and a byte array, and converts them to and from a wire form of four
 * big-endian time bytes followed by the array; read parses the layout that write produces,
 * getEncoded captures write's output in memory, and toString prints a struct-style text dump.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

class Random implements Constructed {
  private int gmtUnixTime;
  private byte[] randomBytes;
  static final int RANDOM_BYTES_LENGTH = 28;

  Random(int gmtUnixTime, byte[] randomBytes) {
    this.gmtUnixTime = gmtUnixTime;
    // The clone keeps later changes to the caller's array from altering this value.
    this.randomBytes = randomBytes.clone();
  }

  public void write(OutputStream out) throws IOException {
    // The time goes out most significant byte first, so 0x01020304 is written as 01 02 03 04.
    out.write((gmtUnixTime >>> 24) & 0xff);
    out.write((gmtUnixTime >>> 16) & 0xff);
    out.write((gmtUnixTime >>> 8) & 0xff);
    out.write(gmtUnixTime & 0xff);
    out.write(randomBytes);
  }

  public static Random read(InputStream is) throws IOException {
    Random result = null;

    // Java evaluates the operands left to right, so the first byte read lands in the top 8 bits,
    // matching write's order.
    int time = ((is.read() & 0xff) << 24) | ((is.read() & 0xff) << 16) | ((is.read() & 0xff) << 8) | (is.read() & 0xff);
    byte[] buffer = new byte[RANDOM_BYTES_LENGTH];
    is.read(buffer);

    result = new Random(time, buffer);

    return result;
  }

  @Override
  public String toString() {
    String result = null;

    StringWriter str = new StringWriter();
    PrintWriter out = new PrintWriter(str);

    out.println("struct {");
    out.println("gmtUnixTime = " + gmtUnixTime + ";");
    out.println("randomBytes = " + Util.toHexString(randomBytes, ' ') + ";");
    out.print("} Random;");

    result = str.toString();

    return result;
  }
  
  public byte[] getEncoded() throws IOException{
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The result is 4 bytes plus randomBytes' length, which is 32 for a 28-byte array.
    write(baos);
    byte[] result = baos.toByteArray(); 
    return result;
  }
}
