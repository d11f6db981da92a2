/*
 * Signs a precomputed hash with one key type, -1911554045, and clears the inherited reverse flag
 * in the same way as SignatureAvBhfWithBign.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureAbstr;

import java.security.ProviderException;
import java.text.MessageFormat;

/**
 * Signature over a precomputed BelT hash using the Bign algorithm.
 */
public class SignatureBelTWithBignHash extends SignatureAbstr implements BignExtensions {

    private static final String ALGORITHM_NAME = "BelTWithBign";


    public SignatureBelTWithBignHash() {
        super(ALGORITHM_NAME);
        reverse = false;
    }


    @Override
    public int getMechanism(long keyType) {
        // Any key type other than -1911554045 raises ProviderException.
        if (keyType == -1911554045L) {
            return -1911554027;
        }
        else {
            throw new ProviderException(MessageFormat.format("Failed to find signature mechanism for key type {0}.", keyType));
        }
    }


}
