/*
 * Contract for Bign key pair parameters: a key pair spec with entropy, plus a settable X.500
 * subject name and a char-array label.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.provider.Entropy;
import by.peltelin.crypto.provider.KeyPairGenParameterSpec;

import sun.security.x509.X500Name;

interface KeyPairGenParameterBignSpec 
	extends KeyPairGenParameterSpec, Entropy
{
	public X500Name getKeySubjectName();
	public void setKeySubjectName(X500Name value);
	
	public void setLabel(char[] label);
	public char[] getLabel();
}
