/*
 * Hash-then-sign signature that supplies its base class with a signing mechanism for each key
 * type, a fixed hash mechanism, and a per-key-type flag saying whether hashing is required. Three
 * key types are accepted.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureHashAbstr;

import java.security.ProviderException;
import java.text.MessageFormat;

/**
 * Implementation of the signature using AvBhf hashing and AvBds algorithm for sign.
 */
public class SignatureAvBhfWithAvBds extends SignatureHashAbstr implements BignExtensions {

    private static final String ALGORITHM_NAME = "AvBhfWithAvBds";


    public SignatureAvBhfWithAvBds() {
        super(ALGORITHM_NAME);
    }


    @Override
    public int getMechanism(long keyType) {
        // All three accepted key types map to the same mechanism. Any other key type raises
        // ProviderException, with the key type in the message.
        if (keyType == -1911554044L) {
            return -1911554024;
        }
        else if(keyType == -1911554039L) {
            return -1911554024;
        }
        else if(keyType == -1911554040L) {
            return -1911554024;
        }
        else {
            throw new ProviderException(MessageFormat.format("Failed to find signature mechanism for key type {0}.", keyType));
        }
    }

    @Override
    public int getHashMechanism() {
        return -1911554032;
    }


    @Override
    public boolean isHashingRequired(long keyType) {
        // Only key type -1911554040 reports that hashing is required. For the other two accepted
        // types the method returns false.
        if(keyType == -1911554040L) {
            return true;
        }
        return false;
    }

}
