/*
 * Represents a BdsHash public key by supplying the BdsHash name, the BelOidBdsPre algorithm OID
 * and a PKCS#11 key type to PublicKeyBdsAbstr, which does all storage, parsing and encoding.
 * Constructors pass their arguments through unchanged.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBds;

import sun.security.util.ObjectIdentifier;

/**
 * Representation of the BdsHash public key.
 * <p>
 * Corresponding algorithm OID is {@link AvPKIExtensions#BelOidBdsPre}.
 */
class PublicKeyBdsHash extends PublicKeyBdsAbstr {

	private static final long serialVersionUID = 6971287823563060556L;

	public static final String algorithm = "BdsHash";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBdsPre;


	/**
	 * The PKCS#11 key type.
	 */
	public static final long keyType = -1911554043L;
	

	PublicKeyBdsHash(long virtualSlotId) {
		super(virtualSlotId);
	}


	PublicKeyBdsHash(long virtualSlotId, KeyParamsListBds params, byte[] keyValue, byte[] id) {
		super(virtualSlotId, params, keyValue, id);
	}


	PublicKeyBdsHash(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
		super(virtualSlotId, paramsOid, keyValue, id);
	}


	@Override
	public String getAlgorithm() {
		return algorithm;
	}


	/**
	 * PublicKeyAvBdsHash returns this same key type value, so only the algorithm name and OID tell
	 * the two classes apart.
	 */
	@Override
	public long getCkKeyType() {
		return keyType;
	}


	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}

}
