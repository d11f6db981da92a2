/*
 * Plain BDS public key that supplies its algorithm name, OID and PKCS#11 key type to the BDS base
 * class. All three of its constructors pass their arguments to the base class without change, and
 * it also serves as the default BDS component of PublicKeyBdsBdh.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

class PublicKeyBdsDepr extends PublicKeyBdsAbstr {
	private static final long serialVersionUID = 8542739172088918971L;
	
	public static final String algorithm = "Bds";
	/**
	 * PublicKeyBdsAbstrBdh.initKeyValue looks for this OID first when it picks the BDS part of a
	 * composite key value.
	 */
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBds;
	
	public static final int keyType = -1912602623;
	
	PublicKeyBdsDepr(long virtualSlotId) {
		super(virtualSlotId);
	}
	
	PublicKeyBdsDepr(long virtualSlotId, KeyParamsListBds params, byte[] keyValue, byte[] id) {
		super(virtualSlotId, params, keyValue, id);
	}
	
	PublicKeyBdsDepr(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
		super(virtualSlotId, paramsOid, keyValue, id);
	}

	public String getAlgorithm() {
		return algorithm;
	}
	
	public long getCkKeyType() {
		return keyType;
	}
	
	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}
}
