/*
 * Splits the two handles from C_GenerateKeyPair, taking the public handle first and the private
 * handle second.
 */
package by.peltelin.crypto.pkcs11.provider;

public final class KeyPairHandle {
    private long publicKeyHandle;
    private long privateKeyHandle;

    public KeyPairHandle(long[] keysHandle) {
        publicKeyHandle = keysHandle[0];
        privateKeyHandle = keysHandle[1];
    }

    public long getPublicKey() { return publicKeyHandle; };
    public long getPrivateKey() { return privateKeyHandle; };
}
