/*
 * Common interface for structures that serialize themselves to a stream.
 */
package by.peltelin.net.tls;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents constructed structure.
 */
interface Constructed {

	void write(OutputStream out) throws IOException;
}
