/*
 * Base for generators that make a composite BDS+BDH key from one token key pair. From the public
 * key object it reads two separate public values. It derives a BDS sub-OID and a BDH sub-OID from
 * the requested parameter set and builds one key for each. Subclasses decide the concrete BDS
 * classes and the composite wrappers. Both halves share the slot id and the key identifier.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.provider.Pkcs11SlotIntf;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.ProviderException;

import sun.security.util.ObjectIdentifier;

abstract class KeyPairGeneratorBdsAbstrBdh extends KeyPairGeneratorAbstr
        implements Pkcs11SlotIntf {
    /**
     * Suffixes appended to the requested parameter-set OID text to name the sub-parameters for
     * each half.
     */
    private static final String BDS_PARAMSET_OID = ".1";
    private static final String BDH_PARAMSET_OID = ".2";
    abstract PublicKeyBdsAbstrBdh getPublicKeyBdsAbstrBdh(PublicKeyBdsAbstr pubKeyBdsAbstr, PublicKeyBdh pubKeyBdh);
    abstract PrivateKeyBdsAbstrBdh getPrivateKeyBdsAbstrBdh(PrivateKeyBdsAbstr privKeyBdsAbstr, PrivateKeyBdh privKeyBdh);

    protected KeyPairGeneratorBdsAbstrBdh(String algorithm) {
        super(algorithm);
    }

    /**
     * Appends the suffix to the text form, so a parameter set 1.2.3 yields 1.2.3.1. A malformed
     * result becomes a ProviderException without its cause.
     */
    private ObjectIdentifier getParamSetOidForBds(ObjectIdentifier paramSetOid) {
        try {
            return ObjectIdentifier.of(paramSetOid.toString() + BDS_PARAMSET_OID);
        } catch (IOException e) {
            throw new ProviderException("Failed to create parameters set OID.");
        }
    }

    /**
     * Same derivation with the BDH suffix, so 1.2.3 yields 1.2.3.2.
     */
    private ObjectIdentifier getParamSetOidForBdh(ObjectIdentifier paramSetOid) {
        try {
            return ObjectIdentifier.of(paramSetOid.toString() + BDH_PARAMSET_OID);
        } catch (IOException e) {
            throw new ProviderException("Failed to create parameters set OID.");
        }
    }

    abstract PublicKeyBdsAbstr constructPublicKeyBds(long virtualSlotId, byte[] bdsKeyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier);
    abstract PrivateKeyBdsAbstr constructPrivateKeyBds(long virtualSlotId, byte[] keyIdentifier);
    abstract PublicKeyBdsAbstrBdh constructPublicKeyBdsAbstrBdh(PublicKeyBdsAbstr bds, PublicKeyBdh bdh);
    abstract PrivateKeyBdsAbstrBdh constructPrivateKeyBdsAbstrBdh(PrivateKeyBdsAbstr bds, PrivateKeyBdh bdh);

    /**
     * Both values are read from the same public key object through the current session, so the
     * session that generated the pair must still be open.
     */
    public PublicKeyAbstr createPublicKey(KeyPairHandle kpHandle,
            ObjectIdentifier paramSetOid, byte[] keyIdentifier) throws PKCS11Exception {
        // vendor-defined attributes holding the BDS and BDH public key values
        byte[] bdsKeyValue = Pkcs11Tool.getAttributeValueBLOB(
                getCryptoki(), getSession(), kpHandle.getPublicKey(), -1912602600L);
        byte[] bdhKeyValue = Pkcs11Tool.getAttributeValueBLOB(
                getCryptoki(), getSession(), kpHandle.getPublicKey(), -1912602599L);

        // The BDS half gets its subclass-specific type, while the BDH half is always a
        // PublicKeyBdh; both carry the same slot id and key identifier.
        PublicKeyBdsAbstr publicKeyBds = constructPublicKeyBds(
                getVirtualSlotId(), bdsKeyValue, getParamSetOidForBds(paramSetOid), keyIdentifier);
        PublicKeyBdh publicKeyBdh = new PublicKeyBdh(
                getVirtualSlotId(), getParamSetOidForBdh(paramSetOid), bdhKeyValue, keyIdentifier);

        return constructPublicKeyBdsAbstrBdh(publicKeyBds, publicKeyBdh);
    }

    /**
     * paramSetOid is not used here; both private halves are bound only to the slot and the shared
     * key identifier.
     */
    protected PrivateKeyAbstr createPrivateKey(
            ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
        long virtualSlotId = getVirtualSlotId();
        PrivateKeyBdsAbstr privateKeyBds = constructPrivateKeyBds(virtualSlotId, keyIdentifier);
        PrivateKeyBdh privateKeyBdh = new PrivateKeyBdh(virtualSlotId, keyIdentifier);

        return constructPrivateKeyBdsAbstrBdh(privateKeyBds, privateKeyBdh);
    }

    protected PublicKeyAbstr createPublicKey(
            byte[] keyValue, ObjectIdentifier paramSetOid, byte[] keyIdentifier) {
        throw new UnsupportedOperationException();
    }
}
