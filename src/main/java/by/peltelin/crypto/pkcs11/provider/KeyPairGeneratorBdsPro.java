/*
 * Generates BdsPro key pairs. It gives KeyPairGeneratorAbstr the key type, the mechanism, the
 * default parameter set, and factories that wrap the token result in PrivateKeyBdsPro and
 * PublicKeyBdsPro objects bound to the current virtual slot.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorBdsPro extends KeyPairGeneratorAbstr {
    private static final ObjectIdentifier PARAM_BDS_PRO_7_2_1 = AvPKIExtensions.AvCAOidBaseParamsBds;
    private static final String ALGORITHM_NAME = "BdsPro";
    private static final int KEY_TYPE = -1912602615;
    private static final int MECHANISM = -1912602588;

    public KeyPairGeneratorBdsPro() {
        super(ALGORITHM_NAME);
    }

    /**
     * Lets subclasses register under another algorithm name while keeping this key type and
     * mechanism.
     */
    protected KeyPairGeneratorBdsPro(String algorithm) {
        super(algorithm);
    }

    protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException {
        return PARAM_BDS_PRO_7_2_1;
    }

    /**
     * keysize and random are ignored; the default parameter set and a placeholder subject name are
     * used, and failures become InvalidParameterException carrying only the message.
     */
    public void initialize(int keysize, SecureRandom random) {
        try {
            initialize(new KeyPairGenParameterImpl(PARAM_BDS_PRO_7_2_1, new X500Name("CN=temp")));
        } catch (Exception e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public int getKeyType() {
        return KEY_TYPE;
    }

    @Override
    public int getMechanism() {
        return MECHANISM;
    }

    @Override
    protected PrivateKeyAbstr createPrivateKey(ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
        return new PrivateKeyBdsPro(getVirtualSlotId(), keyIdentifier);
    }

    @Override
    protected PublicKeyAbstr createPublicKey(
            byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
        PublicKeyAbstr result = new PublicKeyBdsPro(
                getVirtualSlotId(), paramSetOid, keyValue, keyIdentifier);
        // The public key is marked for a rounded bit size.
        result.setRoundedBitsize(true);
        return result;
    }
}
