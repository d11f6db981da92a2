/*
 * Generates AvBds key pairs on a PKCS#11 token by filling in AbstractBignKeyPairGenerator. It
 * supplies the algorithm name, the vendor key type and mechanism, the default NBRB parameter set,
 * and the private and public key objects to return. Size-based initialization maps onto the
 * parameter-spec path with fixed values.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.PrivateKeyAbstr;
import by.peltelin.crypto.pkcs11.provider.PublicKeyAbstr;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorAvBds extends AbstractBignKeyPairGenerator
{
	private static final ObjectIdentifier PARAM_BDS_105_10_1 = 
		AvPKIExtensions.NBRBParamsBdsOid;
		
	private static final String ALGORITHM_NAME = "AvBds";
	private static final int KEY_TYPE = -1911554044;
	private static final int MECHANISM = -1911554025;

	public KeyPairGeneratorAvBds()
	{
		super(ALGORITHM_NAME);
	}

	@Override
	protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException
	{
		return PARAM_BDS_105_10_1;
	}

	@Override
	public void initialize(int keysize, SecureRandom random)
	{
		try
		{
			// keysize and random are not read; the default parameter set and a placeholder subject
			// name are always used.
			KeyPairGenParameterImpl parameter = new KeyPairGenParameterImpl(
				PARAM_BDS_105_10_1, new X500Name("CN=temp"));
					
			initialize(parameter);
		}
		catch(Exception e)
		{
			// Any failure is rethrown as an unchecked InvalidParameterException that carries only
			// the message, not the cause.
			throw new InvalidParameterException(e.getMessage());
		}
	}

	@Override
	public int getKeyType()
	{
		return KEY_TYPE;
	}

	@Override
	public int getMechanism()
	{
		return MECHANISM;
	}

	@Override
	protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier)
	{
		// Only the public key receives the parameter set OID; the private key is named by slot and
		// identifier alone.
		return new PrivateKeyAvBds(getVirtualSlotId(), keyIdentifier);
	}

	@Override
	protected PublicKeyAbstr createPublicKey(byte[] keyValue, ObjectIdentifier paramSetOid,
			byte[] keyIdentifier)
	{
		PublicKeyAbstr result = 
			new PublicKeyAvBds(getVirtualSlotId(), paramSetOid, keyValue, keyIdentifier);
		result.setRoundedBitsize(true);
		return result;
	}
}
