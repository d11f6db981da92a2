/*
 * Composite public key pairing a plain BDS key with a BDH key. It supplies the algorithm name, OID
 * and PKCS#11 key type that the shared base class uses for encoding and for object templates.
 */
package by.peltelin.crypto.pkcs11.provider;

import by.peltelin.crypto.AvPKIExtensions;

import sun.security.util.ObjectIdentifier;

class PublicKeyBdsBdh extends PublicKeyBdsAbstrBdh {
	private static final long serialVersionUID = 8029162881380870360L;
	
	public static final String algorithm = "BdsBdh";
	public static final ObjectIdentifier algorithmOid = AvPKIExtensions.AvCspBdsBdh;
	public static final ObjectIdentifier algorithmBelOid = AvPKIExtensions.BelOidBdsBdh;

	public static final int keyType = -1912602618;
	
	PublicKeyBdsBdh(long virtualSlotId) {
		// Given only a slot, it creates new BDS and BDH components for that slot, which are filled
		// in later by parsing.
		super(new PublicKeyBdsDepr(virtualSlotId), new PublicKeyBdh(virtualSlotId));
	}
	
	PublicKeyBdsBdh(PublicKeyBdsAbstr publicBdsSpiKey, PublicKeyBdh publicKeyBdh) {
		super(publicBdsSpiKey, publicKeyBdh);
	}
	
	public long getCkKeyType() {
		return keyType;
	}
	
	@Override
	public ObjectIdentifier getAlgorithmOid() {
		return algorithmOid;
	}
	
	public String getAlgorithm() {
		return algorithm;
	}
}
