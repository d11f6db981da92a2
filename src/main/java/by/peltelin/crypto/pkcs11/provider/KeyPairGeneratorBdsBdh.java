/*
 * Generates composite BDS+BDH key pairs for the BdsBdh algorithm. It provides the key type, the
 * mechanism and the default parameter set. It builds the BDS half with the PrivateKeyBdsDepr and
 * PublicKeyBdsDepr classes, and it wraps the halves in PrivateKeyBdsBdh and PublicKeyBdsBdh.
 * Reading the two public values and deriving the sub-parameter OIDs is left to
 * KeyPairGeneratorBdsAbstrBdh.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.provider.KeyPairGenParameterImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class KeyPairGeneratorBdsBdh extends KeyPairGeneratorBdsAbstrBdh {
    private static final ObjectIdentifier PARAM_BDS_BDH_4_30 = AvPKIExtensions.FundOidParams;
    private static final String ALGORITHM_NAME = "BdsBdh";
    private static final int KEY_TYPE = -1912602618;
    private static final int MECHANISM = -1912602594;

    public KeyPairGeneratorBdsBdh() {
        super(ALGORITHM_NAME);
    }

    protected ObjectIdentifier getDefaultParamSetOid() throws InvalidAlgorithmParameterException {
        return PARAM_BDS_BDH_4_30;
    }

    /**
     * keysize and random are ignored; the default parameter set and a placeholder subject name are
     * used, and any failure becomes an InvalidParameterException carrying only the message.
     */
    public void initialize(int keysize, SecureRandom random) {
        try {
            initialize(new KeyPairGenParameterImpl(PARAM_BDS_BDH_4_30, new X500Name("CN=temp")));
        } catch (Exception e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }

    /**
     * Builds the same wrapper types as constructPrivateKeyBdsAbstrBdh and
     * constructPublicKeyBdsAbstrBdh below.
     */
    PrivateKeyBdsAbstrBdh getPrivateKeyBdsAbstrBdh(PrivateKeyBdsAbstr privKeyBdsAbstr,
            PrivateKeyBdh privKeyBdh) {
        return new PrivateKeyBdsBdh(privKeyBdsAbstr, privKeyBdh);
    }

    PublicKeyBdsAbstrBdh getPublicKeyBdsAbstrBdh(PublicKeyBdsAbstr pubKeyBdsAbstr, PublicKeyBdh pubKeyBdh) {
        return new PublicKeyBdsBdh(pubKeyBdsAbstr, pubKeyBdh);
    }

    public int getKeyType() {
        return KEY_TYPE;
    }

    public int getMechanism() {
        return MECHANISM;
    }

    /**
     * The BDS half of this family uses the Depr key classes, whereas KeyPairGeneratorBdsProBdh
     * uses the Pro classes.
     */
    PrivateKeyBdsAbstr constructPrivateKeyBds(long virtualSlotId, byte[] keyPairId) {
        return new PrivateKeyBdsDepr(virtualSlotId, keyPairId);
    }

    PublicKeyBdsAbstr constructPublicKeyBds(long virtualSlotId, byte[] bdsKeyValue,
                                                      ObjectIdentifier paramSetOid, byte[] keyPairId) {

        return new PublicKeyBdsDepr(virtualSlotId, paramSetOid, bdsKeyValue, keyPairId);

    }

    PrivateKeyBdsAbstrBdh constructPrivateKeyBdsAbstrBdh(PrivateKeyBdsAbstr bds, PrivateKeyBdh bdh) {
        return new PrivateKeyBdsBdh(bds, bdh);
    }

    PublicKeyBdsAbstrBdh constructPublicKeyBdsAbstrBdh(PublicKeyBdsAbstr bds, PublicKeyBdh bdh) {
        return new PublicKeyBdsBdh(bds, bdh);
    }
}
