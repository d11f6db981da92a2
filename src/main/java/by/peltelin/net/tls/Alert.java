/*
 * Models a TLS alert as a pair: level and description. Both are one-byte enumerations. Outgoing
 * alerts are built by name through fatal or warn. Incoming ones are read as two bytes and mapped
 * back to known constants. Unknown codes still yield an unnamed instance, so parsing never fails
 * on the value.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * <code>
 * struct {<br/>
 * <ul>
 *   AlertLevel level;<br/>
 *   AlertDescription description;<br/>
 * </ul>
 * } Alert;<br/>
 * </code>
 */
final class Alert implements Constructed {

	private final Level level;
	private final Description description;

	private Alert(Level level, Description description) {
		this.level = level;
		this.description = description;
	}

	/**
	 * @param name
	 *            RFC 5246 name of the description, e.g. "handshake_failure"
	 */
	static Alert fatal(String name) {
		return new Alert(Level.FATAL, Description.getInstance(name));
	}

	static Alert warn(String name) {
		return new Alert(Level.WARNING, Description.getInstance(name));
	}

	static Alert read(InputStream in) throws IOException {
		byte[] encoded = Util.read(in, 2);
		// Masks each byte with 0xff to get 0..255. For example, bytes 0x02 0x28 give fatal
		// handshake_failure.
		return new Alert(Level.getInstance(encoded[0] & 0xff), Description.getInstance(encoded[1] & 0xff));
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(getEncoded());
	}

	byte[] getEncoded() {
		// Two bytes, level first. For example, fatal("bad_certificate") encodes as {2, 42}.
		return new byte[] { (byte) level.getValue(), (byte) description.getValue() };
	}

	Level getLevel() {
		return level;
	}

	Description getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return level + " " + description;
	}

	static final class Level implements Enumerated {

		static final Level WARNING = new Level(1, "warning");
		static final Level FATAL = new Level(2, "fatal");

		private final int value;
		private final String name;

		private Level(int value, String name) {
			this.value = value;
			this.name = name;
		}

		static Level getInstance(int value) {
			if (value == WARNING.value)
				return WARNING;
			if (value == FATAL.value)
				return FATAL;
			// Values 1 and 2 return the shared constants. Any other value gets a fresh unnamed
			// instance, so identity comparison works only for the two known levels.
			return new Level(value, null);
		}

		@Override
		public byte[] getEncoded() {
			return new byte[] { (byte) value };
		}

		@Override
		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			return name != null ? name : "unknown(" + value + ")";
		}
	}

	/**
	 * Alert descriptions of RFC 5246, 7.2.
	 */
	static final class Description implements Enumerated {

		/**
		 * close_notify is the only description exposed as a constant. All others are reached
		 * through getInstance.
		 */
		static final Description CLOSE_NOTIFY = new Description(0, "close_notify");

		/**
		 * Lookup table for both getInstance methods. Every entry has a non-null name, so the name
		 * search cannot hit null.
		 */
		private static final Description[] ALL = { CLOSE_NOTIFY, new Description(10, "unexpected_message"),
				new Description(20, "bad_record_mac"), new Description(21, "decryption_failed"),
				new Description(22, "record_overflow"), new Description(30, "decompression_failure"),
				new Description(40, "handshake_failure"), new Description(41, "no_certificate"),
				new Description(42, "bad_certificate"), new Description(43, "unsupported_certificate"),
				new Description(44, "certificate_revoked"), new Description(45, "certificate_expired"),
				new Description(46, "certificate_unknown"), new Description(47, "illegal_parameter"),
				new Description(48, "unknown_ca"), new Description(49, "access_denied"),
				new Description(50, "decode_error"), new Description(51, "decrypt_error"),
				new Description(60, "export_restriction"), new Description(70, "protocol_version"),
				new Description(71, "insufficient_security"), new Description(80, "internal_error"),
				new Description(90, "user_canceled"), new Description(100, "no_renegotiation"),
				new Description(110, "unsupported_extension") };

		private final int value;
		private final String name;

		private Description(int value, String name) {
			this.value = value;
			this.name = name;
		}

		static Description getInstance(int value) {
			for (Description description : ALL)
				if (description.value == value)
					return description;
			// An unknown code keeps its number, and toString prints it as unknown(n).
			return new Description(value, null);
		}

		static Description getInstance(String name) {
			for (Description description : ALL)
				if (description.name.equals(name))
					return description;
			// Looking up by name is strict: an unlisted name throws. Incoming codes, by contrast,
			// never throw.
			throw new IllegalArgumentException("Unknown alert description: " + name + ".");
		}

		@Override
		public byte[] getEncoded() {
			return new byte[] { (byte) value };
		}

		@Override
		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			return name != null ? name : "unknown(" + value + ")";
		}
	}
}
