/*
 * Extends the JDK private key with an id, a virtual slot id, and an X.500 subject and label that
 * can both be replaced.
 */
package by.peltelin.crypto.provider;

import sun.security.x509.X500Name;

public interface PrivateKey extends java.security.PrivateKey {

	public byte[] getId();

	public X500Name getSubject();

	public void setSubject(X500Name subject);

	public char[] getLabel();

	public void setLabel(char[] label);

	public long getVirtualSlotId();

}
