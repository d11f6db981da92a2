/*
 * Implemented by protocol codes that expose both their numeric value and its encoded bytes.
 */
package by.peltelin.net.tls;

public interface Enumerated {

	byte[] getEncoded();

	int getValue();
}
