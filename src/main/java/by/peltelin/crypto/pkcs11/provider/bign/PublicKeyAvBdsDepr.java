/*
 * Package-private public key for the AvBds algorithm that holds a slot id and, depending on the
 * constructor, key parameters given as a KeyParamsListBds or as an object identifier, plus the key
 * value and id. All of that state is passed to PublicKeyBdsAbstr. It reports the same name and key
 * type as PrivateKeyAvBds and adds the algorithm object identifier from AvPKIExtensions.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;
import by.peltelin.crypto.pkcs11.provider.KeyParamsListBds;

import sun.security.util.ObjectIdentifier;

class PublicKeyAvBdsDepr
extends PublicKeyBdsAbstr {

	private static final long serialVersionUID = 8542739172088918971L;

	// Наименование алгоритма
	public static final String algorithm = "AvBds";

	// Идентификатор алгоритма
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBds;

	/**
	 * Same value as PrivateKeyAvBds.KEY_TYPE.
	 */
	public static final int keyType = -1911554044;

	/**
	 * Constructor
	 * @param virtualSlotId
	 */
	PublicKeyAvBdsDepr(long virtualSlotId) {
		// Only the slot id is supplied; no parameters, value or id are passed up.
		super(virtualSlotId);
	}

	/**
	 * Constructor
	 * @param virtualSlotId
	 * @param keyParams
	 * @param keyValue
	 * @param keyId
	 */
	PublicKeyAvBdsDepr(
			long virtualSlotId,
			KeyParamsListBds keyParams,
			byte [] keyValue,
			byte keyId []) {
		// Parameters arrive as an already built KeyParamsListBds.
		super(virtualSlotId, keyParams, keyValue, keyId);
	}

	/**
	 * Constructor
	 * @param virtualSlotId
	 * @param keyParamsOid
	 * @param keyValue
	 * @param keyId
	 */
	PublicKeyAvBdsDepr(
			long virtualSlotId,
			ObjectIdentifier keyParamsOid,
			byte [] keyValue,
			byte keyId []) {
		// Parameters arrive only as their object identifier.
		super(virtualSlotId, keyParamsOid, keyValue, keyId);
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
		// Returns the shared static identifier itself, the same reference for every instance.
		return algorithmOid;
	}

}
