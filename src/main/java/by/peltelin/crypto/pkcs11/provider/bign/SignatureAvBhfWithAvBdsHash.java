/*
 * Signs input that has already been hashed, mapping key types -1911554043 and -1911554040 to one
 * signing mechanism. No hash mechanism is supplied, because the class extends SignatureAbstr
 * rather than SignatureHashAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureAbstr;

import java.security.ProviderException;
import java.text.MessageFormat;

/**
 * Implementation of the signature over a precomputed AvBhf hash using AvBds algorithm for sign.
 */
public class SignatureAvBhfWithAvBdsHash extends SignatureAbstr implements BignExtensions {

    private static final String ALGORITHM_NAME = "AvBhfWithAvBdsHash";


    public SignatureAvBhfWithAvBdsHash() {
        super(ALGORITHM_NAME);
    }


    @Override
    public int getMechanism(long keyType) {
        // Both accepted key types give the same mechanism. Every other key type raises
        // ProviderException, with the key type in the message.
        if (keyType == -1911554043L) {
            return -1911554021;
        }
        else if(keyType == -1911554040L) {
            return -1911554021;
        }
        else {
            throw new ProviderException(MessageFormat.format("Failed to find signature mechanism for key type {0}.", keyType));
        }
    }

}
