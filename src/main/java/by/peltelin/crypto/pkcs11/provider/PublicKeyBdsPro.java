/*
 * BDS PRO public key that supplies its algorithm name, OID and PKCS#11 key type to the BDS base
 * class. It is the default BDS component of PublicKeyBdsProBdh, and its constructors pass their
 * arguments to the base class without change.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

class PublicKeyBdsPro extends PublicKeyBdsAbstr {
	private static final long serialVersionUID = 6971287823563060556L;
	
	public static final String algorithm = "BdsPro";
	
	/**
	 * PublicKeyBdsAbstrBdh.initKeyValue accepts this OID for the BDS part of a composite key only
	 * when no plain BDS entry is present.
	 */
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsPro;
	public static final ObjectIdentifier algorithmBelOid = AvPKIExtensions.BelOidBdsPre;

	public static final long keyType = -1912602615L;
	
	PublicKeyBdsPro(long virtualSlotId) {
		super(virtualSlotId);
	}
	
	PublicKeyBdsPro(long virtualSlotId, KeyParamsListBds params, byte[] keyValue, byte[] id) {
		super(virtualSlotId, params, keyValue, id);
	}
	
	PublicKeyBdsPro(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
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
