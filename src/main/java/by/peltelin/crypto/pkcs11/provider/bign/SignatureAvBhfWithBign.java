/*
 * Hash-then-sign signature that accepts a single key type, reports hashing as required for every
 * key type, and uses a fixed hash mechanism.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureHashAbstr;

import java.security.ProviderException;
import java.text.MessageFormat;

/**
 * Signature using AvBhf hashing and the Bign algorithm for sign.
 */
public class SignatureAvBhfWithBign extends SignatureHashAbstr implements BignExtensions {

    private static final String ALGORITHM_NAME = "AvBhfWithBign";


    public SignatureAvBhfWithBign() {
        super(ALGORITHM_NAME);
        // The inherited reverse flag is cleared here, which the AvBds signatures in this package
        // do not do.
        reverse = false;
    }


    @Override
    public int getMechanism(long keyType) {
        // Only key type -1911554045 is accepted. Any other key type raises ProviderException.
        if (keyType == -1911554045L) {
            return -1911554028;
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
        // Hashing is reported as required whatever the key type, although getMechanism accepts
        // only one type.
        return true;
    }

}
