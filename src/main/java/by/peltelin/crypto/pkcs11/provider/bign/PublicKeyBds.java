/*
 * Gives a BDS public key its name, the BelOidBds algorithm OID and a PKCS#11 key type. Key value,
 * parameters and their DER and token encoding are handled by PublicKeyBdsAbstr, to which every
 * constructor forwards its arguments.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBds;

import sun.security.util.ObjectIdentifier;

/**
 * Representation of the BDS public key.
 * <p>
 * Corresponding algorithm OID is {@link AvPKIExtensions#BelOidBds}.
 */
class PublicKeyBds extends PublicKeyBdsAbstr {

	private static final long serialVersionUID = 8542739172088918971L;

	public static final String algorithm = "Bds";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.BelOidBds;


	/**
	 * The PKCS#11 key type.
	 */
	public static final int keyType = -1911554044;


	PublicKeyBds(long virtualSlotId) {
		super(virtualSlotId);
	}


	/**
	 * The two full constructors differ only in how parameters arrive: as an explicit
	 * KeyParamsListBds, or as a parameter set OID to be resolved later.
	 */
	PublicKeyBds(long virtualSlotId, KeyParamsListBds params, byte[] keyValue, byte[] id) {
		super(virtualSlotId, params, keyValue, id);
	}


	PublicKeyBds(long virtualSlotId, ObjectIdentifier paramsOid, byte[] keyValue, byte[] id) {
		super(virtualSlotId, paramsOid, keyValue, id);
	}


	@Override
	public String getAlgorithm() {
		return algorithm;
	}


	@Override
	public long getCkKeyType() {
		return keyType;
	}


	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}

}
