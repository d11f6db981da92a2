package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.KeyGeneratorAbstr;
import by.peltelin.crypto.pkcs11.provider.Pkcs11Tool;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import javax.crypto.SecretKey;

/**
 * Base of the bign-family secret key generators: the generated key gets a bign key identifier and, on a caching token,
 * keeps its handle.
 */
public abstract class AbstractBignKeyGenerator extends KeyGeneratorAbstr implements BignExtensions
{
	/**
	 * Creates the key of a token object whose handle stays known (caching token).
	 */
	protected abstract SecretKey createSecretKey(long virtualSlotId, long secretKeyHandle, byte[] id);

	@Override
	protected SecretKey createSecretKey(long secretKeyHandle) throws PKCS11Exception
	{
		byte[] id = BignUtils.generateSecretKeyId(getCryptoki(), getSession(), secretKeyHandle);
		Pkcs11Tool.setAttributeValue(getCryptoki(), getSession(), secretKeyHandle, CKA_ID, id);
		
		if (getVirtualToken().isCachingEnabled())
		{
			return createSecretKey(getVirtualSlotId(), secretKeyHandle, id);
		}
		else
		{
			return createSecretKey(getVirtualSlotId(), id);
		}
	}
}
