package by.peltelin.crypto.pkcs11.provider;

import java.io.IOException;
import java.math.BigInteger;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * This class helps to encode (type-length-value TLV structure) parameters in a DER output stream.
 */
public class KeyParametersDerEncoder {

	private KeyParametersDerEncoder() {
		// Not supported.
	}

	/**
	 * Clone method is not supported.
	 * 
	 * @throws CloneNotSupportedException
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Puts EXPLICIT TLV of the data to the DER stream.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @param index
	 *            the numeric identifier (tag) of the value.
	 * @param data
	 *            the data stream.
	 * @throws IOException
	 *             on any problem with the DER stream.
	 */
	public static void putExplicit(DerOutputStream out, int index, DerOutputStream data) throws IOException {
		out.write(DerValue.createTag((byte) 0x80, true, (byte) index), data);
	}

	/**
	 * Puts IMPLICIT TLV of the integer value to the DER stream.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @param index
	 *            the numeric identifier (tag) of the value.
	 * @param data
	 *            the integer value.
	 * @throws IOException
	 *             on any problem with the DER stream.
	 */
	public static void putImplicitInteger(DerOutputStream out, int index, BigInteger data) throws IOException {
		DerOutputStream tmp = new DerOutputStream();
		tmp.putInteger(data);
		out.writeImplicit(DerValue.createTag((byte) 0x80, false, (byte) index), tmp);
	}

	/**
	 * Puts IMPLICIT TLV of the integer value to the DER stream.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @param index
	 *            the numeric identifier (tag) of the value.
	 * @param data
	 *            the integer value.
	 * @throws IOException
	 *             on any problem with the DER stream.
	 */
	public static void putImplicitInteger(DerOutputStream out, int index, int data) throws IOException {
		DerOutputStream tmp = new DerOutputStream();
		tmp.putInteger(data);
		out.writeImplicit(DerValue.createTag((byte) 0x80, false, (byte) index), tmp);
	}

	/**
	 * Puts IMPLICIT TLV of the integer value to the DER stream.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @param index
	 *            the numeric identifier (tag) of the value.
	 * @param data
	 *            the integer value.
	 * @throws IOException
	 *             on any problem with the DER stream.
	 */
	public static void putImplicitInteger(DerOutputStream out, Integer index, BigInteger data) throws IOException {
		putImplicitInteger(out, index.intValue(), data);
	}

	/**
	 * Puts IMPLICIT TLV of the integer value to the DER stream.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @param index
	 *            the numeric identifier (tag) of the value.
	 * @param data
	 *            the integer value.
	 * @throws IOException
	 *             on any problem with the DER stream.
	 */
	public static void putImplicitInteger(DerOutputStream out, Integer index, int data) throws IOException {
		putImplicitInteger(out, index.intValue(), data);
	}

	/**
	 * Puts IMPLICIT TLV of the integer value (as byte array) to the DER stream.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @param index
	 *            the numeric identifier (tag) of the value.
	 * @param data
	 *            the integer value.
	 * @throws IOException
	 *             on any problem with the DER stream.
	 */
	public static void putImplicitInteger(DerOutputStream out, Integer index, byte[] data) throws IOException {
		putImplicitInteger(out, index.intValue(), new BigInteger(data));
	}

}
