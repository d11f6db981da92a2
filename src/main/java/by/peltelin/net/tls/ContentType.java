/*
 * Maps the one-byte record content type to shared constants. read returns the matching constant
 * for a known code and a new instance for any other code. getValueString names the code for
 * toString output.
 */
package by.peltelin.net.tls;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * <code>
 * enum {<br/>
 * <ul>
 *   change_cipher_spec(20), alert(21), handshake(22),<br/>
 *   application_data(23), (255)<br/>
 * </ul>
 * } ContentType;<br/>
 * </code>
 */
class ContentType implements Enumerated {

	/**
	 * Besides the four record types, 0x01 is also recognized, as CLIENT_HELLO_V2.
	 */
	public final static ContentType CLIENT_HELLO_V2 = new ContentType(0x01);
	public final static ContentType CHANGE_CIPHER_SPEC = new ContentType(0x14);
	public final static ContentType ALERT = new ContentType(0x15);
	public final static ContentType HANDSHAKE = new ContentType(0x16);
	public final static ContentType APPLICATION_DATA = new ContentType(0x17);

	private final int value;
	/**
	 * Encoded once at construction; getEncoded returns this same array on every call.
	 */
	private final byte encoded[];

	private ContentType(final int value) {
		this.value = value;
		this.encoded = new byte[] { (byte) value };
	}

	@Override
	public byte[] getEncoded() {
		return encoded;
	}

	@Override
	public int getValue() {
		return value;
	}

	public static ContentType read(InputStream is) throws IOException {
		int value = is.read();

		// End of stream is turned into an EOFException instead of being returned as -1.
		if (value == -1) {
			if (Util.isDebug()) {
				Util.log("Invalid -1 data byte received. Throw excetpion.");
			}
			throw new EOFException("Unexpected end of input stream.");
		}

		switch (value & 0xFF) {
		case 0x01:
			return CLIENT_HELLO_V2;
		case 0x14:
			return CHANGE_CIPHER_SPEC;

		case 0x15:
			return ALERT;

		case 0x16:
			return HANDSHAKE;

		case 0x17:
			return APPLICATION_DATA;

		// Unknown codes get a new instance each time, so such instances never compare equal by
		// reference; getValueString reports them as "UNKNOWN".
		default:
			return new ContentType(value);
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("ContentType [value=");
		buffer.append(value);
		buffer.append(", getEncoded()=0x");
		// Prints the single encoded byte in hex, so HANDSHAKE shows value 22 and encoded 0x16.
		buffer.append(this.getEncoded() != null ? ByteArrayUtil.toHexString(this.getEncoded()) : null);
		buffer.append(", getValueString()=");
		buffer.append(getValueString());
		buffer.append("]");
		return buffer.toString();
	}

	public String getValueString() {
		switch (value & 0xFF) {
		case 0x01:
			return "CLIENT_HELLO_V2";
		case 0x14:
			return "CHANGE_CIPHER_SPEC";

		case 0x15:
			return "ALERT";

		case 0x16:
			return "HANDSHAKE";

		case 0x17:
			return "APPLICATION_DATA";

		default:
			return "UNKNOWN";
		}
	}
}
