/*
 * Signs a precomputed hash, mapping key types -1911554043 and -1911554040 to one signing mechanism
 * and rejecting every other key type.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureAbstr;

import java.security.ProviderException;
import java.text.MessageFormat;

/**
 * Signature over a precomputed BelT hash using the Bds algorithm.
 */
public class SignatureBelTWithBdsHash extends SignatureAbstr implements BignExtensions {

    private static final String ALGORITHM_NAME = "BelTWithBdsHash";


    public SignatureBelTWithBdsHash() {
        super(ALGORITHM_NAME);
    }


    @Override
    public int getMechanism(long keyType) {
        // Both accepted key types give the same mechanism. An unknown key type raises
        // ProviderException, with its value in the message.
        if (keyType == -1911554043L) {
            return -1911554022;
        }
        else if(keyType == -1911554040L) {
            return -1911554022;
        }
        else {
            throw new ProviderException(MessageFormat.format("Failed to find signature mechanism for key type {0}.", keyType));
        }
    }

}
