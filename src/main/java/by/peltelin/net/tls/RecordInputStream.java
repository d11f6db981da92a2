/*
 * Reads TLS records from the wrapped stream one at a time and hands out the payload of the
 * buffered record, filtered by content type. readFragment pulls the next record and, once the
 * connection state is current, runs it through the security parameters. It may also hand handshake
 * records to the socket for renegotiation before reading on. The buffered record and the read
 * offset count are shared by the read methods and available(), and a new record is fetched only
 * when the previous one is used up. setState must be called before the first record is read, and
 * setSecurityParameters before the state becomes current.
 */
package by.peltelin.net.tls;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class RecordInputStream extends FilterInputStream {

	/**
	 * Last record read; its fragment is handed out piece by piece and replaced only once count
	 * reaches its length.
	 */
	private TLSText text;
	private int count;
	private SSLSocket.ConnectionState state;
	/**
	 * When non-null, records carrying any other version are not returned to callers.
	 */
	private ProtocolVersion expectedProtocolVersion;
	private SecurityParametersIntf sc;
	private SSLSocket socket;

	RecordInputStream(InputStream in, SSLSocket socket) {
		super(in);
		this.socket = socket;
		this.text = null;
		this.count = 0;
	}

	@Override
	public synchronized int read() throws IOException {
		return read((ContentType) null);
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(null, b);
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		return read(null, b, off, len);
	}

	public int read(ContentType contentType) throws AlertException, IOException {
		byte[] b = new byte[1];
		if (read(contentType, b) == b.length)
			return b[0] & 0xFF;
		return -1;
	}

	public int read(ContentType contentType, byte[] b) throws AlertException, IOException {
		return read(contentType, b, 0, b.length);
	}

	public int read(ContentType contentType, byte[] b, int off, int len) throws IOException, AlertException {
		if (contentType == null)
			throw new NullPointerException("contentType cannot be null.");
		if (b == null)
			throw new NullPointerException("Input bufer cannot be null.");
		if ((off < 0) || (len < 0) || (off + len > b.length))
			throw new IndexOutOfBoundsException("Invalid offset and length parameters.");
		if (len == 0)
			return 0;

		// A new record is fetched only when none is held or all of the current fragment has
		// already been consumed.
		if ((this.text == null) || (this.count >= this.text.fragment.length))
			try {
				readFragment();
			} catch (AlertException exc) {
				// A close_notify alert ends the stream: reading reports -1 instead of throwing,
				// while other alerts propagate.
				if (exc.getAlert().getDescription() == Alert.Description.CLOSE_NOTIFY) {
					if (Util.isDebug())
						Util.log("Close notify alert received.");

					return -1;
				} else
					throw exc;
			}
		// A record of another content type or version yields 0 bytes but stays buffered with count
		// unchanged, so a later call asking for the matching type still receives it.
		if ((this.text.contentType != contentType) || ((this.expectedProtocolVersion != null) && (this.text.protocolVersion != this.expectedProtocolVersion)))
			return 0;

		// Example: a 100-byte fragment with count 60 and len 64 gives size 40, after which the
		// record is used up and the next call fetches a new one.
		int size = Math.min(len, this.text.fragment.length - this.count);
		System.arraycopy(this.text.fragment, this.count, b, off, size);
		this.count += size;

		return size;
	}

	private void readFragment() throws IOException {
		TLSText text = TLSText.read(this.in);
		// Before the state is current, records are buffered as read, except alerts, which are
		// thrown at once.
		if (this.state.isCurrent()) {
			if (Util.isDebug())
				Util.log("Reading fragment. Current connection state. Fragment length = " + text.fragment.length + ".");

			if (text.contentType == ContentType.ALERT) {
				this.sc.processReadAlert(text);
			} else if (text.contentType == ContentType.APPLICATION_DATA) {
				Util.log("Reading fragment. Before process read application data.");
				this.sc.processRead(text);
				Util.log("Reading fragment. After process read application data.");
			} else if ((text.contentType == ContentType.HANDSHAKE) || (text.contentType == ContentType.CHANGE_CIPHER_SPEC)) {
				if (this.socket.getConnectionState().isCurrent()) {
					// A handshake or change-cipher-spec record on an established connection starts
					// a renegotiation. The record goes to the socket and the next record is read
					// in its place, so this record is never buffered.
					if (!this.socket.isRenewHandshake()) {
						if (text.protocolVersion.compareTo(ProtocolVersion.TLS_1_2) >= 0)
							this.sc.processRead(text);
						this.socket.renewHandshake(text);
						readFragment();
						return;
					} else {
						this.sc.processRead(text);
					}
				} else
					this.sc.processRead(text);
			} else
				throw new RuntimeException("Invalid TLS text content type: " + text.contentType + ".");
			Util.log("Read fragment end.");
		} else if (text.contentType == ContentType.ALERT)
			throw new AlertException(Alert.read(new ByteArrayInputStream(text.fragment)), false);

		// 16384 is the TLS limit of 2^14 bytes per fragment; the check runs after processing, so
		// it applies to the processed fragment.
		if (text.fragment.length > 16384)
			throw new AlertException(Alert.fatal("record_overflow"), true);

		this.text = text;
		this.count = 0;
	}

	public void setState(SSLSocket.ConnectionState state) {
		this.state = state;
	}

	public void setExpectedProtocolVersion(ProtocolVersion expectedProtocolVersion) {
		this.expectedProtocolVersion = expectedProtocolVersion;
	}

	public ProtocolVersion getLastRecordProtocolVersion() {
		if (this.text == null) {
			return null;
		}
		return this.text.protocolVersion;
	}

	public void setSecurityParameters(SecurityParametersIntf sc) {
		this.sc = sc;
	}

	@Override
	public synchronized int available() throws IOException {
		// Counts only what is left in the buffered record; the underlying stream is not consulted.
		if ((this.text == null) || (this.count >= this.text.fragment.length))
			return 0;
		return this.text.fragment.length - this.count;
	}
}
