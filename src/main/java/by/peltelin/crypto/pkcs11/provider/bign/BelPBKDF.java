package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Pkcs11Common;
import by.peltelin.crypto.pkcs11.provider.Util;
import by.peltelin.crypto.provider.BelPBEWithGOST28147ECBParameterSpec;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Password-based key derivation for the BelPBE private key export: the password and the salt are hashed with Bhf on
 * the token, then the hash is hashed again until the iteration count is reached; the last hash is the 32-byte
 * GOST 28147-89 key.
 */
public class BelPBKDF implements BignExtensions
{
	private final Pkcs11Common pkcs11Common = new Pkcs11Common();

	public void setVirtualSlotId(long virtualSlotId)
	{
		pkcs11Common.setVirtualSlotId(virtualSlotId);
	}

	public byte[] generateKey(BelPBEWithGOST28147ECBParameterSpec spec, byte[] password) throws PKCS11Exception
	{
		if (Util.isDebug())
		{
			Util.log(getClass().getName() + ".generateKey(" + spec + ")");
		}
		
		byte[] salt = spec.getSalt();
		byte[] data = new byte[password.length + salt.length];
		System.arraycopy(password, 0, data, 0, password.length);
		System.arraycopy(salt, 0, data, password.length, salt.length);
		
		CK_MECHANISM mechanism = new CK_MECHANISM();
		mechanism.mechanism = CKM_BIGN_BHF;
		try
		{
			for (int i = 0; i < Math.max(1, spec.getIterationCount()); i++)
			{
				long sessionId = pkcs11Common.getSession().getSessionId();
				pkcs11Common.getCryptoki().C_DigestInit(sessionId, mechanism);
				data = pkcs11Common.getCryptoki().C_Digest(sessionId, data);
			}
		}
		finally
		{
			pkcs11Common.release();
		}
		return data;
	}
}
