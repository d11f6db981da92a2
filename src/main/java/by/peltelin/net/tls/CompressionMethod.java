/*
 * Represents the one-byte compression method code. Codes 0 and 1 map to the shared NULL and ZLIB
 * instances, and any other code read from the wire becomes a new unnamed instance.
 */
package by.peltelin.net.tls;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * <code>
 * enum {<br/>
 * <ul>
 * <li>null(0), z_lib(1), (255)<br/>
 * </ul>
 * } CompressionMethod;<br/>
 * </code>
 */
class CompressionMethod implements Enumerated {

	static final CompressionMethod NULL = new CompressionMethod(0, "NULL");
	static final CompressionMethod ZLIB = new CompressionMethod(1, "ZLIB");

	private final int value;
	private final String name;

	private CompressionMethod(final int value, final String name) {
		this.value = value;
		this.name = name;
	}

	@Override
	public byte[] getEncoded() {
		return new byte[] { (byte) value };
	}

	@Override
	public int getValue() {
		return value;
	}

	public static CompressionMethod read(InputStream is) throws IOException {
		CompressionMethod result = null;
		int value = is.read();

		if (value == -1)
			throw new EOFException("Unexpected end of input stream.");

		// Known codes return the shared constants, so they can be compared by reference. Any other
		// byte yields a fresh instance with a null name, which prints as "UNKNOWN {n}".
		switch (value & 0xFF) {
		case 0:
			result = NULL;
			break;

		case 1:
			result = ZLIB;
			break;

		default:
			result = new CompressionMethod(value, null);
		}

		return result;
	}

	/**
	 * The name lookup ignores case, so "zlib" returns ZLIB. Null input returns null, and any other
	 * name throws.
	 */
	public static CompressionMethod getInstance(String compressionMethodName) {
		if (compressionMethodName == null)
			return null;

		if (compressionMethodName.equalsIgnoreCase(NULL.getName()))
			return NULL;

		if (compressionMethodName.equalsIgnoreCase(ZLIB.getName()))
			return ZLIB;

		throw new IllegalArgumentException("Unknown compression method: " + compressionMethodName + ".");
	}

	@Override
	public String toString() {
		if (getName() != null) {
			return getName();
		}

		return "UNKNOWN {" + value + "}";
	}

	public String getName() {
		return name;
	}
}
