/*
 * Unchecked provider error; the Throwable constructor copies the cause's message and also chains
 * the cause.
 */
package by.peltelin.net.tls;

import java.security.ProviderException;

public class AvTLSProviderException extends ProviderException {
	private static final long serialVersionUID = 5091970893395871805L;

	public AvTLSProviderException() {
		super();
	}

	public AvTLSProviderException(String s) {
		super(s);
	}

	public AvTLSProviderException(Throwable t) {
		super(t.getMessage());
		initCause(t);
	}
}
