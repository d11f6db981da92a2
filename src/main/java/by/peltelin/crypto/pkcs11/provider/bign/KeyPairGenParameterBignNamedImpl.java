/*
 * Named-parameter-set Bign key pair parameter: the generic parameter-set OID and subject-name
 * holder, tagged with the package's Bign spec interface.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGenParameterBignNamedImpl 
	extends KeyPairGenParameterImpl 
	implements KeyPairGenParameterBignSpec
{
	public KeyPairGenParameterBignNamedImpl(ObjectIdentifier paramSetOid,
			X500Name keySubjectName) 
	{
		super(paramSetOid, keySubjectName);
	}
}
