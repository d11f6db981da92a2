/*
 * Registers a JCA provider whose only service maps the SSLContext algorithm "AvTLS" to
 * by.peltelin.net.tls.SSLContext, so lookups by that name resolve into this package.
 */
package by.peltelin.net.tls;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public class AvTLSProvider extends Provider {

	private static final long serialVersionUID = -1705206564205077288L;

	private static final String name = "AvTLSProvider";

	private static final double version = 1.0;

	private static final String info = "The AvTLS 1.0 protocol provider.";

	public AvTLSProvider() {
		super(name, version, info);
		// Registration runs inside doPrivileged so that it still succeeds when a security manager
		// restricts the calling code.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				put("SSLContext.AvTLS", "by.peltelin.net.tls.SSLContext");
				return null;
			}
		});
	}
}
