/*
 * Extends the JDK public key with id, subject, label and virtual slot id, none of which has a
 * setter here. Two boolean setters and a separate encoded key value are added.
 */
package by.peltelin.crypto.provider;

import sun.security.x509.X500Name;

public interface PublicKey extends java.security.PublicKey
{		
	public byte[] getId();	

	public X500Name getSubject();

	public char[] getLabel();

	public long getVirtualSlotId();

	public void setRoundedBitsize(boolean isRoundedBitsize);

	public void setParamsValues(boolean addParamsValues);

	public byte[] getEncodedKeyValue();
}
