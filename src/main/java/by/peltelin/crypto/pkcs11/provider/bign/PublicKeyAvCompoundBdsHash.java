/*
 * Same shape as PublicKeyAvCompoundBds, but reports the AvCompoundBdsHash name, the AvCspBdsProBdh
 * OID and its own PKCS#11 key type. Everything else comes from PublicKeyCompoundBdsAbstr.
 */
package by.peltelin.crypto.pkcs11.provider.bign;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

/**
 * Representation of the AvCompoundBdsHash public key.
 * <p>
 * Corresponding algorithm OID is {@link AvPKIExtensions#AvCspBdsProBdh}.
 */
class PublicKeyAvCompoundBdsHash extends PublicKeyCompoundBdsAbstr {

	private static final long serialVersionUID = 8029162881380870360L;

	public static final String algorithm = "AvCompoundBdsHash";

	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsProBdh;


	/**
	 * The PKCS#11 key type.
	 */
	public static final int keyType = -1911554040;


	PublicKeyAvCompoundBdsHash(long virtualSlotId) {
		super(virtualSlotId);
	}


	PublicKeyAvCompoundBdsHash(long virtualSlotId, byte[] id, ObjectIdentifier paramsOid, byte[] keyValue) {
		super(virtualSlotId, id, paramsOid, keyValue);
	}


	/**
	 * The int key type constant is widened to long here to fit the getCkKeyType signature.
	 */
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
