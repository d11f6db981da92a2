/*
 * MAC signature that always uses one fixed mechanism and accepts only a SecretKeyBelT as its key.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.pkcs11.provider.SignatureMacAbstr;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * Implementation of the BelT MAC signature algorithm.
 */
public class SignatureBelT extends SignatureMacAbstr implements BignExtensions {

	private static final String ALGORITHM_NAME = "BelT";


	public SignatureBelT() {
		super(ALGORITHM_NAME);
	}

	@Override
	public int getMechanism() {
		return -1911554042;
	}


	@Override
	protected void initKey(SecretKey key) throws InvalidKeyException {
        // Any other key class, and null, is rejected with InvalidKeyException before the inherited
        // secretKey field is set.
        if (key instanceof SecretKeyBelT) {
            secretKey = (SecretKeyBelT)key;
        }
        else {
            throw new InvalidKeyException("Invalid secret key instance.");
        }
    }

}
