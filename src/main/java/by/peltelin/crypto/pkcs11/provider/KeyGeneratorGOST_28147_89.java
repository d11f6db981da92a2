/*
 * Supplies the generator's mechanism and key type, both the same numeric constant, and wraps each
 * generated key identifier in SecretKeyGOST_28147_89.
 */
package by.peltelin.crypto.pkcs11.provider;

import javax.crypto.SecretKey;

public abstract class KeyGeneratorGOST_28147_89 extends KeyGeneratorAbstr {

	@Override
	protected int getMechanism() {
		return -1912602624;
	}
	
	@Override
	protected int getKeyType() {
		return -1912602624;
	}
	
	@Override
	protected SecretKey createSecretKey(long virtualSlotId, byte[] keyIdentifier) {
		return new SecretKeyGOST_28147_89(getVirtualSlotId(), keyIdentifier);
	}
	
}
