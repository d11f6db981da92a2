/*
 * MAC signature that always uses one fixed mechanism and accepts only a SecretKeyGOST_28147_89 as
 * its key.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureMacAbstr;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * Implementation of the GOST 28147-89 MAC signature algorithm.
 */
public class SignatureGOST_28147_89 extends SignatureMacAbstr implements BignExtensions {

    private static final String ALGORITHM_NAME = "GOST_28147_89";


    public SignatureGOST_28147_89() {
        super(ALGORITHM_NAME);
    }

    @Override
    public int getMechanism() {
        return -1911554034;
    }


    @Override
    protected void initKey(SecretKey key) throws InvalidKeyException {
        // Keys of any other class, and null, raise InvalidKeyException, and the inherited
        // secretKey field is left unchanged.
        if (key instanceof SecretKeyGOST_28147_89) {
            secretKey = (SecretKeyGOST_28147_89)key;
        }
        else {
            throw new InvalidKeyException("Invalid secret key instance.");
        }
    }

}
