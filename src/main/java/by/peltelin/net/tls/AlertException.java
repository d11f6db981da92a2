/*
 * Wraps a TLS alert in an SSLException and records whether this side or the peer raised it, so
 * callers can report the alert's description, origin and level.
 */
package by.peltelin.net.tls;

import javax.net.ssl.SSLException;

public class AlertException extends SSLException {
	
	private static final long serialVersionUID = -8905026476179866181L;

	private final Alert alert;

	private final boolean local;

	AlertException(Alert alert, boolean local) {
		super(alert.getDescription().toString());
		this.alert = alert;
		this.local = local;
	}

	@Override
	public String getMessage() {
		// Builds the message from the description, then "locally generated; " or "remotely
		// generated; ", then the level.
		return alert.getDescription() + ": "
				+ (local ? "locally generated; " : "remotely generated; ")
				+ alert.getLevel();
	}

	public Alert getAlert() {
		return alert;
	}

	public boolean isLocal() {
		return local;
	}
}
