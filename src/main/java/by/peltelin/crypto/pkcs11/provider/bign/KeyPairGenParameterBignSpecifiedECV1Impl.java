/*
 * Bign key pair parameter without a parameter-set OID, carrying only a subject name, a label and
 * entropy. The label and entropy stay null until set, and every setter stores the caller's
 * reference directly.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import sun.security.x509.X500Name;

public class KeyPairGenParameterBignSpecifiedECV1Impl 
	implements KeyPairGenParameterBignSpec
{
	private X500Name keySubjectName;
	private char[] label;
	/**
	 * The array is kept without copying, so later changes the caller makes to it show through
	 * getEntropy.
	 */
	private byte[] entropy;

	public KeyPairGenParameterBignSpecifiedECV1Impl(X500Name keySubjectName) 
	{
		this.keySubjectName = keySubjectName;
	}

	public X500Name getKeySubjectName() 
	{
		return this.keySubjectName;
	}

	public void setKeySubjectName(X500Name value) 
	{
		this.keySubjectName = value;
	}
	
	public void setLabel(char[] label)
	{
		this.label = label;
	}
	
	public char[] getLabel()
	{
		return label;
	}
	
	public byte[] getEntropy()
	{
		return entropy;
	}
	
	public void setEntropy(byte[] entropy)
	{
		this.entropy = entropy;
	}
}
