/*
 * Restricts a GOST 28147-89 cipher to secret keys of this package's key class and reports the IV
 * from the cipher parameters the subclass set. initSecretKey copies the key's virtual slot id
 * before storing the key, tying the cipher to that key's slot.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.Util;

import iaik.pkcs.pkcs11.parameters.GOST_28147_89Parameters;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.Key;

public abstract class CipherGOST_28147_89
		extends by.peltelin.crypto.pkcs11.provider.CipherGOST_28147_89
		implements BignExtensions {

	@Override
	protected void initSecretKey(Key key) throws InvalidKeyException, PKCS11Exception {
		SecretKeyGOST_28147_89 result = null;
		// Any other key class is rejected, and so is null, because instanceof is false for null.
		if (key instanceof SecretKeyGOST_28147_89) {
			result = (SecretKeyGOST_28147_89) key;
			setVirtualSlotId(result.getVirtualSlotId());
			setSecretKey(result);
		} else throw new InvalidKeyException("Invalid secret key instance.");
	}

	@Override
	protected byte[] engineGetIV() {
		if (Util.isDebug())
		Util.log(this.getClass().getName() + ".engineGetIV()");
		byte[] result = null;
		// Returns null when no parameters are set yet or when they are of another type; otherwise
		// it returns the IV held by the parameters, which may have been generated during init.
		Parameters param = getCipherParameter();
		if (param == null) result = null;
		else if (param instanceof GOST_28147_89Parameters) {
			result = ((GOST_28147_89Parameters) param).getIV();
		}
		return result;
	}
}
