/*
 * Splits outgoing data into TLS records of one content type and writes them to the wrapped stream.
 * Once the connection state is current, each record is passed through the security parameters
 * first. setState must be called before anything is written, and setSecurityParameters before the
 * state becomes current. setMacSize lowers the payload per record to leave room for the MAC.
 */
package by.peltelin.net.tls;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class RecordOutputStream extends FilterOutputStream {

	private ProtocolVersion protocolVersion;
	private SSLSocket.ConnectionState state;
	private SecurityParametersIntf sc;
	/**
	 * Bytes held back from each record's 16384-byte payload limit.
	 */
	private int macSize = 0;

	RecordOutputStream(OutputStream out, ProtocolVersion protocolVersion) {
		super(out);
		this.protocolVersion = protocolVersion;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		write(null, b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(null, b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		write(null, b, off, len);
	}

	public void write(ContentType contentType, int b) throws IOException {
		write(contentType, new byte[] { (byte) b });
	}

	public void write(ContentType contentType, byte[] b) throws IOException {
		write(contentType, b, 0, b.length);
	}

	public void write(ContentType contentType, byte[] b, int off, int len) throws IOException {
		if (contentType == null)
			throw new NullPointerException("contentType cannot be null.");
		if (b == null)
			throw new NullPointerException("Input data cannot be null.");
		if ((off < 0) || (len < 0) || (off + len > b.length))
			throw new IndexOutOfBoundsException("Invalid offset and length parameters.");
		if (len == 0)
			return;

		// writeFragment always reports the whole range as taken, so the loop finishes after a
		// single call.
		for (int writed = 0; writed < len; writed += writeFragment(contentType, b, off + writed, len - writed))
			;
	}

	private int writeFragment(ContentType contentType, byte[] b, int off, int len) throws IOException {
		// The range is copied so the splitter below can treat it as a whole array starting at
		// index 0.
		byte[] bb = new byte[len];
		System.arraycopy(b, off, bb, 0, len);
		writeFragment(contentType, bb);
		return len;
	}

	private void writeFragment(ContentType contentType, byte[] fragment) throws IOException {
		int left = fragment.length;
		while (left > 0) {
			// Example: with macSize 20, chunks are 16364 bytes, so 40000 bytes go out as records
			// of 16364, 16364 and 7272.
			int size = Math.min(16384 - this.macSize, left);
			byte[] buffer = new byte[size];
			// fragment.length - left is the offset of the first byte not yet sent.
			System.arraycopy(fragment, fragment.length - left, buffer, 0, size);
			left -= size;
			TLSText text = new TLSText(contentType, this.protocolVersion, buffer);

			// Before the state is current, records are written exactly as built.
			if (this.state.isCurrent()) {
				if (Util.isDebug())
					Util.log("Writting fragment. Current connection state. Fragment length = " + buffer.length + ".");

				this.sc.processWrite(text);
				Util.log("Writting fragment end");
			}
			text.write(this.out);
		}
	}

	public void setState(SSLSocket.ConnectionState state) {
		this.state = state;
	}

	public void setProtocolVersion(ProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public void setMacSize(int macSize) {
		this.macSize = macSize;
	}

	public void setSecurityParameters(SecurityParametersIntf sc) {
		this.sc = sc;
	}
}
