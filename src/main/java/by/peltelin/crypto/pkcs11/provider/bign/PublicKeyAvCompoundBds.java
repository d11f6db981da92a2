/*
 * Ties the AvCompoundBds name, the AvCspBdsBdh algorithm OID and a PKCS#11 key type to a compound
 * public key whose fields, parsing and encoding live in PublicKeyCompoundBdsAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Representation of the AvCompoundBds public key.
 * <p>
 * Corresponding algorithm OID is {@link AvPKIExtensions#AvCspBdsBdh}.
 */
class PublicKeyAvCompoundBds extends PublicKeyCompoundBdsAbstr {
	private static final long serialVersionUID = 8029162881380870360L;

	public static final String algorithm = "AvCompoundBds";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsBdh;


	/**
	 * The PKCS#11 key type.
	 */
	public static final int keyType = -1911554039;


	PublicKeyAvCompoundBds(long virtualSlotId) {
		super(virtualSlotId);
	}


	/**
	 * Argument order differs from the Bds key classes: id comes before paramsOid and keyValue, as
	 * the compound base constructor expects.
	 */
	PublicKeyAvCompoundBds(long virtualSlotId, byte[] id, ObjectIdentifier paramsOid, byte[] keyValue) {
		super(virtualSlotId, id, paramsOid, keyValue);
	}


	@Override
	public long getCkKeyType() {
		return keyType;
	}


	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}


	@Override
	public String getAlgorithm() {
		return algorithm;
	}

}
