/*
 * Generates BDS key pairs. It gives KeyPairGeneratorAbstr the key type, the mechanism, the default
 * parameter set and the factories for the public and private key objects.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorBds extends KeyPairGeneratorAbstr {
    private static final ObjectIdentifier PARAM_BDS_105_10_1 = AvPKIExtensions.NBRBParamsBdsOid;
    private static final String ALGORITHM_NAME = "Bds";
    private static final int KEY_TYPE = -1912602623;
    private static final int MECHANISM = -1912602616;

    protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException {
        return PARAM_BDS_105_10_1;
    }

    /**
     * keysize and random are ignored; the generator is set up with the default parameter set and a
     * placeholder subject name, and any failure becomes an InvalidParameterException carrying only
     * the message.
     */
    public void initialize(int keysize, SecureRandom random) {
        try {
            initialize(new KeyPairGenParameterImpl(PARAM_BDS_105_10_1, new X500Name("CN=temp")));
        } catch (Exception e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    public KeyPairGeneratorBds() {
        super(ALGORITHM_NAME);
    }

    /**
     * Lets subclasses register under another algorithm name while keeping this key type and
     * mechanism.
     */
    protected KeyPairGeneratorBds(String algorithm) {
        super(algorithm);
    }

    public int getKeyType() {
        return KEY_TYPE;
    }

    public int getMechanism() {
        return MECHANISM;
    }

    /**
     * paramSetOid is not used; the private key is identified only by its slot and key identifier.
     */
    protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
        return new PrivateKeyBds(getVirtualSlotId(), keyIdentifier);
    }

    protected PublicKeyAbstr createPublicKey(
            byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
        PublicKeyAbstr result = new PublicKeyBds(
                getVirtualSlotId(), paramSetOid, keyValue, keyIdentifier);
        // The public key is marked for a rounded bit size.
        result.setRoundedBitsize(true);
        return result;
    }
}
