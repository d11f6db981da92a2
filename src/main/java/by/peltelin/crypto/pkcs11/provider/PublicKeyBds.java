/*
 * Concrete Bds public key that supplies the algorithm name, the PKCS#11 key type and the algorithm
 * OID. It inherits all encoding, parsing and template logic from PublicKeyBdsAbstr.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

class PublicKeyBds extends PublicKeyBdsAbstr
{
    private static final long serialVersionUID = 8542739172088918971L;

    public static final String algorithm = "Bds";
    
    public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsNmc;
    public static final ObjectIdentifier algorithmBelOid = AvPKIExtensions.BelOidBds;
    
    public static final ObjectIdentifier urAlgorithmId = UnresolvedExtensions.UnresolvedBdsPublicKeyOid;
    public static final ObjectIdentifier urAlgorithmId1 = UnresolvedExtensions.EnigmaBdsPublicKeyOid;
    
    public static final int keyType = -1912602623;
    
    PublicKeyBds(long virtualSlotId)
    {
        super(virtualSlotId);
    }
    PublicKeyBds(long virtualSlotId, KeyParamsListBds params, byte[] keyValue, byte[] id)
    {
        super(virtualSlotId, params, keyValue, id);
    }
    
    PublicKeyBds(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id)
    {
        super(virtualSlotId, paramsOid, keyValue, id);
    }
    
    public String getAlgorithm()
    {
        return algorithm;
    }

    public long getCkKeyType()
    {
        return keyType;
    }
    
    /**
     * The encoder writes this OID into the AlgorithmIdentifier. generate does not keep the OID it
     * parsed, so re-encoding a decoded key always writes algorithmOid.
     */
    public ObjectIdentifier getAlgorithmOid()
    {
        return algorithmOid;
    }

}
