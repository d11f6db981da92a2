/*
 * Binds the AvBdsHash name, the AvCspBdsPro algorithm OID and a PKCS#11 key type to a public key
 * whose storage, parameter handling and encoding all come from PublicKeyBdsAbstr. Each constructor
 * only forwards its arguments there.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBds;

import sun.security.util.ObjectIdentifier;

/**
 * Representation of the AvBdsHash public key.
 * <p>
 * Corresponding algorithm OID is {@link AvPKIExtensions#AvCspBdsPro}.
 */
class PublicKeyAvBdsHash extends PublicKeyBdsAbstr {

	private static final long serialVersionUID = 6971287823563060556L;

	public static final String algorithm = "AvBdsHash";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsPro;


	/**
	 * The PKCS#11 key type.
	 */
	public static final long keyType = -1911554043L;


	PublicKeyAvBdsHash(long virtualSlotId) {
		super(virtualSlotId);
	}


	PublicKeyAvBdsHash(long virtualSlotId, KeyParamsListBds params, byte[] keyValue, byte[] id) {
		super(virtualSlotId, params, keyValue, id);
	}


	PublicKeyAvBdsHash(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
		super(virtualSlotId, paramsOid, keyValue, id);
	}


	@Override
	public String getAlgorithm() {
		return algorithm;
	}


	/**
	 * PublicKeyBdsHash returns this same key type value, so the token key type alone does not
	 * separate the two classes; only the algorithm name and OID do.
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
