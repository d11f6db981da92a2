package by.peltelin.net.tls;

import by.peltelin.crypto.pkcs11.provider.ByteArrayUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import sun.security.util.Debug;

/**
 * Logging and byte helpers of the TLS provider. Logging is switched on with
 * {@code -Djava.security.debug=avtls} ({@code avtlsdata}: also the raw socket reads, {@code avtlstrash}: also the
 * ignored exceptions).
 */
final class Util {

	private static final Debug debug = Debug.getInstance("avtls");

	private static final boolean debugData = debug != null && Debug.isOn("avtlsdata");

	private static final boolean debugTrash = debug != null && Debug.isOn("avtlstrash");

	private static final SimpleDateFormat logSDF = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");

	private static final String HEX = "0123456789ABCDEF";

	private Util() {
	}

	static boolean isDebug() {
		return debug != null;
	}

	static boolean isDebugData() {
		return debugData;
	}

	static boolean isDebugTrash() {
		return debugTrash;
	}

	static void log(String message) {
		if (debug != null) {
			debug.println(logSDF.format(new Date()) + " [" + Thread.currentThread().getName() + "]  " + message);
		}
	}

	/**
	 * Logs the message with the stack trace of the caller.
	 */
	static void logTrace(String message) {
		if (debug != null) {
			StringWriter trace = new StringWriter();
			new Throwable(message).printStackTrace(new PrintWriter(trace));
			log(trace.toString());
		}
	}

	static String toHexString(byte[] bytes, char separator) {
		return toHexString(bytes, separator, 0);
	}

	static String toHexString(byte[] bytes, char separator, int lineLength) {
		return bytes == null ? "null" : toHexString(bytes, 0, bytes.length, separator, lineLength);
	}

	/**
	 * Hex form of {@code len} bytes from {@code off}, separated by {@code separator}, {@code lineLength} bytes a
	 * line (0: one line).
	 */
	static String toHexString(byte[] bytes, int off, int len, char separator, int lineLength) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder result = new StringBuilder(len * 3);
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				result.append(lineLength > 0 && i % lineLength == 0 ? '\n' : separator);
			}
			int b = bytes[off + i];
			result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		return result.toString();
	}

	/**
	 * Reads exactly {@code length} bytes.
	 */
	static byte[] read(InputStream in, int length) throws IOException {
		byte[] result = new byte[length];
		for (int done = 0; done < length;) {
			int count = in.read(result, done, length - done);
			if (count < 0) {
				throw new EOFException("Unexpected end of input stream.");
			}
			done += count;
		}
		return result;
	}

	/**
	 * Throws if fewer than {@code length} bytes are left in the (in-memory) stream.
	 */
	static void checkAvailable(int length, InputStream in) throws IOException {
		if (in.available() < length) {
			throw new IOException("Invalid length " + length + ": only " + in.available() + " bytes left.");
		}
	}

	static String[] list2StringArray(List<?> list) {
		String[] result = new String[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i).toString();
		}
		return result;
	}

	static int unixTime() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	static void reverse(byte[] bytes) {
		ByteArrayUtil.reverse(bytes);
	}

	@SuppressWarnings("removal")
	static javax.security.cert.X509Certificate convert(java.security.cert.Certificate certificate)
			throws CertificateEncodingException, javax.security.cert.CertificateException {
		return javax.security.cert.X509Certificate.getInstance(certificate.getEncoded());
	}
}
