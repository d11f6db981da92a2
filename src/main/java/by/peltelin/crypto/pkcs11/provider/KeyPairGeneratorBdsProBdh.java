/*
 * Generates composite BdsPro+BDH key pairs. It supplies the key type, the mechanism and the
 * default parameter set. It builds the BDS half with PrivateKeyBdsPro and PublicKeyBdsPro and
 * wraps the halves in PrivateKeyBdsProBdh and PublicKeyBdsProBdh. The token call, reading the two
 * public values and deriving the sub-parameter OIDs come from KeyPairGeneratorBdsAbstrBdh.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorBdsProBdh extends KeyPairGeneratorBdsAbstrBdh {
    private static final ObjectIdentifier PARAM_BDS_PRO_BDH_7_2 = AvPKIExtensions.AvCAOidBaseParams;
    private static final String ALGORITHM_NAME = "BdsProBdh";
    private static final int KEY_TYPE = -1912602614;
    private static final int MECHANISM = -1912602586;

    public KeyPairGeneratorBdsProBdh() {
        super(ALGORITHM_NAME);
    }

    protected KeyPairGeneratorBdsProBdh(String algorithm) {
        super(algorithm);
    }

    protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException {
        return PARAM_BDS_PRO_BDH_7_2;
    }

    /**
     * keysize and random are ignored; the default parameter set and a placeholder subject name are
     * used, and failures become InvalidParameterException carrying only the message.
     */
    public void initialize(int keysize, SecureRandom random) {
        try {
            initialize(new KeyPairGenParameterImpl(PARAM_BDS_PRO_BDH_7_2, new X500Name("CN=temp")));
        } catch (Exception e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Returns the fixed OID of the BdsProBdh algorithm, independent of the chosen parameter set.
     */
    ObjectIdentifier getAlgorithmOid() {
        return AvPKIExtensions.AvCspBdsProBdh;
    }

    /**
     * Builds the same wrapper types as constructPrivateKeyBdsAbstrBdh and
     * constructPublicKeyBdsAbstrBdh below.
     */
    PrivateKeyBdsAbstrBdh getPrivateKeyBdsAbstrBdh(PrivateKeyBdsAbstr privKeyBdsAbstr, PrivateKeyBdh privKeyBdh) {
        return new PrivateKeyBdsProBdh(privKeyBdsAbstr, privKeyBdh);
    }

    PublicKeyBdsAbstrBdh getPublicKeyBdsAbstrBdh(PublicKeyBdsAbstr pubKeyBdsAbstr, PublicKeyBdh pubKeyBdh) {
        return new PublicKeyBdsProBdh(pubKeyBdsAbstr, pubKeyBdh);
    }

    KeyPair constructKeyPair(byte[] publicKeyValue, ObjectIdentifier paramSetOid, byte[] keyPairId) {
        throw new UnsupportedOperationException();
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
    PrivateKeyBdsAbstr constructPrivateKeyBds(long virtualSlotId, byte[] keyPairId) {
        return new PrivateKeyBdsPro(virtualSlotId, keyPairId);
    }

    @Override
    PublicKeyBdsAbstr constructPublicKeyBds(long virtualSlotId, byte[] bdsKeyValue,
                                            ObjectIdentifier paramSetOid, byte[] keyPairId) {

        return new PublicKeyBdsPro(virtualSlotId, paramSetOid, bdsKeyValue, keyPairId);

    }

    @Override
    PrivateKeyBdsAbstrBdh constructPrivateKeyBdsAbstrBdh(PrivateKeyBdsAbstr bds, PrivateKeyBdh bdh) {
        return new PrivateKeyBdsProBdh(bds, bdh);
    }

    @Override
    PublicKeyBdsAbstrBdh constructPublicKeyBdsAbstrBdh(PublicKeyBdsAbstr bds, PublicKeyBdh bdh) {
        return new PublicKeyBdsProBdh(bds, bdh);
    }
}
